package com.pelladex.intview.commons;

/**
 * Nomi delle serie di un grafico (messaggio SERIES): dopo il tipo di messaggio un nome (20) per
 * ognuna delle serie indicate nella testata.
 */
public class AS400SeriesChartBuffer extends AS400GenericChartBuffer {

	public static final int LABEL_LEN = 20;

	/* Numero delle serie */
	private final int numOfSeries;

	public AS400SeriesChartBuffer(int numOfSeries) {
		this.numOfSeries = numOfSeries;
	}

	public String[] getSeriesLabel() {
		// Label i starts at 15 + 20 * i; labels missing from the message come back empty.
		return getFields(TYPE_LEN, LABEL_LEN, numOfSeries);
	}
}
