package com.pelladex.print.exceptions;

/**
 * Errore nella gestione degli spool (lavori stampati) su AS400.
 */
public class SpoolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore senza messaggio
	 */
	public SpoolException() {
		super();
	}

	/**
	 * Costruttore
	 * @param message	descrizione dell'errore
	 */
	public SpoolException(String message) {
		// Checked base type, so every spool error can be caught in one place.
		super(message);
	}
}
