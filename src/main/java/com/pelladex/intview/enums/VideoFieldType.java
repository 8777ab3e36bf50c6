package com.pelladex.intview.enums;

/**
 * Data type of a video field: a field with decimals (DEC) is NUMERIC.
 */
public enum VideoFieldType {
	/**
	 * Any field with decimals must be NUMERIC.
	 */
	ALFANUMERIC,
	NUMERIC
}
