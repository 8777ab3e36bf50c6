package com.pelladex.pdf.printer.exceptions;

/**
 * Errore in fase di avvio della stampa
 */
public class PrintStartException extends GenericPrintException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends GenericPrintException, so catching that also catches start errors.
	 */
	public PrintStartException(String message) {
		super(message);
	}
}
