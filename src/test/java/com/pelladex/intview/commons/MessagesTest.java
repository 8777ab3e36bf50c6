package com.pelladex.intview.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	/** Every whole key the code reads (also when the call is split over lines) must be in the bundle. */
	@Test
	void bundleHoldsEveryKeyTheCodeReads() throws Exception {
		// Only literal keys are checked; keys built at run time are not.
		Pattern p = Pattern.compile("Messages\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");
		Set<String> missing = new TreeSet<String>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
				Matcher m = p.matcher(Files.readString(f));
				while (m.find())
					if (Messages.getString(m.group(1)).startsWith("!"))
						missing.add(m.group(1));
			}
		}
		assertTrue(missing.isEmpty(), "missing keys: " + missing);
	}

	@Test
	void formatsAndMissingKey() {
		assertEquals("IntView versione 1.2", String.format(Messages.getString("text.manager.aboutdtl"), "1.2"));
		assertTrue(String.format(Messages.getString("text.sql.rowmgr"), "7").contains("7"));
		assertEquals("automatica", Messages.getString("text.video.automatic"));
		// The accented "à" checks that the bundle is read with the right encoding.
		assertEquals("Proprietà", Messages.getString("default.property"));
		assertEquals("!no.such.key!", Messages.getString("no.such.key"));
	}
}
