package com.pelladex.pdf.content;

/**
 * Testo disegnato sulla pagina
 */
public class TextContent extends PageContent {

	private String text = null;
	private String fontName = null;
	private int fontDim = 0;
	private int rotation = 0;
	/**
	 * Text starts null, size and rotation 0, and the color black until setTextRGB is called.
	 */
	private int[] rgb = toRGB(null);

	@Override
	public ContentType getContentType() {
		return ContentType.TEXT;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Nome del font standard PDF (es. Courier-Bold)
	 */
	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontDim() {
		return fontDim;
	}

	public void setFontDim(int fontDim) {
		this.fontDim = fontDim;
	}

	/**
	 * Rotazione in gradi
	 */
	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Colore del testo nel formato PDF "r g b"; null e' nero
	 */
	public void setTextRGB(String textRGB) {
		this.rgb = toRGB(textRGB);
	}

	public int getTextR() {
		return rgb[0];
	}

	public int getTextG() {
		return rgb[1];
	}

	public int getTextB() {
		return rgb[2];
	}
}
