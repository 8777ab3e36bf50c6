package com.pelladex.pdf.enumerations;

/**
 * Formati in cui si puo' convertire uno spool. PDFE e' il PDF di uno spool non *SCS, fatto
 * dalle immagini delle pagine (come TIF e GIF).
 */
public enum PrintDocType {
	/**
	 * Declaration order fixes ordinal() and values(), so add new formats at the end.
	 */
	PDF,
	PDFE,
	TIF,
	GIF,
	XLS,
	DOC
}
