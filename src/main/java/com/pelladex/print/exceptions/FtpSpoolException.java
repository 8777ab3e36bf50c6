package com.pelladex.print.exceptions;

/**
 * Errore nell'invio dei file stampati verso un server FTP.
 */
public class FtpSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param message	descrizione dell'errore
	 */
	public FtpSpoolException(String message) {
		// Only a message form exists, with no no-argument constructor.
		super(message);
	}
}
