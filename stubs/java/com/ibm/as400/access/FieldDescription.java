/*
 * Stand-in for the IBM i host (part of jt400's API): one named field of a record format, with the
 * conversion of its bytes.
 */
package com.ibm.as400.access;

public abstract class FieldDescription {

	final String name;

	FieldDescription(String name) {
		this.name = name;
	}

	abstract int byteLength();

	abstract Object toObject(byte[] data, int offset);

	abstract byte[] toBytes(Object value);
}
