package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Eccezione base di IntView: porta il tipo (errore, avviso, informazione) che decide come
 * mostrarla e l'eccezione originale da cui nasce (dettagli), che puo' essere null.
 */
public class IntViewException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * tipo dell'eccezione
	 */
	private ExceptionType type = null;

	/**
	 * eccezione originale
	 */
	private Exception originalException = null;

	/**
	 * Costruttore
	 * @param type					tipo dell'eccezione
	 * @param message				messaggio per l'utente
	 * @param originalException		eccezione originale (anche null)
	 */
	public IntViewException(ExceptionType type, String message, Exception originalException) {
		// The original exception is also the standard cause, so stack traces chain it.
		super(message, originalException);
		this.type = type;
		// getOriginalException returns the same object as getCause, or null when there was none.
		this.originalException = originalException;
	}

	/**
	 * @return	ExceptionType	tipo dell'eccezione
	 */
	public ExceptionType getType() {
		return type;
	}

	/**
	 * @return	Exception		eccezione originale, null se assente
	 */
	public Exception getOriginalException() {
		return originalException;
	}
}
