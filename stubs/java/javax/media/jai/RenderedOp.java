/*
 * Stand-in for Java Advanced Imaging (javax.media.jai, not served by any registry): the result of an
 * operation, here an image read or written through the JDK's ImageIO. Only what IMGParser calls.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

	BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public void dispose() {
		image = null;
	}
}
