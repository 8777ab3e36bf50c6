package com.pelladex.pdf;

/**
 * Oggetto font del PDF. I 14 font standard sono indicati con le chiavi da "F1" a "F14";
 * F1 (Courier) e' il font di base del testo a griglia.
 */
public class PDFFont extends PDFClass {

	/**
	 * nomi dei font standard, la chiave "F" + (indice + 1)
	 */
	private static final String[] FONTS = { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
			"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Times-Roman", "Times-Bold",
			"Times-Italic", "Times-BoldItalic", "Symbol", "ZapfDingbats" };

	private String name = null;
	private String subType = null;
	private String baseFont = null;
	private String encoding = null;

	public PDFFont(PDFFactory factory) {
		super(factory);
	}

	/**
	 * Restituisce il nome del font standard per la chiave da "F1" a "F14"; una chiave
	 * sconosciuta da' Courier.
	 * 
	 * @param key
	 *            chiave del font
	 */
	public static String getFontName(String key) {
		try {
			// The text after the first character is a 1-based index: "F3" gives Courier-Oblique
			// and "F5" gives Helvetica. A null key, a missing number, "F0" or "F15" all fall back
			// to Courier.
			return FONTS[Integer.parseInt(key.trim().substring(1)) - 1];
		} catch (Exception e) {
			return FONTS[0];
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public void setBaseFont(String baseFont) {
		this.baseFont = baseFont;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	protected void generaClasse() {
		// Name, subtype, base font and encoding must be set before generation. Each is written as
		// a PDF name after its key.
		setLength(0);
		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Type /Font");
		scrivoRiga("/Subtype /" + subType);
		scrivoRiga("/Name /" + name);
		scrivoRiga("/BaseFont /" + baseFont);
		scrivoRiga("/Encoding /" + encoding);
		scrivoRiga(">>");
		scrivoRiga("endobj");
	}
}
