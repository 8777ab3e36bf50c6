/*
 * Stand-in for the IBM i host (part of jt400's API): converts fixed-length text to and from the host's
 * EBCDIC by CCSID (1144, 280, 37 ...), through the JDK's IBM charsets. A field is padded with the
 * code page's blank.
 */
package com.ibm.as400.access;

import java.nio.charset.Charset;

public class AS400Text {

	private final int length;
	private final int ccsid;

	public AS400Text(int length, int ccsid) {
		this.length = length;
		this.ccsid = ccsid;
	}

	public AS400Text(int length, AS400 system) {
		this(length, system.ccsid());
	}

	int getByteLength() {
		return length;
	}

	int getCcsid() {
		return ccsid;
	}

	static Charset charset(int ccsid) {
		return Charset.forName(String.format("%03d", ccsid));
	}

	public byte[] toBytes(Object text) {
		return toBytes(text, ccsid);
	}

	public Object toObject(byte[] data, int offset) {
		return toObject(data, offset, ccsid);
	}

	byte[] toBytes(Object text, int ccsid) {
		Charset cs = charset(ccsid);
		byte[] r = new byte[length];
		java.util.Arrays.fill(r, " ".getBytes(cs)[0]);
		byte[] b = String.valueOf(text).getBytes(cs);
		System.arraycopy(b, 0, r, 0, Math.min(b.length, length));
		return r;
	}

	/** Data shorter than the field (a short data queue entry) reads as if padded with blanks. */
	String toObject(byte[] data, int offset, int ccsid) {
		int n = Math.max(0, Math.min(length, data.length - offset));
		StringBuilder s = new StringBuilder(new String(data, offset, n, charset(ccsid)));
		while (s.length() < length) s.append(' ');
		return s.toString();
	}
}
