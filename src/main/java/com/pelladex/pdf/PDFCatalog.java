package com.pelladex.pdf;

/**
 * Oggetto catalog del PDF: radice del documento, rimanda alla collection delle pagine.
 * 
 * n 0 obj &lt;&lt; /Type /Catalog /Pages [n. collection] 0 R &gt;&gt; endobj
 */
public class PDFCatalog extends PDFClass {

	/**
	 * collection delle pagine
	 */
	private PDFPageCollection coll = null;

	public PDFCatalog(PDFFactory factory) {
		super(factory);
	}

	/**
	 * Imposta la collection delle pagine
	 */
	public void setColl(PDFPageCollection coll) {
		this.coll = coll;
	}

	@Override
	protected void generaClasse() {
		// The buffer is reset first, so generating again does not append a second copy of the
		// object.
		setLength(0);
		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Type /Catalog");
		// setColl must run before generation; a null collection fails here.
		scrivoRiga("/Pages " + coll.getClassNum() + " 0 R");
		scrivoRiga(">>");
		scrivoRiga("endobj");
	}
}
