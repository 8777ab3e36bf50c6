package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.startup.IntViewClnStr;
import com.pelladex.intview.manager.startup.IntViewMultiStr;
import com.pelladex.intview.sql.DB2400SqlAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.IntViewHost;

/**
 * IntView desktop, as IntViewClnStr starts it, against the stand-in's log-on and repository servers and the
 * script-driven host program (display file DSPCLI of the stand-in's repository). One client for the whole
 * class, driven through its Display: the jobs follow one another as a user's session does.
 */
@TestMethodOrder(OrderAnnotation.class)
class IntViewClientTest {

	/**
	 * One directory shared by every ordered test, since they drive one client session.
	 */
	@TempDir
	static Path dir;
	static Path home, sd, log;
	static Display d;

	@BeforeAll
	static void start() throws Exception {
		home = dir.resolve("home");
		sd = dir.resolve("ibmi");
		log = dir.resolve("host.log");
		Files.createDirectories(sd.resolve("localhost"));
		// One user per line: name, password, and *EXPIRED where the password must be changed at
		// log-on.
		Files.writeString(sd.resolve("localhost/users.txt"), "MARIO SEGRETO\nLUIGI VECCHIA *EXPIRED\n");
		System.setProperty("ibmi.standin.dir", sd.toString());
		System.setProperty("user.home", home.toString());
		System.setProperty("intview.host.log", log.toString());
		// Host operations run in order, one per line. The three READCs return the two records with
		// an option typed, then none left.
		System.setProperty("intview.host.script", script("client", "STARTUP", "INIT DSPCLI IVLIB", "MSG INFO Benvenuto nel programma clienti",
				"INPUTWAIT DSPCLI ENTRY *IN30=1 CODCLI=1024 RAGSOC='Rossi Mario S.p.A.' FIDO=15000.5",
				"INPUTWAIT DSPCLI ENTRY *IN05=0 *IN30=0 *IN40=1", "OUTPUT DSPCLI CTLCLI *IN40=0 *IN31=0 *IN32=1",
				sfl(1, 1012) + " *IN41=1", sfl(2, 1024) + " *IN41=0", sfl(3, 1036), sfl(4, 1048), sfl(5, 1060), sfl(6, 1072), sfl(7, 1084),
				"INPUTWAIT DSPCLI CTLCLI *IN31=1 *IN32=0", "READC DSPCLI SFLCLI", "READC DSPCLI SFLCLI", "READC DSPCLI SFLCLI",
				"INPUTWAIT DSPCLI CTLCLI"));
		// The suite's database, which the extensions of the served intviewexts.xml open at log-on
		Properties p = new Properties();
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "MARIO");
		p.setProperty("sql.password", "SEGRETO");
		DB2400SqlAgent a = new DB2400SqlAgent();
		a.loadProperties(p);
		a.createDataBase();
		a.closeConnection();
		Properties c = new Properties();
		c.setProperty("system.name", "localhost");
		c.setProperty("system.user", "");
		c.setProperty("system.password", "");
		c.setProperty("system.save.password", "false");
		// Port 0 lets the system choose free ports. They reach the client through intview.xml in
		// the new user.home.
		c.setProperty("system.logon.port", "" + IntViewHost.startLogon("localhost", 0).getLocalPort());
		c.setProperty("repository.name", "localhost");
		c.setProperty("repository.port", "" + IntViewHost.startRepository(0).getLocalPort());
		c.setProperty("locale.name", "it_IT");
		Files.createDirectories(home.resolve("intview"));
		try (var out = Files.newOutputStream(home.resolve("intview/intview.xml"))) {
			c.storeToXML(out, null);
		}
		// The client creates its Display on its own thread; this waits up to 30 s for it.
		Thread ui = new Thread(() -> IntViewClnStr.main(new String[0]), "intview");
		ui.start();
		for (int i = 0; i < 300 && (d = Display.findDisplay(ui)) == null; i++)
			Thread.sleep(100);
		assertNotNull(d);
	}

	static String sfl(int rrn, int cod) {
		// sfl(2, 1024) gives "OUTPUT DSPCLI SFLCLI *RRN=2 SCOD=1024 SDES='Cliente 1024'
		// SFIDO=200.5".
		return "OUTPUT DSPCLI SFLCLI *RRN=" + rrn + " SCOD=" + cod + " SDES='Cliente " + cod + "' SFIDO=" + rrn + "00.5";
	}

	static String script(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name + ".script"), List.of(lines)).toString();
	}

	/** Runs on the client's UI thread and waits for the result. */
	static <T> T ui(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		d.asyncExec(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Checks up to 300 times, about 100 ms apart, each time on the UI thread.
	 */
	static void await(String what, Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (ui(c))
				return;
			Thread.sleep(100);
		}
		fail("Non avvenuto: " + what);
	}

	static Shell shell(String title) {
		for (Shell s : d.getShells())
			if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()))
				return s;
		return null;
	}

	/**
	 * The main window is the only shell with a menu bar.
	 */
	static Shell main() {
		for (Shell s : d.getShells())
			if (s.getMenuBar() != null)
				return s;
		return null;
	}

	/**
	 * Recursive search that keeps only visible, undisposed controls.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> all(Composite c, Class<T> type, Predicate<T> p) {
		List<T> r = new ArrayList<>();
		for (Control x : c.getChildren()) {
			if (type.isInstance(x) && !x.isDisposed() && x.isVisible() && p.test((T) x))
				r.add((T) x);
			if (x instanceof Composite)
				r.addAll(all((Composite) x, type, p));
		}
		return r;
	}

	static Text text(String value) {
		List<Text> l = all(main(), Text.class, t -> t.getText().trim().equals(value));
		return l.isEmpty() ? null : l.get(0);
	}

	static Label label(String value) {
		List<Label> l = all(main(), Label.class, t -> t.getText().trim().equals(value));
		return l.isEmpty() ? null : l.get(0);
	}

	static void key(Control c, int keyCode) {
		Event e = new Event();
		e.keyCode = keyCode;
		c.notifyListeners(SWT.KeyDown, e);
	}

	/** A button that shows an image only: the image must be seen (wider than a pixel, opaque) */
	static void seen(ToolItem it) {
		ImageData id = it.getImage().getImageData();
		assertTrue(id.width > 1 && id.getAlpha(id.width / 2, id.height / 2) == 255, it.getToolTipText());
	}

	static String hostLog() throws Exception {
		return Files.exists(log) ? Files.readString(log) : "";
	}

	/** Sets user and password in the log-on dialog and presses Enter in the password field. */
	static void logon(String user, String pwd) throws Exception {
		// Field 1 is the user and field 2 the password.
		List<Text> t = ui(() -> all(shell(Messages.getString("text.manager.connection")), Text.class, x -> true));
		ui(() -> {
			t.get(1).setText(user);
			t.get(2).setText(pwd);
			return null;
		});
		// Enter is sent without waiting, because the log-on may open a dialog that would block
		// ui().
		d.asyncExec(() -> {
			Event e = new Event();
			e.keyCode = 13;
			t.get(2).notifyListeners(SWT.KeyUp, e);
		});
	}

	@Test
	@Order(1)
	void logOnRefusesAWrongPasswordAndChangesAnExpiredOne() throws Exception {
		String conn = Messages.getString("text.manager.connection");
		await("finestra di connessione", () -> shell(conn) != null);
		// OK and Annulla show an image only: it must be seen
		ui(() -> {
			for (ToolItem it : all(shell(conn), ToolBar.class, x -> true).get(0).getItems())
				seen(it);
			return null;
		});
		logon("MARIO", "SBAGLIATA");
		await("errore di log-on", () -> shell(Messages.getString("default.error")) != null);
		ui(() -> {
			Shell err = shell(Messages.getString("default.error"));
			assertTrue(all(err, Label.class, l -> l.getText().contains("MARIO")).size() > 0);
			all(err, Button.class, b -> b.getText().equals(Messages.getString("default.ok"))).get(0).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		assertNotNull(ui(() -> shell(conn)), "rifiutata, la connessione resta da fare");
		logon("LUIGI", "VECCHIA");
		String chg = Messages.getString("text.dialogs.chgpwd");
		await("cambio password", () -> shell(chg) != null);
		ui(() -> {
			List<Text> t = all(shell(chg), Text.class, x -> true);
			assertEquals("VECCHIA", t.get(0).getText());
			t.get(1).setText("NUOVA");
			t.get(2).setText("NUOVA");
			all(shell(chg), Button.class, b -> b.getText().equals(Messages.getString("default.ok"))).get(0).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		await("password cambiata", () -> shell(chg) == null);
		// The new password is written back to the users file.
		assertTrue(Files.readString(sd.resolve("localhost/users.txt")).contains("LUIGI NUOVA"));
		assertEquals("NUOVA", ui(() -> all(shell(conn), Text.class, x -> true).get(2).getText()));
		logon("LUIGI", "NUOVA");
		await("collegamento", () -> shell(conn) == null && main() != null && main().isVisible());
		assertTrue(hostLog().matches("(?s).*LOGON LUIGI lavoro QPADEV\\d{4}.*"), hostLog());
	}

	@Test
	@Order(2)
	void aControlMessageShows() throws Exception {
		// The host puts it on the session's data queue as soon as the session starts; it shows over the first screen.
		// The UI thread then runs the native message box: it is read from the test thread and closed with real input.
		Field f = Display.class.getDeclaredField("modalDialog");
		f.setAccessible(true);
		for (int i = 0; i < 300 && !(f.get(d) instanceof MessageBox); i++)
			Thread.sleep(100);
		MessageBox mb = (MessageBox) f.get(d);
		assertNotNull(mb, "messaggio di controllo non mostrato");
		assertEquals("Benvenuto nel programma clienti", mb.getMessage());
		assertEquals(SWT.ICON_INFORMATION, mb.getStyle() & SWT.ICON_INFORMATION);
		Thread.sleep(1000);
		Event e = new Event();
		e.type = SWT.KeyDown;
		e.keyCode = SWT.CR;
		d.post(e);
		e.type = SWT.KeyUp;
		d.post(e);
		// The GTK modal-dialog data goes back to null once the box is closed.
		await("messaggio chiuso", () -> d.getData("org.eclipse.swt.internal.gtk.getModalDialog") == null);
	}

	@Test
	@Order(3)
	void entryScreenShowsTheHostsValues() throws Exception {
		await("videata ENTRY", () -> text("Rossi Mario S.p.A.") != null);
		ui(() -> {
			assertNotNull(text("1024"), "CODCLI con codice di editazione Z");
			Label fido = label("15.000,50");
			assertNotNull(fido, "FIDO con codice di editazione 2");
			// Indicator 30 turns FIDO red (220).
			assertEquals(220, fido.getForeground().getRed(), "FIDO in rosso con l'indicatore 30");
			assertNotNull(label("Anagrafica clienti"));
			assertFalse(all(main(), Text.class, t -> t.getText().matches("QPADEV\\d{4}")).isEmpty(), "nome del lavoro");
			// the buttons beside the session name show an image only: each must be seen
			for (ToolBar tb : all(main(), ToolBar.class, x -> x.getItemCount() > 0 && x.getItem(0).getControl() != null))
				for (ToolItem it : tb.getItems())
					if ((it.getStyle() & SWT.PUSH) != 0)
						seen(it);
			return null;
		});
	}

	@Test
	@Order(4)
	void typedInputAndAFunctionKeyReachTheHost() throws Exception {
		ui(() -> {
			Text rag = text("Rossi Mario S.p.A.");
			rag.setText("Verdi Anna");
			key(rag, SWT.F5);
			return null;
		});
		await("F5 al sistema", () -> hostLog().contains("INPUTWAIT DSPCLI/ENTRY"));
		// Input goes to the host upper-cased, and FIDO is sent with two decimals.
		assertTrue(hostLog().contains("INPUTWAIT DSPCLI/ENTRY indicatori 05 30 CODCLI=1024 RAGSOC='VERDI ANNA' PROV='' FIDO=15000.50"), hostLog());
		// The host answers with the code in error (indicator 40): its message shows, and a new code goes back with Enter
		await("errore sul codice", () -> label("Codice cliente inesistente") != null);
		ui(() -> {
			assertEquals(0, label("15.000,50").getForeground().getRed(), "indicatore 30 spento");
			Text cod = text("1024");
			cod.setText("1036");
			key(cod, SWT.CR);
			return null;
		});
		await("Invio al sistema", () -> hostLog().contains("CODCLI=1036"));
		assertTrue(hostLog().contains("INPUTWAIT DSPCLI/ENTRY indicatori 40 CODCLI=1036 RAGSOC='VERDI ANNA'"), hostLog());
	}

	/**
	 * Editable fields sorted top to bottom as they appear on screen.
	 */
	static List<Text> options() {
		List<Text> l = all(main(), Text.class, Text::getEditable);
		l.sort(Comparator.comparingInt(t -> t.toDisplay(0, 0).y));
		return l;
	}

	@Test
	@Order(5)
	void theSubfilePages() throws Exception {
		await("subfile", () -> label("1012") != null);
		ui(() -> {
			assertNotNull(label("Cliente bloccato"), "ERRMSG del record 1 (indicatore 41)");
			assertNotNull(label("Cliente 1060"));
			// Pages hold 5 records: 7 records give a second page with 1072 and 1084.
			assertNull(label("1072"), "pagine da 5 record");
			List<Text> opt = options();
			assertEquals(5, opt.size());
			opt.get(1).setText("1");
			key(opt.get(1), SWT.PAGE_DOWN);
			return null;
		});
		await("pagina seguente", () -> label("1072") != null);
		ui(() -> {
			assertNull(label("1012"));
			assertNotNull(label("1084"));
			List<Text> opt = options();
			assertEquals(2, opt.size());
			opt.get(1).setText("1");
			key(opt.get(1), SWT.PAGE_UP);
			return null;
		});
		await("pagina precedente", () -> label("1012") != null);
		ui(() -> {
			// An option typed on page 1 is still there after paging away and back.
			assertEquals("1", options().get(1).getText(), "l'opzione digitata resta");
			key(options().get(0), SWT.CR);

			return null;
		});
		await("READC", () -> hostLog().contains("READC DSPCLI/SFLCLI nessun record"));
		String h = hostLog();
		assertTrue(h.contains("INPUTWAIT DSPCLI/CTLCLI indicatori 31"), h);
		// READC returns changed records in record-number order. Row 2 of page 1 is rrn 2 (1024),
		// and row 2 of page 2 is rrn 7 (1084).
		assertTrue(h.matches("(?s).*READC DSPCLI/SFLCLI indicatori [0-9 ]*SSEL='1' SCOD=1024 .*"
				+ "READC DSPCLI/SFLCLI indicatori [0-9 ]*SSEL='1' SCOD=1084 .*READC DSPCLI/SFLCLI nessun record.*"), h);
	}

	@Test
	@Order(6)
	void shutdownClosesTheClient() throws Exception {
		// A second session, as the first starts it through the launcher, signing on by itself; then SHUTDOWN
		assertTrue(Files.readString(Paths.get("intview.exe")).contains(IntViewMultiStr.class.getName()));
		System.setProperty("intview.host.script", script("shutdown", "STARTUP", "INIT DSPCLI", "OUTPUT DSPCLI ENTRY CODCLI=7", "SHUTDOWN"));
		ProcessBuilder pb = new ProcessBuilder(Paths.get("intview.exe").toAbsolutePath().toString(), "2", "MARIO");
		// The encoded password is passed in the environment so it is not among the process
		// arguments.
		pb.environment().put("INTVIEW_PASSWORD", TextEncoder.encode("SEGRETO")); // not among the arguments
		String cp = System.getProperty("java.class.path");
		// java.class.path lacks the console launcher's jars, so their URLs are added.
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader u) // JUnit's console launcher
			for (URL x : u.getURLs())
				cp += File.pathSeparator + Paths.get(x.toURI());
		pb.environment().put("INTVIEW_CLASSPATH", cp);
		pb.environment().put("INTVIEW_JAVA_OPTS", "-Duser.home=" + home + " -Dibmi.standin.dir=" + sd);
		Process p = pb.redirectErrorStream(true).redirectOutput(dir.resolve("session2.out").toFile()).start();
		// SHUTDOWN must end the process within 90 s with exit code 0.
		assertTrue(p.waitFor(90, TimeUnit.SECONDS), "il client non si chiude");
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("session2.out")));
		// The back-reference requires the same job name in LOGON and FINE.
		assertTrue(hostLog().matches("(?s).*LOGON MARIO lavoro (QPADEV\\d{4}).*FINE lavoro \\1.*"), hostLog());
		assertTrue(Files.exists(home.resolve("intview/intviewvideo.xml")), "chiusura normale: stato del video salvato");
	}
}
