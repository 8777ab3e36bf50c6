package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Caricamento dei dati di una vista sql (es. righe caricate).
 */
public class SqlUpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * testo del messaggio
	 */
	private String messag = null;

	/**
	 * Costruttore
	 * @param source	vista caricata
	 * @param messag	testo del messaggio
	 */
	public SqlUpdateEvent(Object source, String messag) {
		// A null source throws IllegalArgumentException.
		super(source);
		// For example, a count of loaded rows.
		this.messag = messag;
	}

	public String getMessag() {
		return messag;
	}
}
