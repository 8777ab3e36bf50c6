package com.pelladex.print.exceptions;

/**
 * Errore nella conversione di uno spool in formato PC (comandi eseguiti su AS400).
 */
public class PDFSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore senza messaggio
	 */
	public PDFSpoolException() {
		// Allows a conversion failure with no message, as SpoolException does.
		super();
	}

	/**
	 * Costruttore
	 * @param message	descrizione dell'errore
	 */
	public PDFSpoolException(String message) {
		super(message);
	}
}
