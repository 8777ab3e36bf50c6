/*
 * Stand-in for the IBM i host (part of jt400's API): the layout of a record (data queue entry, buffer),
 * its fields one after another.
 */
package com.ibm.as400.access;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RecordFormat {

	final List<FieldDescription> fields = new ArrayList<>();

	public void addFieldDescription(FieldDescription field) {
		fields.add(field);
	}

	/** A record with blank text fields and zero numeric fields. */
	public Record getNewRecord() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (FieldDescription f : fields)
			b.writeBytes(f.toBytes(f instanceof CharacterFieldDescription ? "" : BigDecimal.ZERO));
		return new Record(this, b.toByteArray());
	}

	/** A record of the given bytes; bytes short of the format's length keep the new record's values. */
	public Record getNewRecord(byte[] contents) {
		Record r = getNewRecord();
		System.arraycopy(contents, 0, r.contents, 0, Math.min(contents.length, r.contents.length));
		return r;
	}
}
