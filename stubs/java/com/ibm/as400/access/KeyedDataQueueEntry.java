/*
 * Stand-in for the IBM i host (part of jt400's API): an entry taken from a keyed data queue.
 */
package com.ibm.as400.access;

public class KeyedDataQueueEntry {

	private final byte[] data;

	KeyedDataQueueEntry(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
