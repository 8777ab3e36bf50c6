package com.pelladex.email.events;

import java.util.EventObject;

/**
 * Esito dell'invio di una mail: la sorgente e' il testo dell'esito.
 */
public class MailSendEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param message	testo dell'esito
	 */
	public MailSendEvent(String message) {
		super(message);
	}
}
