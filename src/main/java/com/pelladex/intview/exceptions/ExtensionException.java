package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Errore nel caricamento delle estensioni.
 */
public class ExtensionException extends IntViewException {

	/**
	 * The separate class only lets callers tell extension loading failures apart; everything else
	 * is kept by IntViewException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param type					tipo dell'eccezione
	 * @param message				messaggio per l'utente
	 * @param originalException		eccezione originale (anche null)
	 */
	public ExtensionException(ExceptionType type, String message, Exception originalException) {
		// Type, message and cause pass unchanged to IntViewException, which keeps them all.
		super(type, message, originalException);
	}
}
