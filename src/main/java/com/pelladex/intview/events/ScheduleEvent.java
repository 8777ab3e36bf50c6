package com.pelladex.intview.events;

import com.pelladex.intview.enums.ScheduleEventType;

import java.util.EventObject;

/**
 * Evento dello schedulatore da registrare nel log.
 */
public class ScheduleEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * testo del messaggio
	 */
	private String messag = null;

	/**
	 * tipo dell'evento
	 */
	private ScheduleEventType sType = null;

	/**
	 * Costruttore
	 * @param source	sorgente (descrizione) dell'evento
	 * @param messag	testo del messaggio
	 * @param sType		tipo dell'evento
	 */
	public ScheduleEvent(Object source, String messag, ScheduleEventType sType) {
		// A null source throws IllegalArgumentException.
		super(source);
		this.messag = messag;
		// sType sets the colour of the message in the log.
		this.sType = sType;
	}

	public String getMessag() {
		return messag;
	}

	public ScheduleEventType getSType() {
		return sType;
	}
}
