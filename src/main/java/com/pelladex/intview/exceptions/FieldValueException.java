package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Valore di un campo video non valido.
 */
public class FieldValueException extends IntViewException {

	/**
	 * The separate class only lets callers tell invalid field values apart; everything else is
	 * kept by IntViewException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param type					tipo dell'eccezione
	 * @param message				messaggio per l'utente
	 * @param originalException		eccezione originale (anche null)
	 */
	public FieldValueException(ExceptionType type, String message, Exception originalException) {
		// Type, message and cause pass unchanged to IntViewException, which keeps them all.
		super(type, message, originalException);
	}
}
