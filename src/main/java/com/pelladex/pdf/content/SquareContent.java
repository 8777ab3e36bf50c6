package com.pelladex.pdf.content;

/**
 * Riquadro disegnato sulla pagina, da (startCol,startRow) a (endCol,endRow)
 */
public class SquareContent extends PageContent {

	/**
	 * true: coordinate estese, il riquadro non e' spostato di mezza cella
	 */
	private boolean border = false;
	/**
	 * Thickness and both colors start at 0, so the square is black until set. A null color passed
	 * to a setter also gives black.
	 */
	private int height = 0;
	private int[] borderRGB = toRGB(null);
	private int[] innerRGB = toRGB(null);

	@Override
	public ContentType getContentType() {
		return ContentType.SQUARE;
	}

	public boolean isBorder() {
		return border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	/**
	 * Spessore del bordo
	 */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Colore del bordo nel formato PDF "r g b"
	 */
	public void setBorderRGB(String rgb) {
		this.borderRGB = toRGB(rgb);
	}

	/**
	 * Colore interno nel formato PDF "r g b"
	 */
	public void setInnerRGB(String rgb) {
		this.innerRGB = toRGB(rgb);
	}

	public int getBorderR() {
		return borderRGB[0];
	}

	public int getBorderG() {
		return borderRGB[1];
	}

	public int getBorderB() {
		return borderRGB[2];
	}

	public int getInnerR() {
		return innerRGB[0];
	}

	public int getInnerG() {
		return innerRGB[1];
	}

	public int getInnerB() {
		return innerRGB[2];
	}
}
