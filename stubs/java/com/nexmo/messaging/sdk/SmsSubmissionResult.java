/*
 * Stand-in for the Nexmo SMS gateway's Java client (com.nexmo.messaging.sdk, served by no registry): the
 * gateway's answer for one message part (status 0 is sent, others are the gateway's error codes).
 */
package com.nexmo.messaging.sdk;

public class SmsSubmissionResult {

	public static final int STATUS_OK = 0;
	public static final int STATUS_MISSING_PARAMS = 2;
	public static final int STATUS_INVALID_CREDENTIALS = 4;
	public static final int STATUS_COMMS_FAILURE = 102;

	private final int status;
	private final String errorText;
	private final boolean temporaryError;

	SmsSubmissionResult(int status, String errorText, boolean temporaryError) {
		this.status = status;
		this.errorText = errorText;
		this.temporaryError = temporaryError;
	}

	public int getStatus() {
		return status;
	}

	public String getErrorText() {
		return errorText;
	}

	public boolean getTemporaryError() {
		return temporaryError;
	}
}
