package com.pelladex.common.business;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Firme delle e-mail per nome. Le firme sono i file di una cartella: il nome della firma e'
 * il nome del file senza estensione (es. COMMERCIALE.html), il contenuto e' il testo della
 * firma (UTF-8). Una firma che contiene [CONTENT] e' il modello HTML del messaggio, in cui
 * [CONTENT] e' sostituito dal testo; le altre sono aggiunte in coda al testo.
 */
public class SignatureManager {

	private final Map<String, String> signatures = new HashMap<String, String>();

	/**
	 * Carica le firme della cartella
	 * @param folder	cartella delle firme
	 * @throws IOException	cartella mancante o errore di lettura
	 */
	public void loadSignatures(String folder) throws IOException {
		File dir = new File(folder == null ? "" : folder); //$NON-NLS-1$
		File[] files = dir.listFiles();
		// listFiles returns null when the folder doesn't exist, isn't a directory or can't be
		// read.
		if (files == null)
			throw new FileNotFoundException(dir.getAbsolutePath());
		// Cleared only after listing succeeded, so a missing folder keeps the signatures already
		// loaded.
		signatures.clear();
		for (File f : files) {
			// Subfolders are skipped.
			if (!f.isFile())
				continue;
			String name = f.getName();
			// Only the last extension is removed ("A.B.html" gives "A.B"). A name starting with
			// its only dot, like ".html", is kept whole.
			if (name.lastIndexOf('.') > 0)
				name = name.substring(0, name.lastIndexOf('.'));
			// Names are uppercased, so files that differ only in case or extension share one name
			// and the later one listed wins.
			signatures.put(name.toUpperCase(Locale.ROOT), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
	}

	/**
	 * @param name	nome della firma (maiuscole e minuscole indifferenti)
	 * @return String - testo della firma, null se non esiste
	 */
	public String getSignature(String name) {
		// The name is trimmed and uppercased to match the stored keys.
		return name == null ? null : signatures.get(name.trim().toUpperCase(Locale.ROOT));
	}
}
