package com.pelladex.intview.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FileSystemFinderTest {

	@Test
	void findsBesideProgramAndOnClasspathElseNull() {
		FileSystemFinder fsf = new FileSystemFinder();
		// working directory (the project root when tests run)
		assertEquals("file", fsf.getURL("pom.xml").getProtocol());
		// Not in the working directory, so it is found on the classpath.
		assertNotNull(fsf.getURL("com/pelladex/intview/commons/messages.properties"));
		// A missing resource gives null, not an exception.
		assertNull(fsf.getURL("resources/no-such-file.png"));
	}
}
