package com.pelladex.docs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.print.network.PrintNetMajordomo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.Test;

/**
 * VelaDocs avviato come dal suo main, con ~/intview/intviewexts.xml in una home temporanea e intviewdb su
 * MariaDB; il server di stampa memorizza documenti con memoDoc e VelaDocs li elenca, cerca e apre.
 * La finestra principale e' chiusa con dispose e l'uscita finale di VelaDocs e' intercettata.
 */
class VelaDocsTest {

	static Display display;

	/**
	 * Runs s on the display thread and hands back its result; every widget access from the test
	 * goes through here.
	 */
	@SuppressWarnings("unchecked")
	static <T> T ui(Supplier<T> s) {
		Object[] r = new Object[1];
		display.syncExec(() -> r[0] = s.get());
		return (T) r[0];
	}

	/**
	 * Polls c on the display thread every 100 ms and fails after 200 tries, about 20 s.
	 */
	static void waitFor(Supplier<Boolean> c) throws Exception {
		for (int i = 0; !ui(c); i++) {
			assertTrue(i < 200, "timeout");
			Thread.sleep(100);
		}
	}

	/**
	 * Returns the first shell that is undisposed and visible and whose title starts with prefix,
	 * or null.
	 */
	static Shell shell(String prefix) {
		for (Shell s : display.getShells())
			if (!s.isDisposed() && s.isVisible() && s.getText().startsWith(prefix)) return s;
		return null;
	}

	/**
	 * Searches depth-first in child order. ToolItems are not Controls, so they are collected from
	 * each ToolBar only when ToolItem is asked for.
	 */
	static <W extends Widget> List<W> find(Composite c, Class<W> cl) {
		List<W> l = new ArrayList<W>();
		for (Control w : c.getChildren()) {
			if (cl.isInstance(w)) l.add(cl.cast(w));
			if (w instanceof ToolBar && cl == ToolItem.class) for (ToolItem t : ((ToolBar) w).getItems()) l.add(cl.cast(t));
			if (w instanceof Composite) l.addAll(find((Composite) w, cl));
		}
		return l;
	}

