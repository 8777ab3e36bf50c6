package com.pelladex.intview.commons;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Testi dell'applicazione, letti dal bundle com/pelladex/intview/commons/messages.properties.<br>
 * Una chiave assente restituisce "!chiave!".
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.pelladex.intview.commons.messages"; //$NON-NLS-1$

	/**
	 * volatile, so a bundle replaced by setActLocale is seen by every thread.
	 */
	private static volatile ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Imposta la lingua dei testi (null = lingua di default della macchina).
	 * @param locale lingua del client
	 */
	public static void setActLocale(Locale locale) {
		// Texts already read keep their language; only later getString calls use the new bundle.
		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault());
	}

	/**
	 * Restituisce il testo della chiave.
	 * @param key chiave del testo
	 * @return testo, oppure "!key!" se la chiave non esiste
	 */
	public static String getString(String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key never throws; the "!key!" text appears in the interface instead.
			return '!' + key + '!';
		}
	}
}
