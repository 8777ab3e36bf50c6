package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Evento di un task schedulato: avvio, elaborazione, fine o errore.
 */
public class TaskEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * nome del task
	 */
	private String taskName = null;

	/**
	 * testo del messaggio
	 */
	private String messag = null;

	/**
	 * tipo dell'evento
	 */
	private EventType tType = null;

	/**
	 * Costruttore
	 * @param source	task che genera l'evento
	 * @param taskName	nome del task
	 * @param messag	testo del messaggio
	 * @param tType		tipo dell'evento
	 */
	public TaskEvent(Object source, String taskName, String messag, EventType tType) {
		// A null source throws IllegalArgumentException.
		super(source);
		// The name is given on its own, so a log can show it without knowing the type of the
		// source.
		this.taskName = taskName;
		this.messag = messag;
		this.tType = tType;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getMessag() {
		return messag;
	}

	public EventType getTType() {
		// A task is expected to go from START, through zero or more WORK events, to END or ERROR.
		return tType;
	}

	/**
	 * Tipi di evento di un task
	 */
	public static enum EventType {
		/** avvio del task */
		START,
		/** elaborazione in corso */
		WORK,
		/** fine del task */
		END,
		/** errore del task */
		ERROR;
	}
}
