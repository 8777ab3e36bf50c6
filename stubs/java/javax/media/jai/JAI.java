/*
 * Stand-in for Java Advanced Imaging (javax.media.jai, not served by any registry): the operations
 * "fileload" (parameter 0: file name) and "filestore" (source 0: the first page; parameters: file
 * name, "tiff", TIFFEncodeParam with the other pages), handed on to the JDK's ImageIO.
 */
package javax.media.jai;

import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class JAI {

	private JAI() {
	}

	public static RenderedOp create(String op, ParameterBlock pb) {
		try {
			if (op.equalsIgnoreCase("fileload")) {
				BufferedImage img = ImageIO.read(new File((String) pb.getObjectParameter(0)));
				if (img == null) throw new IOException("No reader for " + pb.getObjectParameter(0));
				return new RenderedOp(img);
			}
			if (op.equalsIgnoreCase("filestore")) {
				RenderedOp first = (RenderedOp) pb.getSource(0);
				TIFFEncodeParam param = pb.getNumParameters() > 2 ? (TIFFEncodeParam) pb.getObjectParameter(2) : new TIFFEncodeParam();
				ImageWriter w = ImageIO.getImageWritersByFormatName((String) pb.getObjectParameter(1)).next();
				try (ImageOutputStream out = ImageIO.createImageOutputStream(new File((String) pb.getObjectParameter(0)))) {
					w.setOutput(out);
					w.prepareWriteSequence(null);
					write(w, first.image, param);
					for (Iterator<?> it = param.getExtraImages(); it != null && it.hasNext();)
						write(w, ((RenderedOp) it.next()).image, param);
					w.endWriteSequence();
				} finally {
					w.dispose();
				}
				return new RenderedOp(first.image);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Only these two operations work here, though JAI itself registers many more, such as
		// "scale" and "rotate".
		throw new IllegalArgumentException("Operation not supported: " + op);
	}

	/** Compression 4 (CCITT G4) needs a bilevel image: others are turned into one. */
	private static void write(ImageWriter w, BufferedImage img, TIFFEncodeParam param) throws IOException {
		ImageWriteParam p = w.getDefaultWriteParam();
		if (param.getCompression() == TIFFEncodeParam.COMPRESSION_GROUP4) {
			if (img.getColorModel().getPixelSize() != 1) {
				BufferedImage b = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
				b.createGraphics().drawImage(img, 0, 0, null);
				img = b;
			}
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionType("CCITT T.6");
		}
		w.writeToSequence(new IIOImage(img, null, null), p);
	}
}
