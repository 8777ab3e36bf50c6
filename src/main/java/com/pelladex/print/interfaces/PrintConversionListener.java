package com.pelladex.print.interfaces;

import com.pelladex.print.events.PrintConversionEvent;

import java.util.EventListener;

/**
 * Riceve l'avanzamento della conversione degli spool.
 */
public interface PrintConversionListener extends EventListener {

	/**
	 * Called for each conversion step, with the step text as the event source.
	 */
	public void printConversionEvent(PrintConversionEvent hfe);
}
