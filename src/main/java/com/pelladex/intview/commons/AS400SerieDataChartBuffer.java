package com.pelladex.intview.commons;

/**
 * Valori di una serie di un grafico (messaggio SERIEVALUES): dopo il tipo di messaggio
 * il numero della serie (3, da 0 nell'ordine del messaggio SERIES) e un valore (15, es.
 * -1234.50; la virgola vale come punto decimale) per ognuno dei valori indicati nella testata.
 */
public class AS400SerieDataChartBuffer extends AS400GenericChartBuffer {

	public static final int SERIE_LEN = 3;
	public static final int VALUE_LEN = 15;

	/* Numero dei valori */
	private final int numOfElements;

	/**
	 * numOfElements comes from the header and fixes how many values are read.
	 */
	public AS400SerieDataChartBuffer(int numOfElements) {
		this.numOfElements = numOfElements;
	}

	public int getSerieNumber() {
		return getInt(TYPE_LEN, SERIE_LEN);
	}

	public double[] getSerieData() {
		// Value i starts at 18 + 15 * i.
		String[] f = getFields(TYPE_LEN + SERIE_LEN, VALUE_LEN, numOfElements);
		double[] d = new double[numOfElements];
		for (int i = 0; i < d.length; i++)
			d[i] = Double.parseDouble(f[i].replace(',', '.'));
		return d;
	}
}
