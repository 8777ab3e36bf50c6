/*
 * Stand-in for the IBM i host (part of jt400's API): a message the host sends back, such as a CL
 * command's CPF message or the message a spooled file waits on.
 */
package com.ibm.as400.access;

public class AS400Message {

	private final String id;
	private final String text;

	AS400Message(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return id == null ? text : id + ": " + text;
	}
}