	/**
	 * asyncExec keeps the test thread free while the handler runs, for example when it opens a
	 * modal dialog.
	 */
	static void click(Widget w) {
		display.asyncExec(() -> w.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void connectsThenListsSearchesAndOpensDocuments() throws Exception {
		Path home = Files.createTempDirectory("vdhome");
		Files.createDirectories(home.resolve("intview"));
		Properties p = new Properties();
		p.setProperty("sql.type", "mysql");
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		// The file gets a wrong password, so the first OK must fail and leave the dialog open.
		p.setProperty("sql.password", "sbagliata");
		File props = home.resolve("intview/intviewexts.xml").toFile();
		p.storeToXML(new FileOutputStream(props), null);
		MySqlAgent agent = new MySqlAgent();
		// The agent that recreates intviewdb connects with the empty password.
		p.setProperty("sql.password", "");
		agent.loadProperties(p);
		agent.openConnection(false);
		agent.executeUpdate("drop database if exists intviewdb");
		agent.createDataBase();
		agent.closeConnection();
		String oldHome = System.getProperty("user.home");
		// VelaDocs reads ~/intview/intviewexts.xml, so user.home points at the temporary home
		// until the finally block.
		System.setProperty("user.home", home.toString());
		// A display left on this thread is disposed, so VelaDocs can create its own on its thread.
		if (Display.getCurrent() != null) Display.getCurrent().dispose();
		boolean[] exited = { false };
		// Every exit from VelaDocs becomes a SecurityException, which its thread turns into
		// exited; all other permissions pass.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			Thread vela = new Thread(() -> { try { new VelaDocs(); } catch (SecurityException e) { exited[0] = true; } });
			// Daemon, so a VelaDocs that never exits does not keep the JVM alive.
			vela.setDaemon(true);
			vela.start();
			while ((display = Display.findDisplay(vela)) == null) Thread.sleep(50);
			for (int i = 0; ; i++) { // findDisplay vede il display prima che finisca di inizializzarsi
				try { display.syncExec(() -> { }); break; } catch (NullPointerException e) { assertTrue(i < 100); Thread.sleep(50); }
			}

			waitFor(() -> shell("Connessione") != null);
			Shell dlg = ui(() -> shell("Connessione"));
			Text pwd = ui(() -> find(dlg, Text.class).get(2));
			assertEquals("sbagliata", ui(pwd::getText));
			Button ok = ui(() -> find(dlg, Button.class).get(0));
			click(ok);
			waitFor(() -> shell("Errore") != null);
			// The error is dismissed, and the connection dialog must still be open.
			assertFalse(ui(() -> { shell("Errore").dispose(); return dlg.isDisposed(); }));
			ui(() -> { pwd.setText(""); return null; });
			click(ok);
			waitFor(() -> shell("Vela Documents Manager") != null);
			assertTrue(ui(dlg::isDisposed));
			// After the connection succeeds, the file holds the password that worked.
			assertEquals("", loadProps(props).getProperty("sql.password"));

			// il server di stampa memorizza due documenti, il primo due volte (sostituisce il precedente)
			PrintNetMajordomo pnm = new PrintNetMajordomo(null, (Socket) null, false);
			List<Object> events = new ArrayList<Object>();
			pnm.addPrintEventListener(e -> events.add(e.getSource()));
			Method memo = PrintNetMajordomo.class.getDeclaredMethod("memoDoc", File.class, String.class, boolean.class, String.class,
					String[].class, String[].class, String.class, String.class);
			memo.setAccessible(true);
			// FATT1 is stored twice but must be listed once.
			for (String[] d : new String[][] { { "FATT1.pdf", "C001" }, { "FATT1.pdf", "C001" }, { "FATT2.pdf", "C002" } }) {
				Path f = Files.createTempFile("spool", ".pdf");
				Files.writeString(f, "%PDF " + d[0]);
				memo.invoke(pnm, f.toFile(), d[0], true, "Fattura", new String[] { "CODCLI", null }, new String[] { d[1], null }, "MARIO", "PRT01");
			}
			assertEquals(List.of(), events);

			Shell main = ui(() -> shell("Vela Documents Manager"));
			Table table = ui(() -> find(main, Table.class).get(0));
			Button search = ui(() -> find(main, Button.class).stream().filter(b -> b.getText().equals("Cerca")).findFirst().get());
			assertEquals(List.of("FATT1.pdf", "FATT2.pdf"), ui(() -> {
				search.notifyListeners(SWT.Selection, new Event());
				List<String> l = new ArrayList<String>();
				for (int i = 0; i < table.getItemCount(); i++) l.add(table.getItem(i).getText(0));
				return l;
			}));
			Document d = ui(() -> {
				find(main, Combo.class).get(0).setText("CODCLI");
				// Lowercase "c002" must find the document stored with "C002".
				find(main, Text.class).get(2).setText("c002");
				search.notifyListeners(SWT.Selection, new Event());
				assertEquals(1, table.getItemCount());
				table.setSelection(0);
				return (Document) table.getItem(0).getData();
			});
			assertEquals("FATT2.pdf", d.getDocName());
			File opened = new File(System.getProperty("java.io.tmpdir"), "intviewdocs/" + d.getId() + "/FATT2.pdf");
			// The file is deleted first, so the wait passes only on a fresh copy written by the
			// open action.
			opened.delete();
			click(ui(() -> find(main, ToolItem.class).stream().filter(t -> "open".equals(t.getData())).findFirst().get()));
			waitFor(() -> opened.length() > 0);
			assertEquals("%PDF FATT2.pdf", Files.readString(opened.toPath()));
			// Closing the main window makes VelaDocs exit, and that exit sets exited.
			ui(() -> { if (shell("Errore") != null) shell("Errore").dispose(); main.dispose(); return null; });
			vela.join(20000);
			assertTrue(exited[0]);
		} finally {
			// Restored even when an assertion fails.
			System.setSecurityManager(null);
			System.setProperty("user.home", oldHome);
		}
	}

	static Properties loadProps(File f) throws Exception {
		Properties p = new Properties();
		p.loadFromXML(new FileInputStream(f));
		return p;
	}
}
