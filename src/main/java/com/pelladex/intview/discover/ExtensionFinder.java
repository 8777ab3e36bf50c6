package com.pelladex.intview.discover;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Ricerca dei jar di estensione.<br>
 * Un jar e' un'estensione del tipo T se dichiara delle implementazioni di T per ServiceLoader
 * (META-INF/services/&lt;nome completo di T&gt;). I jar si cercano nella cartella
 * {@link #EXTENSIONS_DIR} della directory indicata e nelle sue sottocartelle.
 *
 * @param <T> tipo delle estensioni
 */
public class ExtensionFinder<T> {

	/**
	 * Cartella delle estensioni
	 */
	public static final String EXTENSIONS_DIR = "extensions"; //$NON-NLS-1$

	/**
	 * Trova i jar che contengono implementazioni del tipo
	 * @param basePath directory di partenza
	 * @param type tipo delle estensioni
	 * @return URL dei jar trovati (vuoto se non ce ne sono)
	 * @throws IOException
	 */
	public URL[] findExtensionsJar(String basePath, Class<T> type) throws IOException {
		Path dir = new File(basePath, EXTENSIONS_DIR).toPath();
		List<URL> urls = new ArrayList<URL>();
		// Without an extensions folder the result is an empty array, not an error.
		if (!Files.isDirectory(dir))
			return new URL[0];
		String service = "META-INF/services/" + type.getName(); //$NON-NLS-1$
		// The walk stream holds directories open, so try-with-resources closes it.
		try (Stream<Path> s = Files.walk(dir)) {
			// Searches subfolders too. The .jar suffix matches in any case, and sorting gives the
			// same URL order on every run.
			for (Path p : (Iterable<Path>) s.filter(f -> Files.isRegularFile(f) && f.toString().toLowerCase().endsWith(".jar")).sorted()::iterator) { //$NON-NLS-1$
				// A jar counts only if it has the service file named after type.
				try (JarFile jar = new JarFile(p.toFile())) {
					if (jar.getEntry(service) != null)
						urls.add(p.toUri().toURL());
				} catch (IOException e) {
					// jar non leggibile: non e' un'estensione
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}
}
