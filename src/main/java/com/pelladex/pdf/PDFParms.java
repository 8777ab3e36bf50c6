package com.pelladex.pdf;

/**
 * Parametri di un documento PDF: dimensioni della griglia di stampa (punti per
 * colonna e per riga), bordo, dimensione del carattere e contatori degli oggetti
 * e delle immagini.
 */
public class PDFParms {

	/**
	 * punti per colonna
	 */
	private final double colmult;

	/**
	 * punti per riga
	 */
	private final double rowmult;

	/**
	 * bordo della pagina in punti
	 */
	private final int border;

	/**
	 * dimensione del carattere del testo di base
	 */
	private final String fontdim;

	/**
	 * ultimo numero di oggetto assegnato
	 */
	private int classNum = 0;

	/**
	 * ultimo numero di immagine assegnato
	 */
	private int imageNum = 0;

	/**
	 * Costruttore dei parametri
	 * 
	 * @param colmult
	 *            punti per colonna
	 * @param rowmult
	 *            punti per riga
	 * @param border
	 *            bordo in punti
	 * @param fontdim
	 *            dimensione del carattere
	 */
	public PDFParms(double colmult, double rowmult, int border, String fontdim) {
		super();
		// The counters below are never reset, so each document needs its own PDFParms.
		this.colmult = colmult;
		this.rowmult = rowmult;
		this.border = border;
		this.fontdim = fontdim;
	}

	public double getColmult() {
		return colmult;
	}

	public double getRowmult() {
		return rowmult;
	}

	public int getBorder() {
		return border;
	}

	public String getFontdim() {
		return fontdim;
	}

	/**
	 * Numeri di oggetto consecutivi da 1: coincidono con la posizione nella xref.
	 */
	public synchronized int getNewClassNum() {
		// synchronized so that two objects never get the same number. A repeated or skipped number
		// would break the match with the xref position.
		return ++classNum;
	}

	/**
	 * Numeri di immagine consecutivi da 1, per i nomi /Im delle risorse.
	 */
	public synchronized int getNewImageNum() {
		return ++imageNum;
	}
}
