package com.pelladex.intview.commons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.widgets.Combo;

/**
 * Conversioni e scelta della lingua (codici nella forma "it_IT").
 */
public class LocaleUtils {

	private LocaleUtils() {
	}

	/**
	 * @param locale codice "lingua[_PAESE[_variante]]" (accetta anche '-')
	 * @return il Locale corrispondente; quello di default se il codice è nullo o vuoto
	 */
	public static Locale stringToLocale(String locale) {
		if (locale == null || locale.trim().isEmpty())
			return Locale.getDefault();
		// The limit of 3 keeps the variant whole: "de_DE_x_y" gives variant "x_y", and "it-IT"
		// gives it, IT.
		String[] s = locale.trim().split("[_-]", 3); //$NON-NLS-1$
		return new Locale(s[0], s.length > 1 ? s[1] : "", s.length > 2 ? s[2] : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Carica nella combo le lingue disponibili (lingua e paese) e seleziona quella indicata, o quella
	 * di default se assente.
	 * @param actLocale codice della lingua attuale
	 * @param combo combo da caricare
	 * @return i codici delle lingue, nello stesso ordine degli elementi della combo
	 */
	public static String[] loadLocaleCombo(String actLocale, Combo combo) {
		List<Locale> locales = new ArrayList<Locale>();
		// Only language plus country, with no variant or script, so every code has the form
		// "it_IT".
		for (Locale l : Locale.getAvailableLocales())
			if (!l.getCountry().isEmpty() && l.getVariant().isEmpty() && l.getScript().isEmpty())
				locales.add(l);
		// Sorted by display name in the default locale, which is the order shown to the user.
		locales.sort(Comparator.comparing(Locale::getDisplayName));
		String act = stringToLocale(actLocale).toString();
		String dft = Locale.getDefault().toString();
		String[] codes = new String[locales.size()];
		String[] items = new String[locales.size()];
		int sel = 0;
		for (int i = 0; i < codes.length; i++) {
			codes[i] = locales.get(i).toString();
			items[i] = locales.get(i).getDisplayName();
			// The current locale wins; the default one is chosen only while the current one has
			// not been found; with neither, the first entry stays selected.
			if (codes[i].equals(act) || (codes[i].equals(dft) && !codes[sel].equals(act)))
				sel = i;
		}
		combo.setItems(items);
		combo.select(sel);
		return codes;
	}
}
