package com.pelladex.intview.enums;

/**
 * The client IntView runs in: the SWT desktop client or the RAP web client.
 */
public enum IntViewClientType {
	/**
	 * Exactly one of the two applies to a running IntView.
	 */
	CLIENT,
	WEB
}
