package com.pelladex.pdf.enumerations;

/**
 * Campi per cui si puo' ordinare l'elenco degli spool.
 */
public enum PrintSortOrder {
	/**
	 * Declaration order fixes ordinal() and values(), so add new fields at the end.
	 */
	printEN,
	jobEN,
	jobNumberEN,
	userEN,
	dateEN,
	holdEN,
	queueEN,
	printNumberEN,
	dataEN,
	pageEN,
	messageEN
}
