package com.pelladex.pdf.utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;

/**
 * Utilita' sulle immagini SWT
 */
public final class ImagesUtility {

	private ImagesUtility() {
		super();
	}

	/**
	 * Ruota l'immagine di un quarto di giro: SWT.RIGHT in senso orario, SWT.LEFT in senso
	 * antiorario.
	 * 
	 * @param src
	 *            immagine di partenza
	 * @param direction
	 *            SWT.RIGHT o SWT.LEFT
	 * @return nuova immagine ruotata
	 */
	public static ImageData rotate(ImageData src, int direction) {
		// Width and height swap, and any direction other than SWT.RIGHT turns counter-clockwise.
		// With SWT.RIGHT, the top-left pixel of a 3x2 image lands top-right in the 2x3 result.
		ImageData dest = new ImageData(src.height, src.width, src.depth, src.palette);
		int[] row = new int[src.width];
		for (int y = 0; y < src.height; y++) {
			src.getPixels(0, y, src.width, row, 0);
			for (int x = 0; x < src.width; x++) {
				if (direction == SWT.RIGHT) {
					dest.setPixel(src.height - 1 - y, x, row[x]);
				} else {
					dest.setPixel(y, src.width - 1 - x, row[x]);
				}
			}
		}
		return dest;
	}
}
