package com.pelladex.intview.enums;

/**
 * Use of a video field, as the SCOPE node of the video XML gives it.
 */
public enum VideoFieldScope {
	IO,
	INPUT,
	OUTPUT,
	HIDDEN,
	CONSTANT;

	/**
	 * Maps the DDS usage letter to a scope: I input, O output, B both, H hidden, C constant.
	 * As in DDS, a blank or unknown usage means both (IO).
	 *
	 * @param value the usage from the SCOPE node
	 * @return the matching scope, never null
	 */
	public static VideoFieldScope getScopeByString(String value) {
		// null is treated as blank and gives IO. Matching is case-sensitive, so "i" also gives IO.
		String s = value == null ? "" : value.trim();
		if (s.equals("I"))
			return INPUT;
		else if (s.equals("O"))
			return OUTPUT;
		else if (s.equals("H"))
			return HIDDEN;
		else if (s.equals("C"))
			return CONSTANT;
		else
			return IO;
	}
}
