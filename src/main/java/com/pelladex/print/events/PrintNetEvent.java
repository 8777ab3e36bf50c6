package com.pelladex.print.events;

import java.util.EventObject;

/**
 * Messaggio del server di stampa: la sorgente e' il testo, relevant indica un errore da
 * evidenziare.
 */
public class PrintNetEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * messaggio rilevante (errore)
	 */
	private boolean relevant = false;

	/**
	 * Costruttore
	 * @param message	testo del messaggio
	 * @param relevant	true se rilevante
	 */
	public PrintNetEvent(Object message, boolean relevant) {
		// Any object is accepted as the source, not only strings.
		super(message);
		this.relevant = relevant;
	}

	public boolean isRelevant() {
		return relevant;
	}
}
