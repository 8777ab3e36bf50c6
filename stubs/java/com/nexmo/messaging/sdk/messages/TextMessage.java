/*
 * Stand-in for the Nexmo SMS gateway's Java client (com.nexmo.messaging.sdk, served by no registry): a
 * text message, from a sender (number or name) to a number.
 */
package com.nexmo.messaging.sdk.messages;

public class TextMessage {

	private final String from;
	private final String to;
	private final String messageBody;

	public TextMessage(String from, String to, String messageBody) {
		this.from = from;
		this.to = to;
		this.messageBody = messageBody;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMessageBody() {
		return messageBody;
	}
}
