package com.pelladex.intview.enums;

/**
 * Kinds of video record: a plain record, a subfile and its control record.
 */
public enum VideoRecordType {
	/**
	 * SUBFILE and SUBFILE_CONTROL go together for one subfile.
	 */
	NORMAL,
	SUBFILE,
	SUBFILE_CONTROL
}
