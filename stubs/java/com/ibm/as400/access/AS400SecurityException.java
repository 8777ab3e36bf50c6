/*
 * Stand-in for the IBM i host (part of jt400's API): the sign-on refusal. The return code tells why;
 * PASSWORD_EXPIRED (7) is the one the screen client reads to ask for a new password. The other codes
 * are the stand-in's own numbering.
 */
package com.ibm.as400.access;

public class AS400SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int PASSWORD_EXPIRED = 7;
	static final int PASSWORD_INCORRECT = 20;
	static final int USERID_UNKNOWN = 39;
	static final int SIGNON_NOT_SET = 40;
	static final int PASSWORD_NEW_NOT_VALID = 41;

	private final int returnCode;

	AS400SecurityException(int returnCode, String text) {
		super(text);
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}
}
