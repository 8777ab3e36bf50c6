package com.pelladex.email.interfaces;

import com.pelladex.email.events.MailSendEvent;

import java.util.EventListener;

/**
 * Riceve gli esiti dell'invio delle mail.
 */
public interface MailEventListener extends EventListener {

	public void mailSendEvent(MailSendEvent mse);
}
