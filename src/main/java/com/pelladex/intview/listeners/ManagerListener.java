package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ManagerEvent;

import java.util.EventListener;

/**
 * Riceve gli eventi del gestore delle comunicazioni con AS400.
 */
public interface ManagerListener extends EventListener {

	/**
	 * avvio dell'ambiente
	 */
	public void systemStartup(ManagerEvent me);

	/**
	 * chiusura dell'ambiente
	 */
	public void systemShutdown(ManagerEvent me);

	/**
	 * emissione di un video, con o senza attesa di input
	 */
	public void manageVideo(ManagerEvent me);
}
