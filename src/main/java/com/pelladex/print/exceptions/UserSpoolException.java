package com.pelladex.print.exceptions;

/**
 * Spool richiesti senza aver impostato l'utente di filtro.
 */
public class UserSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 */
	public UserSpoolException() {
		// Carries no message, so the type itself signals the missing user.
		super();
	}
}
