package com.pelladex.intview.commons;

import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.ChartBufferType;

/**
 * Messaggio di grafico (SPCCHART) inviato dal sistema AS/400.<br>
 * Testo EBCDIC (CCSID dei campi carattere dei record) a campi di lunghezza fissa; il primo campo
 * e' il tipo di messaggio (15, nome di ChartBufferType: INIT, HEADER, SERIES, XVALUES,
 * SERIEVALUES, SHOW), i successivi dipendono dal tipo (vedi i buffer che estendono questa classe).
 * I numeri sono testi (es. 12 o -1234.50); gli spazi finali non trasmessi valgono spazi.
 */
public class AS400GenericChartBuffer {

	/* Lunghezza del tipo di messaggio */
	public static final int TYPE_LEN = 15;

	/* Testo del messaggio */
	private String text = "";

	/**
	 * Carica un messaggio ricevuto dal sistema
	 * 
	 * @param data byte[] dati del messaggio
	 */
	public void loadData(byte[] data) {
		// The whole message is converted; its length decides which trailing fields exist.
		text = AS400TextConverter.toText(data, 0, data.length);
	}

	/**
	 * Tipo del messaggio
	 * 
	 * @return ChartBufferType, null se il tipo non e' previsto
	 */
	public ChartBufferType getBType() {
		// The type is the first 15 characters, trimmed.
		return ChartBufferType.getBufferTypeByString(getField(0, TYPE_LEN));
	}

	/**
	 * Valore di un campo, senza spazi iniziali e finali
	 * 
	 * @param pos int posizione nel messaggio
	 * @param len int lunghezza
	 * @return String
	 */
	protected String getField(int pos, int len) {
		// A field that starts past the end of the text is empty, and one cut off by the end is
		// shortened, because trailing spaces are not sent.
		if (pos >= text.length())
			return "";
		return text.substring(pos, Math.min(pos + len, text.length())).trim();
	}

	/**
	 * Valore di un campo numerico intero
	 */
	protected int getInt(int pos, int len) {
		// Throws NumberFormatException when the field is empty or not an integer, for example when
		// it is missing.
		return Integer.parseInt(getField(pos, len));
	}

	/**
	 * Valori di count campi consecutivi di uguale lunghezza
	 * 
	 * @param pos int posizione del primo campo
	 * @param len int lunghezza di ogni campo
	 * @param count int numero di campi
	 * @return String[]
	 */
	protected String[] getFields(int pos, int len, int count) {
		String[] f = new String[count];
		for (int i = 0; i < count; i++)
			f[i] = getField(pos + i * len, len);
		return f;
	}
}
