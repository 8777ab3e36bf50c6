package com.pelladex.common.business;

import com.pelladex.common.exceptions.KeyException;
import com.pelladex.intview.commons.Messages;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Verifica delle chiavi di licenza dei prodotti.
 * <p>
 * Una chiave e' composta da due parti Base64 (URL) separate da un punto: i dati
 * <b>seriale;prodotto;scadenza(AAAAMMGG)</b> e la loro firma Ed25519, fatta dal
 * produttore con la chiave privata. Qui c'e' solo la chiave pubblica: nessuna
 * chiave puo' essere generata dal programma.
 * </p>
 */
public class KManager {

	/** Chiave pubblica del produttore (X.509, Base64) */
	private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA5rjBVoruqV5XX36IbkQY1742b5Q0b8y9AOZC2uyLEbo="; //$NON-NLS-1$

	private KManager() {
	}

	/**
	 * Verifica la chiave di licenza per il sistema e il prodotto indicati.
	 * @param key		chiave di licenza
	 * @param serial	numero di serie del sistema (es. S1234567)
	 * @param product	codice del prodotto
	 * @throws KeyException	chiave mancante, non valida, di un altro sistema o prodotto, scaduta
	 */
	public static void kCheck(String key, String serial, int product) throws KeyException {
		// A null or blank key is reported as missing rather than invalid.
		if (key == null || key.trim().isEmpty())
			throw new KeyException(Messages.getString("error.license.missing")); //$NON-NLS-1$
		// Surrounding spaces are ignored. The key must hold exactly one dot between payload and
		// signature.
		String[] parts = key.trim().split("\\."); //$NON-NLS-1$
		String[] data;
		try {
			if (parts.length != 2)
				throw new IllegalArgumentException();
			// Bad Base64 throws IllegalArgumentException, which is reported as an invalid key.
			byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
			Signature sig = Signature.getInstance("Ed25519"); //$NON-NLS-1$
			sig.initVerify(publicKey());
			sig.update(payload);
			// The signature is checked on the decoded payload bytes before any field is read.
			if (!sig.verify(Base64.getUrlDecoder().decode(parts[1])))
				throw new IllegalArgumentException();
			data = new String(payload, StandardCharsets.UTF_8).split(";"); //$NON-NLS-1$
			// split drops trailing empty strings, so "S1;3;" gives two fields and is rejected.
			if (data.length != 3)
				throw new IllegalArgumentException();
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new KeyException(Messages.getString("error.license.invalid")); //$NON-NLS-1$
		}
		// The serial is compared ignoring case, the product code exactly. A null serial counts as
		// another system.
		if (serial == null || !data[0].equalsIgnoreCase(serial.trim()) || !data[1].equals(Integer.toString(product)))
			throw new KeyException(Messages.getString("error.license.other")); //$NON-NLS-1$
		LocalDate expiry;
		try {
			// The expiry must be eight digits, year, month, day; anything else is an invalid key.
			expiry = LocalDate.parse(data[2], DateTimeFormatter.BASIC_ISO_DATE);
		} catch (RuntimeException e) {
			throw new KeyException(Messages.getString("error.license.invalid")); //$NON-NLS-1$
		}
		// The key is still valid on its expiry day and fails from the next day, by the local
		// system date.
		if (expiry.isBefore(LocalDate.now()))
			throw new KeyException(Messages.getString("error.license.expired")); //$NON-NLS-1$
	}

	private static PublicKey publicKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))); //$NON-NLS-1$
	}
}
