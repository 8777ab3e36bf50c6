package com.pelladex.intview.network;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.exceptions.ConnectionException;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IntViewHost;

class VideoNetworkClientTest {

	@Test
	void fetchesFilesFromTheRepositoryServer(@TempDir Path repo, @TempDir Path local) throws Exception {
		Files.writeString(repo.resolve("DSPCLI.xml"), "<FILE><NAME>DSPCLI</NAME></FILE>");
		Files.createDirectories(repo.resolve("IVLIB"));
		Files.writeString(repo.resolve("IVLIB").resolve("DSPCLI.xml"), "<FILE><NAME>IVLIB</NAME></FILE>");
		Files.writeString(repo.resolve("intviewexts.xml"), "exts");
		// Both properties are set before the server is started. Port 0 asks for any free port, and
		// the real port is read back from the socket below.
		System.setProperty("intview.repository.dir", repo.toString());
		System.setProperty("intview.host.log", local.resolve("host.log").toString());
		try (ServerSocket ss = IntViewHost.startRepository(0)) {
			VideoNetworkClient vnc = new VideoNetworkClient();
			URL base = local.toUri().toURL();
			int port = ss.getLocalPort();
			// The file of the library's folder comes before the common one, saved as NAME.xml
			URL u = vnc.getVideo("DSPCLI", "IVLIB", null, "localhost", port, base);
			assertEquals(local.resolve("DSPCLI.xml").toUri().toURL(), u);
			assertEquals("<FILE><NAME>IVLIB</NAME></FILE>", Files.readString(local.resolve("DSPCLI.xml")));
			// A library with no folder of its own gets the common file, which overwrites the same
			// local DSPCLI.xml.
			vnc.getVideo("DSPCLI", "OTHER", null, "localhost", port, base);
			assertEquals("<FILE><NAME>DSPCLI</NAME></FILE>", Files.readString(local.resolve("DSPCLI.xml")));
			// As IntView asks for the extensions' configuration
			vnc.getVideo("intviewexts.xml", null, null, "localhost", port, base);
			assertEquals("exts", Files.readString(local.resolve("intviewexts.xml")));
			// A missing file raises ConnectionException and leaves no local NOFILE.xml behind.
			assertThrows(ConnectionException.class, () -> vnc.getVideo("NOFILE", null, null, "localhost", port, base));
			assertFalse(Files.exists(local.resolve("NOFILE.xml")));
		}
	}
}
