package com.pelladex.intview.events;

import com.pelladex.intview.enums.ControlBufferType;

import java.util.EventObject;

/**
 * Messaggio inviato dal sistema al client tramite il canale di controllo.
 */
public class CtrlMessagelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * testo del messaggio
	 */
	private String messag = null;

	/**
	 * tipo del messaggio (informazione, avviso, errore)
	 */
	private ControlBufferType bType = null;

	/**
	 * Costruttore
	 * @param source	sorgente dell'evento
	 * @param messag	testo del messaggio
	 * @param bType		tipo del messaggio
	 */
	public CtrlMessagelEvent(Object source, String messag, ControlBufferType bType) {
		// A null source throws IllegalArgumentException.
		super(source);
		// ControlManager passes the text after the type field, already trimmed.
		this.messag = messag;
		this.bType = bType;
	}

	public String getMessag() {
		return messag;
	}

	public ControlBufferType getBType() {
		return bType;
	}
}
