package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400Text;

import java.util.Vector;

/**
 * Conversioni dei testi scambiati con il sistema AS/400: letterali DDS (tra apici) e testi
 * EBCDIC dei messaggi (CCSID dei campi carattere dei record).
 * 
 */
public class AS400TextConverter {

	/* CCSID dei testi scambiati con il sistema (lo stesso dei campi carattere dei record) */
	public static final int CCSID = 1144;
	/* Numero massimo di valori di un intervallo numerico espanso */
	private static final int MAX_RANGE = 1000;

	/**
	 * Converte un testo in EBCDIC a lunghezza fissa (completato con spazi)
	 * 
	 * @param text String testo da convertire
	 * @param len int lunghezza in byte
	 * @return byte[]
	 */
	public static byte[] toBytes(String text, int len) {
		// A null text gives a field of len bytes holding only padding, never a shorter array.
		return new AS400Text(len, CCSID).toBytes(text == null ? "" : text);
	}

	/**
	 * Converte in testo una parte di dati EBCDIC
	 * 
	 * @param data byte[] dati
	 * @param offset int posizione iniziale
	 * @param len int lunghezza in byte
	 * @return String
	 */
	public static String toText(byte[] data, int offset, int len) {
		// data must hold at least offset + len bytes from the given position.
		return (String) new AS400Text(len, CCSID).toObject(data, offset);
	}

	/**
	 * Toglie gli apici di un letterale DDS: 'L''ora' diventa L'ora. Un testo senza apici
	 * iniziali torna com'e'.
	 * 
	 * @param value String
	 * @return String
	 */
	public String removeApex(String value) {
		if (value == null)
			return null;
		// Only the trimmed copy is checked for quotes. An unquoted value comes back with its
		// original blanks: " A " stays " A ", while " 'A' " gives A.
		String v = value.trim();
		if (v.length() < 2 || !v.startsWith("'") || !v.endsWith("'"))
			return value;
		return v.substring(1, v.length() - 1).replace("''", "'");
	}

	/**
	 * Valori di una lista DDS VALUES: 'A' 'B' 'C' oppure 1 2 3
	 * 
	 * @param list String
	 * @return String[]
	 */
	public String[] loadValuesFromList(String list) {
		if (list == null)
			return null;
		Vector<String> vals = new Vector<String>();
		int i = 0;
		while (i < list.length()) {
			char c = list.charAt(i);
			if (c == ' ') {
				i++;
			} else if (c == '\'') {
				// Letterale tra apici: due apici di seguito valgono un apice
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < list.length()) {
					if (list.charAt(i) == '\'') {
						// A quote not followed by another quote closes the literal. A literal with
						// no closing quote runs to the end of the list.
						if (i + 1 < list.length() && list.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(list.charAt(i++));
				}
				vals.add(sb.toString());
			} else {
				// Unquoted values end at the next blank, so "1 2 3" gives 1, 2, 3.
				int j = list.indexOf(' ', i);
				if (j < 0)
					j = list.length();
				vals.add(list.substring(i, j));
				i = j;
			}
		}
		// An empty or all-blank list gives an empty array. Only null gives null.
		return vals.toArray(new String[0]);
	}

	/**
	 * Valori di un intervallo DDS RANGE: 1 5 da' 1,2,3,4,5 e 'A' 'C' da' A,B,C; altri estremi
	 * (o intervalli numerici oltre MAX_RANGE valori) restano i soli due valori.
	 * 
	 * @param range String
	 * @return String[]
	 */
	public String[] loadValuesFromRange(String range) {
		String[] ends = loadValuesFromList(range);
		// Only a pair of ends is expanded. Null, one value or more than two values come back as
		// parsed.
		if (ends == null || ends.length != 2)
			return ends;
		Vector<String> vals = new Vector<String>();
		try {
			int from = Integer.parseInt(ends[0]), to = Integer.parseInt(ends[1]);
			// The limit applies to the difference between the ends: 1 1000 expands to 1000 values,
			// while 1 1001 stays as its two ends. Reversed ends, such as 5 1, give an empty array.
			if (to - from >= MAX_RANGE)
				return ends;
			for (int i = from; i <= to; i++)
				vals.add(Integer.toString(i));
			return vals.toArray(new String[0]);
		} catch (NumberFormatException e) {
		}
		// Non-numeric ends expand by character code, and only when both are single characters: 'A'
		// 'C' gives A, B, C, and 'C' 'A' gives an empty array.
		if (ends[0].length() == 1 && ends[1].length() == 1) {
			for (char c = ends[0].charAt(0); c <= ends[1].charAt(0); c++)
				vals.add(String.valueOf(c));
			return vals.toArray(new String[0]);
		}
		return ends;
	}
}
