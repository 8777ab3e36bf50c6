package com.pelladex.print.exports;

import java.io.Serializable;

/**
 * Schema di conversione di uno spool in Excel: colonne in cui dividere le righe e
 * righe della pagina da esportare. Uno schema puo' essere memorizzato per lo spool
 * (nome e dati utente) e riutilizzato nelle conversioni successive.
 */
public class ExcelConversionParms implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set. The parser then names the sheet Stampa.
	 */
	private String spoolName = null;

	private String userData = null;

	/** posizioni di inizio delle colonne (da 1); vuoto = divisione automatica sugli spazi */
	private int[] columns = new int[0];

	/** prima riga della pagina da esportare (da 1) */
	private int firstRow = 1;

	/** ultima riga della pagina da esportare, 0 = fino in fondo */
	private int lastRow = 0;

	/** true se lo schema va memorizzato */
	private boolean save = false;

	/** true se lo schema e' stato letto da disco */
	private transient boolean loaded = false;

	public String getSpoolName() {
		return spoolName;
	}

	public void setSpoolName(String spoolName) {
		this.spoolName = spoolName;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public int[] getColumns() {
		return columns;
	}

	/**
	 * Stored as given. The dialog supplies positions sorted and at least 1, and split expects
	 * ascending order.
	 */
	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public int getLastRow() {
		return lastRow;
	}

	public void setLastRow(int lastRow) {
		this.lastRow = lastRow;
	}

	public boolean isSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	/**
	 * When true, parse skips the schema dialog and uses this schema as is. The field is transient,
	 * so it is false after deserialization unless set again.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
