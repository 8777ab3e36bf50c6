package com.pelladex.pdf.printer.exceptions;

/**
 * Errore in fase di chiusura della stampa
 */
public class PrintCloseException extends GenericPrintException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends GenericPrintException, so catching that also catches close errors.
	 */
	public PrintCloseException(String message) {
		super(message);
	}
}
