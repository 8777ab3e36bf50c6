package com.pelladex.intview.enums;

/**
 * Edit masks of numeric video fields. Each DDS edit code (EDTCDE) maps to one of them; NONE is
 * the mask of a numeric field without edit code and CUSTOM the one built from an edit word.
 * Zero is always shown blank, so the codes that differ only in how they show zero share a mask.
 */
public enum VideoFieldEditMaskType {
	NONE,
	DATE,
	ZERO_SUPPRESS,
	DECIMAL_MINUS,
	DECIMAL_MINUS_LEFT,
	DECIMAL_NOMINUS,
	DECIMAL_MINUS_SEPARATOR,
	DECIMAL_MINUS_SEPARATOR_LEFT,
	DECIMAL_NOMINUS_SEPARATOR,
	/**
	 * Never returned by getEditMaskTypeByString. Only an edit word leads to CUSTOM.
	 */
	CUSTOM;

	/**
	 * Maps an edit code to its mask. Only the code is read: a modifier after it (as in "J $")
	 * is ignored. The CR sign of codes A-D is shown as a trailing minus.
	 *
	 * @param value the edit code, or "NONE"
	 * @return the matching mask, or null if the code is unknown
	 */
	public static VideoFieldEditMaskType getEditMaskTypeByString(String value) {
		// value must not be null. A blank value gives "" as the code and so null. "J $" gives J,
		// which is DECIMAL_MINUS_SEPARATOR. Lowercase codes give null.
		String[] s = value.trim().split("\\s+");
		switch (s[0]) {
			case "NONE":
				return NONE;
			case "1": case "2":
				return DECIMAL_NOMINUS_SEPARATOR;
			case "3": case "4":
				return DECIMAL_NOMINUS;
			case "A": case "B": case "J": case "K":
				return DECIMAL_MINUS_SEPARATOR;
			case "C": case "D": case "L": case "M":
				return DECIMAL_MINUS;
			case "N": case "O":
				return DECIMAL_MINUS_SEPARATOR_LEFT;
			case "P": case "Q":
				return DECIMAL_MINUS_LEFT;
			case "Y":
				return DATE;
			case "Z":
				return ZERO_SUPPRESS;
			default:
				return null;
		}
	}
}
