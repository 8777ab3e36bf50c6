package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Aggiornamento dei dati di una vista sql.
 */
public class SqlRefreshEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * testo dell'aggiornamento (data e ora)
	 */
	private String messag = null;

	/**
	 * Costruttore
	 * @param source	vista aggiornata
	 * @param messag	testo dell'aggiornamento
	 */
	public SqlRefreshEvent(Object source, String messag) {
		// A null source throws IllegalArgumentException.
		super(source);
		// Holds the refresh date and time as text.
		this.messag = messag;
	}

	public String getMessag() {
		return messag;
	}
}
