package com.pelladex.intview.websupport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web client's own start, on a free port, with the classpath the web start has: RAP's SWT
 * only, never the desktop jar (which the test classpath puts first).
 */
class IntViewWebServerTest {

	@TempDir
	Path home;

	@Test
	void rapPageAtIwWithItsResourcesTheScreensKeysAndExportServletBeside() throws Exception {
		// the test's classpath: the launcher's loader (console launcher) or surefire's property
		List<URL> all = new ArrayList<>(), cp = new ArrayList<>();
		for (ClassLoader l = getClass().getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				all.addAll(List.of(((URLClassLoader) l).getURLs()));
		if (all.isEmpty())
			for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
				all.add(new File(e).toURI().toURL());
		for (URL u : all)
			if (!u.getPath().contains("org.eclipse.swt.gtk.linux"))
				cp.add(u);
		// the connection settings that the log-on dialog shows
		Properties p = new Properties();
		for (String k : List.of("system.name", "system.user", "system.password", "system.logon.port", "repository.name", "repository.port"))
			p.setProperty(k, "");
		p.setProperty("locale.name", "it_IT");
		Files.createDirectories(home.resolve("intview"));
		try (var out = Files.newOutputStream(home.resolve("intview/intview.xml"))) {
			p.storeToXML(out, null);
		}
		System.setProperty("user.home", home.toString());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader web = new URLClassLoader(cp.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Thread.currentThread().setContextClassLoader(web);
			Object server = web.loadClass(IntViewWebServer.class.getName()).getMethod("start", int.class).invoke(null, port);
			try {
				HttpClient c = HttpClient.newHttpClient();
				String base = "http://localhost:" + port + "/";
				HttpResponse<String> r = c.send(HttpRequest.newBuilder(URI.create(base + "iw")).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, r.statusCode());
				assertTrue(r.body().contains("<title>Vela IntView Web client V. 3.0.0</title>"), r.body());
				Matcher m = Pattern.compile("src=\"(rwt-resources/[^\"]*client[^\"]*\\.js)\"").matcher(r.body());
				assertTrue(m.find(), r.body());
				r = c.send(HttpRequest.newBuilder(URI.create(base + m.group(1))).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), "RAP's client script is served");
				assertTrue(r.body().length() > 100000);
				// the browser's first request: the session builds the screen and tells the browser which keys to send
				r = c.send(HttpRequest.newBuilder(URI.create(base + "iw")).header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString("{\"head\":{\"requestCounter\":0},\"operations\":[]}")).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, r.statusCode());
				m = Pattern.compile("\"activeKeys\":\\[([^\\]]*)\\],\"cancelKeys\":\\[([^\\]]*)").matcher(r.body());
				assertTrue(m.find(), r.body());
				// Enter, F5, F13 (Shift+F1), PageUp, PageDown, ArrowDown: the keys VideoRecord.handleEvent acts on
				for (String k : List.of("#13", "#116", "SHIFT+#112", "#33", "#34", "#40"))
					assertTrue(m.group(1).contains("\"" + k + "\""), k);
				// F5 does not reload the page; Enter still presses a focused button
				assertTrue(m.group(2).contains("\"#116\"") && !m.group(2).contains("\"#13\""), m.group(2));
				r = c.send(HttpRequest.newBuilder(URI.create(base + "export")).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), "ExportServlet mapped: with nothing in the session it answers empty");
				assertEquals("", r.body());
			} finally {
				server.getClass().getMethod("stop").invoke(server);
				Thread.currentThread().setContextClassLoader(old);
			}
		}
	}
}
