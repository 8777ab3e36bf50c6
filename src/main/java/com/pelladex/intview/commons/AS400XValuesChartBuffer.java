package com.pelladex.intview.commons;

/**
 * Etichette dell'asse X di un grafico (messaggio XVALUES): dopo il tipo di messaggio
 * un'etichetta (20) per ognuno dei valori indicati nella testata.
 */
public class AS400XValuesChartBuffer extends AS400GenericChartBuffer {

	public static final int LABEL_LEN = 20;

	/* Numero dei valori */
	private final int numOfElements;

	public AS400XValuesChartBuffer(int numOfElements) {
		this.numOfElements = numOfElements;
	}

	public String[] getXLabel() {
		// Label i starts at 15 + 20 * i; labels missing from the message come back empty.
		return getFields(TYPE_LEN, LABEL_LEN, numOfElements);
	}
}
