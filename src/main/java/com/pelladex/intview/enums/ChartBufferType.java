package com.pelladex.intview.enums;

/**
 * Kinds of chart message sent by the host. The code in a message is the constant name.
 */
public enum ChartBufferType {
	INIT,
	HEADER,
	SERIES,
	XVALUES,
	SERIEVALUES,
	SHOW;

	/**
	 * Maps the code read from a chart message to its type. Blanks around the code are ignored.
	 *
	 * @param value the code
	 * @return the matching type, or null when the code is null or unknown
	 */
	public static ChartBufferType getBufferTypeByString(String value) {
		if (value == null)
			return null;
		// Exact, case-sensitive match after trimming: " INIT " gives INIT, "init" gives null.
		for (ChartBufferType t : values())
			if (t.name().equals(value.trim()))
				return t;
		return null;
	}
}
