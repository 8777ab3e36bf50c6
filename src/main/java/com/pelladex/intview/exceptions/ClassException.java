package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Errore nel caricamento di una classe personalizzata.
 */
public class ClassException extends IntViewException {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param type					tipo dell'eccezione
	 * @param message				messaggio per l'utente
	 * @param originalException		eccezione originale (anche null)
	 */
	public ClassException(ExceptionType type, String message, Exception originalException) {
		// Adds no state: only the class tells class loading errors apart in catch clauses.
		super(type, message, originalException);
	}
}
