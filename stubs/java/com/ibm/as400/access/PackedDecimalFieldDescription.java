/*
 * Stand-in for the IBM i host (part of jt400's API): a packed decimal field of a record format.
 */
package com.ibm.as400.access;

public class PackedDecimalFieldDescription extends FieldDescription {

	private final AS400PackedDecimal packed;

	public PackedDecimalFieldDescription(AS400PackedDecimal packed, String name) {
		super(name);
		this.packed = packed;
	}

	@Override
	int byteLength() {
		return packed.getByteLength();
	}

	@Override
	Object toObject(byte[] data, int offset) {
		return packed.toObject(data, offset);
	}

	@Override
	byte[] toBytes(Object value) {
		return packed.toBytes(value);
	}
}
