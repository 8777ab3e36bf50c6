package com.pelladex.pdf.printer.exceptions;

/**
 * Errore generico di stampa
 */
public class GenericPrintException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception, so every print failure must be caught or declared.
	 */
	public GenericPrintException(String message) {
		super(message);
	}
}
