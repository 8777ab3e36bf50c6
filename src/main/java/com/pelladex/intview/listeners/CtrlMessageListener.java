package com.pelladex.intview.listeners;

import com.pelladex.intview.events.CtrlMessagelEvent;

import java.util.EventListener;

/**
 * Riceve i messaggi del canale di controllo.
 */
public interface CtrlMessageListener extends EventListener {

	public void handleMessage(CtrlMessagelEvent ce);
}
