package com.pelladex.pdf.enumerations;

/**
 * Formati immagine per le pagine di uno spool.
 */
public enum PrintImageType {
	/**
	 * Declaration order fixes ordinal() and values(), so add new types at the end.
	 */
	TIFF,
	GIF
}
