package com.pelladex.intview.events;

import com.pelladex.intview.video.VideoRecord;

import java.util.EventObject;

/**
 * Evento del gestore delle comunicazioni con AS400: avvio, chiusura, richiesta di I/O o di sola
 * emissione di un video. La sorgente e' la descrizione della richiesta.
 */
public class ManagerEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * record video attivo (null per avvio e chiusura)
	 */
	private VideoRecord videoRec = null;

	/**
	 * tipo di evento
	 */
	private EventType evtType = null;

	/**
	 * Costruttore
	 * @param source	descrizione della richiesta
	 * @param videoRec	record video attivo, null se non serve
	 * @param evtType	tipo di evento
	 */
	public ManagerEvent(Object source, VideoRecord videoRec, EventType evtType) {
		// A null source throws IllegalArgumentException, so every event needs a request
		// description.
		super(source);
		// null for STARTUP and SHUTDOWN. IO and OUTPUT carry the video to show.
		this.videoRec = videoRec;
		this.evtType = evtType;
	}

	public VideoRecord getVideoRec() {
		return videoRec;
	}

	public EventType getEvtType() {
		// OUTPUT differs from IO only in that no input is awaited.
		return evtType;
	}

	/**
	 * Tipi di evento del gestore
	 */
	public static enum EventType {
		/** avvio dell'ambiente */
		STARTUP,
		/** chiusura dell'ambiente */
		SHUTDOWN,
		/** video in attesa di input */
		IO,
		/** video di sola emissione, senza attesa */
		OUTPUT;
	}
}
