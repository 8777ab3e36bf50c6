package com.pelladex.intview.enums;

/**
 * Severity of an IntView exception. ERROR opens the dialog with details, the others a plain
 * message box.
 */
public enum ExceptionType {
	/**
	 * Any constant other than ERROR gets the plain message box.
	 */
	INFO,
	WARNING,
	ERROR
}
