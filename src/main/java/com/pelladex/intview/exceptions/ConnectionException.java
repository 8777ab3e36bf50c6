package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Errore o avviso sulla connessione al sistema.
 */
public class ConnectionException extends IntViewException {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param type					tipo dell'eccezione
	 * @param message				messaggio per l'utente
	 * @param originalException		eccezione originale (anche null)
	 */
	public ConnectionException(ExceptionType type, String message, Exception originalException) {
		// originalException may be null, as in the password check of ChangePasswordDialog.
		super(type, message, originalException);
	}
}
