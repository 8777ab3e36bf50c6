package com.pelladex.intview.enums;

/**
 * Export requests the export manager can serve.
 */
public enum ExportType {
	/**
	 * Declaration order fixes each constant's ordinal.
	 */
	EXCEL,
	PRINTER,
	DEFAULTS,
	DBEXCEL,
	COPY
}
