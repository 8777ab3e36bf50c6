package com.pelladex.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Codifica reversibile delle password memorizzate (Base64 di uno XOR con una chiave fissa).<br>
 * È un formato di memorizzazione, non una protezione.
 */
public class TextEncoder {

	/**
	 * Fixed key: byte i of the text is XORed with KEY[i % 7], so byte 7 reuses KEY[0].
	 */
	private static final byte[] KEY = "IntView".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$

	private TextEncoder() {
	}

	/**
	 * @param text testo in chiaro (null restituisce null)
	 * @return testo codificato
	 */
	public static String encode(String text) {
		if (text == null)
			return null;
		// The UTF-8 bytes are XORed, then Base64-encoded, so the stored value is plain ASCII.
		return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @param text testo prodotto da {@link #encode(String)} (null restituisce null)
	 * @return testo in chiaro
	 */
	public static String decode(String text) {
		if (text == null)
			return null;
		// Surrounding whitespace is trimmed before decoding; applying the same XOR again restores
		// the original bytes.
		return new String(xor(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	/**
	 * Works in place on the given array and returns it; both callers pass a freshly created array.
	 */
	private static byte[] xor(byte[] b) {
		for (int i = 0; i < b.length; i++)
			b[i] ^= KEY[i % KEY.length];
		return b;
	}
}
