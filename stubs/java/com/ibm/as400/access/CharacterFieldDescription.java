/*
 * Stand-in for the IBM i host (part of jt400's API): a text field of a record format; setCCSID sets the
 * code page that its bytes are read and written in.
 */
package com.ibm.as400.access;

public class CharacterFieldDescription extends FieldDescription {

	private final AS400Text text;
	private int ccsid;

	public CharacterFieldDescription(AS400Text text, String name) {
		super(name);
		this.text = text;
		this.ccsid = text.getCcsid();
	}

	public void setCCSID(String ccsid) {
		this.ccsid = Integer.parseInt(ccsid.trim());
	}

	@Override
	int byteLength() {
		return text.getByteLength();
	}

	@Override
	Object toObject(byte[] data, int offset) {
		return text.toObject(data, offset, ccsid);
	}

	@Override
	byte[] toBytes(Object value) {
		return text.toBytes(value, ccsid);
	}
}
