package com.pelladex.pdf.content;

/**
 * Elemento disegnato su una pagina (testo, riquadro, immagine) nelle coordinate di
 * griglia (colonna, riga) della stampa, registrato per ridisegnare la pagina su stampante.
 */
public abstract class PageContent {

	/**
	 * tipo di elemento
	 */
	public enum ContentType {
		TEXT, SQUARE, IMAGE
	}

	private float startCol = 0;
	private float startRow = 0;
	private float endCol = 0;
	private float endRow = 0;
	/**
	 * indice dello stato grafico /GS0../GS9 del PDF: GSi ha opacita' (10-i)/10
	 */
	private String alpha = null;

	public abstract ContentType getContentType();

	public float getStartCol() {
		return startCol;
	}

	public void setStartCol(float startCol) {
		this.startCol = startCol;
	}

	public float getStartRow() {
		return startRow;
	}

	public void setStartRow(float startRow) {
		this.startRow = startRow;
	}

	public float getEndCol() {
		return endCol;
	}

	public void setEndCol(float endCol) {
		this.endCol = endCol;
	}

	public float getEndRow() {
		return endRow;
	}

	public void setEndRow(float endRow) {
		this.endRow = endRow;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	/**
	 * Opacita' SWT (0-255) corrispondente allo stato grafico: null e GS0 sono opachi,
	 * GS1 e' 0.9, GS9 e' 0.1.
	 */
	public int getTranslatedAlpha() {
		if (alpha == null || alpha.trim().isEmpty()) {
			return 255;
		}
		// With integer division, "3" gives 255 * 7 / 10 = 178 and "0" gives 255. A non-numeric
		// value throws NumberFormatException.
		return 255 * (10 - Integer.parseInt(alpha.trim())) / 10;
	}

	/**
	 * Converte un colore PDF "r g b" (componenti da 0 a 1) in componenti da 0 a 255;
	 * null da' nero.
	 */
	protected static int[] toRGB(String rgb) {
		int[] res = new int[3];
		if (rgb != null) {
			String[] c = rgb.trim().split("\\s+");
			for (int i = 0; i < 3 && i < c.length; i++) {
				// Missing components stay 0 and extra ones are ignored, so "1 0.5" gives 255, 128,
				// 0. A non-numeric component throws NumberFormatException.
				res[i] = Math.round(Float.parseFloat(c[i]) * 255);
			}
		}
		return res;
	}
}
