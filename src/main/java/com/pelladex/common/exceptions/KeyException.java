package com.pelladex.common.exceptions;

/**
 * Chiave di licenza scaduta o non valida.
 */
public class KeyException extends Exception {

	/**
	 * Fixed serial version, so serialized instances stay compatible while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param message	motivo del rifiuto della chiave
	 */
	public KeyException(String message) {
		// The message is the rejection reason returned by getMessage().
		super(message);
	}
}
