/*
 * Stand-in for the IBM i host (part of jt400's API): a print object and its attributes, read by the
 * attribute ids that the code uses. For a spooled file they live in the .properties beside its text,
 * under the names below (the id in brackets):
 * copies (28), date (34, CYYMMDD), endpage (43), formtype (48), hold (57, *YES/*NO), pagelen (78),
 * pagewidth (81), devtype (90, *SCS ...), save (100), startpage (108), pages (111), userdata (116);
 * the output queue (-6) is the folder the spooled file is in.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.Map;

public abstract class PrintObject {

	static final int OUTPUT_QUEUE = -6, DATE = 34, PAGES = 111;

	/** Attribute id, its name in the .properties and the value it has when the name is absent. */
	static final Map<Integer, String[]> ATTRS = Map.ofEntries(Map.entry(28, new String[] { "copies", "1" }),
			Map.entry(DATE, new String[] { "date", null }), Map.entry(43, new String[] { "endpage", "0" }),
			Map.entry(48, new String[] { "formtype", "*STD" }), Map.entry(57, new String[] { "hold", "*NO" }),
			Map.entry(78, new String[] { "pagelen", "66" }), Map.entry(81, new String[] { "pagewidth", "132" }),
			Map.entry(90, new String[] { "devtype", "*SCS" }), Map.entry(100, new String[] { "save", "*NO" }),
			Map.entry(108, new String[] { "startpage", "1" }), Map.entry(PAGES, new String[] { "pages", null }),
			Map.entry(116, new String[] { "userdata", "" }));

	abstract String attribute(int id) throws AS400SecurityException, IOException;

	public String getStringAttribute(int id) throws AS400SecurityException, IOException {
		return attribute(id);
	}

	public Integer getIntegerAttribute(int id) throws AS400SecurityException, IOException {
		return Integer.valueOf(attribute(id).trim());
	}

	public Float getFloatAttribute(int id) throws AS400SecurityException, IOException {
		return Float.valueOf(attribute(id).trim());
	}

	static String key(int id) {
		String[] a = ATTRS.get(id);
		if (a == null) throw new IllegalArgumentException("Attribute " + id + " not valid.");
		return a[0];
	}
}
