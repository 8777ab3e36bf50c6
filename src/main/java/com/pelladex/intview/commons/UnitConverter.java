package com.pelladex.intview.commons;

import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Conversione tra righe/colonne del video e pixel.
 */
public class UnitConverter {

	private UnitConverter() {
	}

	/**
	 * Dimensioni di un carattere (una colonna e una riga del video) nel font indicato.
	 * @param control controllo su cui si disegna
	 * @param fnt font del video (null = font del controllo)
	 * @return {larghezza, altezza} in pixel
	 */
	public static int[] getDefaultWidthAndHeight(Control control, Font fnt) {
		// A GC holds system resources; finally disposes it even if reading the metrics fails.
		GC gc = new GC(control);
		try {
			if (fnt != null)
				gc.setFont(fnt);
			FontMetrics fm = gc.getFontMetrics();
			// The average width is used as the column width, so proportional fonts give an
			// approximate size.
			return new int[] { fm.getAverageCharWidth(), fm.getHeight() };
		} finally {
			gc.dispose();
		}
	}
}
