package com.pelladex.intview.enums;

/**
 * Indicator sets: NORMAL holds indicators 01-99, COMMAND the 24 command keys.
 */
public enum IndType {
	/**
	 * NORMAL covers 01 to 99, which makes 99 indicators.
	 */
	NORMAL,
	COMMAND
}
