/*
 * Stand-in for the IBM i host (part of jt400's API): a record's bytes, read and written field by field
 * through its record format.
 */
package com.ibm.as400.access;

public class Record {

	private final RecordFormat format;
	final byte[] contents;

	Record(RecordFormat format, byte[] contents) {
		this.format = format;
		this.contents = contents;
	}

	public Object getField(String name) {
		int off = offset(name);
		return field(name).toObject(contents, off);
	}

	public void setField(String name, Object value) {
		int off = offset(name);
		FieldDescription f = field(name);
		System.arraycopy(f.toBytes(value), 0, contents, off, f.byteLength());
	}

	public byte[] getContents() {
		return contents.clone();
	}

	private FieldDescription field(String name) {
		for (FieldDescription f : format.fields)
			if (f.name.equals(name)) return f;
		throw new IllegalArgumentException("Field " + name + " not in the record format.");
	}

	private int offset(String name) {
		int off = 0;
		for (FieldDescription f : format.fields) {
			if (f.name.equals(name)) return off;
			off += f.byteLength();
		}
		throw new IllegalArgumentException("Field " + name + " not in the record format.");
	}
}
