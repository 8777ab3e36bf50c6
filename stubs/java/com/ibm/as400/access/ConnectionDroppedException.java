/*
 * Stand-in for the IBM i host (part of jt400's API): the connection to the host was lost (here: the
 * system's folder went away after sign-on).
 */
package com.ibm.as400.access;

import java.io.IOException;

public class ConnectionDroppedException extends IOException {

	private static final long serialVersionUID = 1L;

	ConnectionDroppedException(String text) {
		super(text);
	}
}
