package com.pelladex.print.events;

import java.util.EventObject;

/**
 * Avanzamento della conversione di uno spool: la sorgente e' il testo del passo.
 */
public class PrintConversionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param message	testo del passo di conversione
	 */
	public PrintConversionEvent(String message) {
		// The message becomes the event source and is read back with getSource.
		super(message);
	}
}
