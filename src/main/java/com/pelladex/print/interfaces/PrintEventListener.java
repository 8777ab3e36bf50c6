package com.pelladex.print.interfaces;

import com.pelladex.print.events.PrintNetEvent;

import java.util.EventListener;

/**
 * Riceve i messaggi del server di stampa.
 */
public interface PrintEventListener extends EventListener {

	/**
	 * Called for each server message. isRelevant marks errors to highlight.
	 */
	public void printNetEvent(PrintNetEvent pne);
}
