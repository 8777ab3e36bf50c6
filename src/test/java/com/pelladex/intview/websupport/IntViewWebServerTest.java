package com.pelladex.intview.websupport;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.KeyedDataQueue;
import com.pelladex.intview.control.ControlManager;
import com.pelladex.intview.manager.ExtensionManager;
import com.pelladex.intview.sql.SqlAgent;

import java.io.File;
import java.net.CookieManager;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IntViewHost;

/**
 * The web client's own start, on a free port, with the classpath the web start has: RAP's SWT
 * only, never the desktop jar (which the test classpath puts first), signed on to the stand-in's
 * host.
 */
class IntViewWebServerTest {

	@TempDir
	Path home;

	@Test
	void rapPageAtIwWithItsResourcesTheScreensKeysExportServletAndHostMessagesPushed() throws Exception {
		// the test's classpath: the launcher's loader (console launcher) or surefire's property
		List<URL> all = new ArrayList<>(), cp = new ArrayList<>();
		// The loader chain is walked first. If no URLClassLoader is found, surefire's property is
		// used, else java.class.path.
		for (ClassLoader l = getClass().getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				all.addAll(List.of(((URLClassLoader) l).getURLs()));
		if (all.isEmpty())
			for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
				all.add(new File(e).toURI().toURL());
		// Dropping the GTK desktop SWT jar leaves RAP's SWT as the only SWT on the web classpath.
		for (URL u : all)
			if (!u.getPath().contains("org.eclipse.swt.gtk.linux"))
				cp.add(u);
		// the stand-in's host, whose program shows the entry screen and waits, and the suite's database,
		// which the served intviewexts.xml opens at sign-on
		Path sd = home.resolve("ibmi"), log = home.resolve("host.log");
		Files.createDirectories(sd.resolve("localhost"));
		// One user per line, name then password. The same pair later signs on to the database, the
		// log-on dialog and the data queue.
		Files.writeString(sd.resolve("localhost/users.txt"), "MARIO SEGRETO\n");
		System.setProperty("ibmi.standin.dir", sd.toString());
		System.setProperty("intview.host.log", log.toString());
		// Messages the host program sends, in this order, once the session signs on.
		System.setProperty("intview.host.script", Files.write(home.resolve("msg.script"),
				List.of("STARTUP", "INIT DSPCLI IVLIB", "INPUTWAIT DSPCLI ENTRY")).toString());
		// as the README creates it: the extensions' settings, with a user of users.txt
		Path exts = Files.createDirectories(home.resolve("intview/repository")).resolveSibling("intviewexts.xml");
		Files.copy(Path.of("stubs/resources/standin/intview/repository/intviewexts.xml"), exts);
		Properties p = new Properties();
		try (var in = Files.newInputStream(exts)) {
			p.loadFromXML(in);
		}
		p.setProperty("sql.user", "MARIO");
		p.setProperty("sql.password", "SEGRETO");
		// The database is created before the server starts, so the first sign-on finds it.
		SqlAgent a = new ExtensionManager(p).openAgent(false);
		a.createDataBase();
		a.closeConnection();
		// the connection settings that the log-on dialog shows
		p = new Properties();
		p.setProperty("system.name", "localhost");
		p.setProperty("system.user", "MARIO");
		p.setProperty("system.password", "");
		// Logon and repository listeners take free ports (0); the dialog reads them from
		// intview.xml.
		p.setProperty("system.logon.port", "" + IntViewHost.startLogon("localhost", 0).getLocalPort());
		p.setProperty("repository.name", "localhost");
		p.setProperty("repository.port", "" + IntViewHost.startRepository(0).getLocalPort());
		p.setProperty("locale.name", "it_IT");
		try (var out = Files.newOutputStream(home.resolve("intview/intview.xml"))) {
			p.storeToXML(out, null);
		}
		// the user's settings with the stats panel on, which only the desktop client has a right area for
		p = new Properties();
		p.loadFromXML(getClass().getResourceAsStream("/resources/dft.xml"));
		p.setProperty("Default video.statspan", "true");
		try (var out = Files.newOutputStream(home.resolve("intview/intviewprops.xml"))) {
			p.storeToXML(out, null);
		}
		// Set after every file under home/intview is written and before the server starts, which
		// looks for them under user.home.
		System.setProperty("user.home", home.toString());
		int port;
		// Binding port 0 and closing the socket gives a port number for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// With the platform loader as parent, no project class comes from the test's loader. The
		// server class is loaded again through this loader, so start and stop are called by
		// reflection. The context loader is switched for the server's own lookups and restored in
		// finally.
		try (URLClassLoader web = new URLClassLoader(cp.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Thread.currentThread().setContextClassLoader(web);
			Object server = web.loadClass(IntViewWebServer.class.getName()).getMethod("start", int.class).invoke(null, port);
			try {
				HttpClient c = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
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
				r = c.send(post(base + "iw", 0, ""), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, r.statusCode());
				// Group 1 is the key list the browser sends, group 2 the keys whose browser
				// default is cancelled.
				m = Pattern.compile("\"activeKeys\":\\[([^\\]]*)\\],\"cancelKeys\":\\[([^\\]]*)").matcher(r.body());
				assertTrue(m.find(), r.body());
				// Enter, F5, F13 (Shift+F1), PageUp, PageDown, ArrowDown: the keys VideoRecord.handleEvent acts on
				for (String k : List.of("#13", "#116", "SHIFT+#112", "#33", "#34", "#40"))
					assertTrue(m.group(1).contains("\"" + k + "\""), k);
				// F5 does not reload the page; Enter still presses a focused button
				assertTrue(m.group(2).contains("\"#116\"") && !m.group(2).contains("\"#13\""), m.group(2));
				assertTrue(r.body().contains("\"rwt.client.ServerPush\",{\"active\":true}"), "server push started");
				// sign-on: the password and Connetti of the log-on dialog
				String cid = match("\"cid\":\"(\\w+)\"", r.body()), pwd = match("\"(w\\d+)\",\"rwt.widgets.Text\",\\{[^}]*PASSWORD", r.body()),
						ok = match("\"(w\\d+)\",\"rwt.widgets.ToolItem\",\\{[^}]*\"Connetti\"", r.body());
				r = c.send(post(base + "iw?cid=" + cid, 1,
						"[\"set\",\"" + pwd + "\",{\"text\":\"SEGRETO\"}],[\"notify\",\"" + ok + "\",\"Selection\",{}]"), HttpResponse.BodyHandlers.ofString());
				// the entry screen: on the web an input field shows its characters inside RAP's padding (about
				// 10 px a side); CODCLI has 6 characters at column 24, its label starts at column 2
				m = Pattern.compile("\"rwt.widgets.Text\",\\{[^}]*\"RIGHT\"[^}]*\"bounds\":\\[(\\d+),(\\d+),(\\d+)").matcher(r.body());
				assertTrue(m.find(), "CODCLI");
				// Field and label share a y, and CODCLI sits 22 columns right of its label (24
				// minus 2). A 220 px gap gives 10 px per column, so the field must be at least 6 *
				// 10 + 20 = 80 px wide.
				int cell = (Integer.parseInt(m.group(1)) - Integer.parseInt(match("\"rwt.widgets.Label\",\\{[^}]*\"bounds\":\\[(\\d+)," + m.group(2) + ",", r.body()))) / 22;
				assertTrue(Integer.parseInt(m.group(3)) >= 6 * cell + 20, m.group());
				// the browser's server-push request is held while the screen waits, and answered when a control
				// message arrives on the session's data queue
				CompletableFuture<HttpResponse<String>> push = c.sendAsync(HttpRequest.newBuilder(URI.create(base + "iw?servicehandler=org.eclipse.rap.serverpush&cid=" + cid))
						.build(), HttpResponse.BodyHandlers.ofString());
				Thread.sleep(1000);
				assertFalse(push.isDone(), "server push held while idle");
				// The session's data queue is named in the host log's LOGON line. The message is
				// its type padded to TYPE_LEN, then the text.
				new KeyedDataQueue(new AS400("localhost", "MARIO", "SEGRETO"), "/QSYS.LIB/QGPL.LIB/" + match("LOGON MARIO lavoro (\\w+)", Files.readString(log)) + ".DTAQ")
						.write("MARIO", String.format("%-" + ControlManager.TYPE_LEN + "s", "MSG_WARNING") + "Attenzione: magazzino chiuso");
				assertEquals(200, push.get(30, TimeUnit.SECONDS).statusCode());
				r = c.send(post(base + "iw?cid=" + cid, 2, ""), HttpResponse.BodyHandlers.ofString());
				assertTrue(r.body().contains("Attenzione: magazzino chiuso"), "message box sent");
				r = c.send(HttpRequest.newBuilder(URI.create(base + "export")).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), "ExportServlet mapped: with nothing in the session it answers empty");
				assertEquals("", r.body());
			} finally {
				// The server object belongs to the web loader, so it is stopped by reflection as
				// well.
				server.getClass().getMethod("stop").invoke(server);
				Thread.currentThread().setContextClassLoader(old);
			}
		}
	}

	/** A request of RAP's browser client: its counter and operations */
	static HttpRequest post(String url, int counter, String operations) {
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"head\":{\"requestCounter\":" + counter + "},\"operations\":[" + operations + "]}")).build();
	}

	static String match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		assertTrue(m.find(), regex);
		return m.group(1);
	}
}
