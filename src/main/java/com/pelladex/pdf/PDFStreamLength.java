package com.pelladex.pdf;

/**
 * Oggetto indiretto con la lunghezza di uno stream (/Length n 0 R), scritto dopo lo
 * stream quando la sua lunghezza e' nota.
 */
public class PDFStreamLength extends PDFClass {

	/**
	 * lunghezza dello stream in byte
	 */
	private int streamLength = 0;

	public PDFStreamLength(PDFFactory factory) {
		super(factory);
	}

	/**
	 * Imposta la lunghezza dello stream
	 */
	public void setStreamLength(int streamLength) {
		this.streamLength = streamLength;
	}

	@Override
	protected void generaClasse() {
		setLength(0);
		scrivoRiga(getClassNum() + " 0 obj");
		// Written as a bare integer object. It stays 0 if setStreamLength is not called before
		// generation.
		scrivoRiga(Integer.toString(streamLength));
		scrivoRiga("endobj");
	}
}
