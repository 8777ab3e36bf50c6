package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Errore nella stampa o nell'esportazione di un video.
 */
public class ExportException extends IntViewException {

	/**
	 * The separate class only lets callers tell export and print failures apart; type, message and
	 * cause are kept by IntViewException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param type					tipo dell'eccezione
	 * @param message				messaggio per l'utente
	 * @param originalException		eccezione originale (anche null)
	 */
	public ExportException(ExceptionType type, String message, Exception originalException) {
		// Type, message and cause pass unchanged to IntViewException, which keeps them all.
		super(type, message, originalException);
	}
}
