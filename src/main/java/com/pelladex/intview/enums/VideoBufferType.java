package com.pelladex.intview.enums;

/**
 * Kinds of record buffer exchanged with the host.
 */
public enum VideoBufferType {
	/**
	 * Currently the only kind of buffer.
	 */
	GENERIC
}
