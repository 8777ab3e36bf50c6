package com.pelladex.intview.video.customactions.parms;

import com.pelladex.intview.video.customactions.parms.SqlParams.ParmType;

/**
 * Parametro di un'istruzione sql chiesto all'utente (una riga della definizione di SqlParams:
 * tipo%didascalia%default%... ).
 */
class SqlParam {
	/**
	 * Plain holder filled from one definition line; every field keeps its null or zero start value
	 * until its setter runs.
	 */
	private ParmType type = null;
	private String caption = null;
	private String dft = null;
	/** Formato della data (SimpleDateFormat, "x" iniziale: anno - 40); null: java.sql.Date */
	private String datePattern = null;
	/**
	 * Numeric sizes stay 0 until set.
	 */
	private int precision = 0;
	private int scale = 0;
	private int length = 0;

	public ParmType getType() {
		return type;
	}

	public void setType(ParmType type) {
		this.type = type;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDft() {
		return dft;
	}

	public void setDft(String dft) {
		this.dft = dft;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
