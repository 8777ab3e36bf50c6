package com.pelladex.intview.video;

/**
 * Coordinate di un oggetto a video: riga e colonna iniziali (a partire da 1), numero di righe e
 * di colonne occupate e scostamento delle righe del record a cui appartiene.
 */
public class VideoCoordinate {
	/* Riga e colonna iniziali */
	private int rowIni = 0, colIni = 0;
	/* Numero di righe e colonne occupate */
	private int numOfRows = 0, numOfCols = 0;
	/* Scostamento delle righe del record (riga iniziale del record meno uno) */
	private int rowOffset = 0;

	public VideoCoordinate() {
	}

	/**
	 * Costruttore con l'area completa
	 * 
	 * @param rowIni int riga iniziale
	 * @param colIni int colonna iniziale
	 * @param numOfRows int numero di righe
	 * @param numOfCols int numero di colonne
	 */
	public VideoCoordinate(int rowIni, int colIni, int numOfRows, int numOfCols) {
		// rowOffset stays 0 until it is set.
		this.rowIni = rowIni;
		this.colIni = colIni;
		this.numOfRows = numOfRows;
		this.numOfCols = numOfCols;
	}

	public int getRowIni() {
		return rowIni;
	}

	public void setRowIni(int rowIni) {
		this.rowIni = rowIni;
	}

	public int getColIni() {
		return colIni;
	}

	public void setColIni(int colIni) {
		this.colIni = colIni;
	}

	public int getNumOfRows() {
		return numOfRows;
	}

	public void setNumOfRows(int numOfRows) {
		this.numOfRows = numOfRows;
	}

	public int getNumOfCols() {
		return numOfCols;
	}

	public void setNumOfCols(int numOfCols) {
		this.numOfCols = numOfCols;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}

	/**
	 * Ultima riga occupata
	 * 
	 * @return int
	 */
	public int getRowEnd() {
		// Zero or negative row counts are taken as one row: rowIni 5 gives row end 5 with 0 rows
		// and 7 with 3 rows.
		return rowIni + Math.max(numOfRows, 1) - 1;
	}

	/**
	 * Indica se l'area indicata e' tutta compresa in questa
	 * 
	 * @param c VideoCoordinate area da verificare
	 * @return boolean
	 */
	public boolean contains(VideoCoordinate c) {
		// The end column is exclusive and has no one-column minimum: colIni 10 with 5 columns
		// covers 10 to 14, and an area at 12 with 3 columns (end 15) is contained. rowOffset is
		// not compared.
		return c.rowIni >= rowIni && c.getRowEnd() <= getRowEnd() && c.colIni >= colIni
				&& c.colIni + c.numOfCols <= colIni + numOfCols;
	}
}
