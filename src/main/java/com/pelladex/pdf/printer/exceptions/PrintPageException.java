package com.pelladex.pdf.printer.exceptions;

/**
 * Errore in fase di stampa di una pagina
 */
public class PrintPageException extends GenericPrintException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends GenericPrintException, so catching that also catches page errors.
	 */
	public PrintPageException(String message) {
		super(message);
	}
}
