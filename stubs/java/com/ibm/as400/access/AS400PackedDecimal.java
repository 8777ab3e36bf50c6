/*
 * Stand-in for the IBM i host (part of jt400's API): the host's packed decimal, two digits a byte and
 * the sign (F or C positive, D negative) in the last half byte.
 */
package com.ibm.as400.access;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class AS400PackedDecimal {

	private final int digits;
	private final int decimals;

	public AS400PackedDecimal(int digits, int decimals) {
		this.digits = digits;
		this.decimals = decimals;
	}

	int getByteLength() {
		return digits / 2 + 1;
	}

	byte[] toBytes(Object value) {
		BigDecimal v = new BigDecimal(value.toString()).setScale(decimals, RoundingMode.DOWN);
		String d = v.unscaledValue().abs().toString();
		int n = getByteLength() * 2 - 1;
		if (d.length() > digits) throw new IllegalArgumentException("Value " + value + " too long for " + digits + " digits.");
		d = "0".repeat(n - d.length()) + d + (v.signum() < 0 ? "D" : "F");
		byte[] r = new byte[getByteLength()];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(d.substring(i * 2, i * 2 + 2), 16);
		return r;
	}

	BigDecimal toObject(byte[] data, int offset) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < getByteLength(); i++)
			s.append(String.format("%02X", data[offset + i] & 0xFF));
		char sign = s.charAt(s.length() - 1);
		BigInteger u = new BigInteger(s.substring(0, s.length() - 1));
		return new BigDecimal(sign == 'D' || sign == 'B' ? u.negate() : u, decimals);
	}
}
