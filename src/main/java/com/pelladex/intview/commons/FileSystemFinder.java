package com.pelladex.intview.commons;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Cerca un percorso relativo (es. "resources/logo.jpg" o "intview/"): prima accanto al programma
 * (directory di lavoro), poi nel classpath, infine nella home dell'utente.
 */
public class FileSystemFinder {

	/**
	 * @param path percorso relativo con separatore '/'
	 * @return URL del file o della directory (le directory terminano con '/'), null se non trovato
	 */
	public URL getURL(String path) {
		// The working directory takes precedence over the classpath and the user's home.
		URL url = fileURL(new File(System.getProperty("user.dir"), path)); //$NON-NLS-1$
		if (url == null) {
			// The context class loader is tried first, then the loader of this class.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null)
				url = cl.getResource(path);
			if (url == null)
				url = FileSystemFinder.class.getClassLoader().getResource(path);
		}
		if (url == null)
			url = fileURL(new File(System.getProperty("user.home"), path)); //$NON-NLS-1$
		return url;
	}

	private static URL fileURL(File f) {
		try {
			// A missing file gives null, so the next location is tried; existing directories get a
			// trailing '/'.
			return f.exists() ? f.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
