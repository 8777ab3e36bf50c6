package com.pelladex.intview.manager;

import static com.pelladex.intview.video.customactions.CustomActionsTest.click;
import static com.pelladex.intview.video.customactions.CustomActionsTest.find;
import static org.junit.jupiter.api.Assertions.*;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.startup.IntViewClnStr;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.customactions.CustomActionsTest;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/**
 * Gli strumenti di IntView dal suo avvio (IntViewClnStr, IntView, IntViewVideo) contro il sostituto
 * dell'host (le azioni SQL sul suo DB2) e le estensioni su MariaDB: una sessione per la classe, i
 * lavori nell'ordine dei video mandati dall'host. Gli avvisi nativi si chiudono con Esc.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntViewToolsTest {
	/**
	 * Shared by every test: the order annotations make each test start from the screen the
	 * previous one left, so running one alone or reordering them changes what is on the video.
	 */
	static Display d;
	static Shell main;
	static Text cod, rag;

	/**
	 * kv holds key/value pairs, so an odd length fails on the last key; with f null the properties
	 * are only returned, not written.
	 */
	static Properties props(Path f, String... kv) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		if (f != null)
			try (OutputStream o = Files.newOutputStream(f)) {
				p.storeToXML(o, null);
			}
		return p;
	}

	@BeforeAll
	static void start() throws Exception {
		Path dir = Files.createTempDirectory("ivtools"), img = Files.createDirectories(dir.resolve("img")), repo = Files.createDirectories(dir.resolve("repo"));
		System.setProperty("user.home", dir.toString());
		System.setProperty("ibmi.standin.dir", dir.toString());
		// The library directories must exist before the DB2 agent can create the table in IVLIB.
		for (String l : new String[] { "IVLIB", "INTVIEWDB" })
			Files.createDirectories(dir.resolve("localhost/QSYS.LIB/" + l + ".LIB"));
		// This line must match the user and password given to the DB2 agent and saved in
		// intview.xml.
		Files.writeString(dir.resolve("localhost/users.txt"), "MARIO SEGRETO\n");
		// le righe dell'azione SQL nel DB2 del sistema, le azioni e l'aiuto su MariaDB
		SqlAgent db2 = new DB2400SqlAgent();
		db2.loadProperties(props(null, "sql.server", "localhost", "sql.user", "MARIO", "sql.password", "SEGRETO"));
		db2.openConnection(false);
		db2.executeUpdate("create table IVLIB.ART (CODE varchar(10), DESCR varchar(30), QTY integer)");
		db2.executeUpdate("insert into IVLIB.ART values ('1024', 'Vite', 5), ('1024', 'Dado', 20), ('2048', 'Bullone', 30)");
		db2.closeConnection();
		SqlAgent db = CustomActionsTest.agent();
		for (String t : new String[] { "ivnfieldactions", "ivnuseractions", "ivnactions", "ivfieldhelp" })
			db.executeUpdate("delete from " + t);
		db.executeUpdate("insert into ivfieldhelp values ('DSPCLI', 'ENTRY', 'CODCLI', 'Codice del cliente', '')");
		// The SQL action's definition is bound as a parameter. With the rows above, CODE 1024 and
		// a minimum of 10 leave only Dado (QTY 20), as rightClickRunsFieldActions expects.
		db.executeUpdate("insert into ivnactions values (1, 'ASql', 'Articoli', '', '', ?, 1), (2, 'AImg', 'Foto', '', '', '$ENV_IMAGES_PATH$;$FIELD$;png;0;0', 2), "
				+ "(3, 'ADate', 'Data', '', '', 'ddMMyyyy;/', 3)", List.of("select DESCR from $LIBFILE$.ART where CODE = '$FIELD$' and QTY >= ?;N%Quantita' minima%0%5%0"));
		// Actions 1 and 2 go to CODCLI and 3 to RAGSOC: the field menus checked later list exactly
		// these.
		db.executeUpdate("insert into ivnfieldactions values ('DSPCLI', 'ENTRY', 'CODCLI', 1), ('DSPCLI', 'ENTRY', 'CODCLI', 2), ('DSPCLI', 'ENTRY', 'RAGSOC', 3)");
		db.closeConnection();
		// The image is named after the field value 1024, so the Foto action on CODCLI finds it
		// under env.images.path.
		Files.copy(Path.of("src/main/resources/resources/ok.png"), img.resolve("1024.png"));
		// le impostazioni delle estensioni e il video dal repository, il programma dell'host da uno script
		Files.copy(Path.of("stubs/resources/standin/intview/repository/DSPCLI.xml"), repo.resolve("DSPCLI.xml"));
		props(repo.resolve("intviewexts.xml"), "sql.type", "mysql", "sql.server", "127.0.0.1:3306", "sql.user", "root", "sql.password", "",
				"extension.documents", "true", "env.images.path", img.toString());
		StringBuilder sc = new StringBuilder("STARTUP\nINIT DSPCLI IVLIB\n");
		// Only the SPCCHART lines are kept, which open the chart window checked by hostChartShown.
		for (String l : Files.readAllLines(Path.of("stubs/resources/standin/intview/chart.script")))
			if (l.startsWith("SPCCHART"))
				sc.append(l).append('\n');
		// The subfile rows come after the first INPUTWAIT, so they appear only once the entry
		// screen is answered by F5 in the last test. CODCLI and RAGSOC values are the texts used
		// to find cod and rag.
		sc.append("INPUTWAIT DSPCLI ENTRY CODCLI=1024 RAGSOC='Rossi Mario'\nOUTPUT DSPCLI CTLCLI *IN32=1\nOUTPUT DSPCLI SFLCLI *RRN=1 SCOD=1012 SDES='Rossi Mario'\n"
				+ "OUTPUT DSPCLI SFLCLI *RRN=2 SCOD=1024 SDES='Bianchi Luigi'\nINPUTWAIT DSPCLI CTLCLI *IN31=1 *IN32=0\n");
		Files.writeString(dir.resolve("t.script"), sc);
		System.setProperty("intview.repository.dir", repo.toString());
		System.setProperty("intview.host.script", dir.resolve("t.script").toString());
		System.setProperty("intview.host.log", dir.resolve("host.log").toString());
		// Port 0 lets the OS pick free ports. The real ports are written into the settings before
		// the client starts.
		props(Files.createDirectories(dir.resolve("intview")).resolve("intview.xml"), "system.name", "localhost", "system.user", "MARIO",
				"system.password", TextEncoder.encode("SEGRETO"), "system.save.password", "false",
				"system.logon.port", "" + standin.IntViewHost.startLogon("localhost", 0).getLocalPort(), "repository.name", "localhost",
				"repository.port", "" + standin.IntViewHost.startRepository(0).getLocalPort(), "locale.name", "it_IT");
		// The client's main runs on its own thread and owns the Display. The test thread finds it
		// by that thread, waiting up to 30 s (300 × 100 ms).
		Thread t = new Thread(() -> IntViewClnStr.main(new String[0]));
		t.start();
		for (int i = 0; i < 300 && (d = Display.findDisplay(t)) == null; i++)
			Thread.sleep(100);
		// utente e password salvati: il collegamento dalla finestra di connessione
		Shell c = shell(Messages.getString("text.manager.connection"));
		// asyncExec leaves the test thread free to poll for the field while the connection runs.
		d.asyncExec(() -> find(c, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event()));
		for (int i = 0; i < 300 && (cod = (Text) widget("1024")) == null; i++)
			Thread.sleep(100);
		rag = (Text) widget("Rossi Mario");
		// The video's shell is taken from the field, since its title is not fixed here.
		main = d.syncCall(cod::getShell);
	}

	/** Campo in video (Text o Label) con il testo indicato */
	static Control widget(String text) {
		return d.syncCall(() -> {
			for (Shell s : d.getShells())
				for (Control c : find(s, Control.class))
					if (text.equals(c instanceof Text ? ((Text) c).getText().trim() : c instanceof Label ? ((Label) c).getText().trim() : null))
						return c;
			return null;
		});
	}

	/**
	 * Polls every 100 ms for up to 20 s for a visible shell with exactly this title. fail throws,
	 * so null is never returned.
	 */
	static Shell shell(String title) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Shell s = d.syncCall(() -> {
				for (Shell x : d.getShells())
					if (x.isVisible() && title.equals(x.getText()))
						return x;
				return null;
			});
			if (s != null)
				return s;
		}
		return fail(title);
	}

	/** Bottone delle barre del video (testo o suggerimento), premuto nel thread del video */
	static void press(String name) {
		for (ToolBar b : find(main, ToolBar.class))
			for (ToolItem i : b.getItems())
				if (name.equals(i.getText()) || name.equals(i.getToolTipText()))
					i.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * async so the test thread stays free while the tool opens a modal window.
	 */
	static void tool(String name) {
		d.asyncExec(() -> press(name));
	}

	/** Fuoco sul campo, con il video attivo */
	static void focus(Text t) throws Exception {
		// Retried up to 50 times, 5 s in all. It returns without failing if focus never arrives.
		for (int i = 0; i < 50 && !d.syncCall(t::isFocusControl); i++, Thread.sleep(100))
			d.syncExec(() -> {
				main.forceActive();
				t.setFocus();
			});
	}

	/** Tasto destro sul campo: le voci del menu, e la scelta di quella indicata */
	static List<String> rightClick(Control c, String choose) {
		// The menu is hidden at once so it does not hold the UI thread. The chosen item fires
		// through asyncExec, so its dialog opens after syncCall returns. A null choose only lists
		// the items.
		return d.syncCall(() -> {
			Event e = new Event();
			e.button = 3;
			c.notifyListeners(SWT.MouseDown, e);
			c.getMenu().setVisible(false);
			List<String> l = new ArrayList<>();
			for (MenuItem mi : c.getMenu().getItems()) {
				l.add(mi.getText());
				if (mi.getText().equals(choose))
					d.asyncExec(() -> mi.notifyListeners(SWT.Selection, new Event()));
			}
			return l;
		});
	}

	/** Esegue r nel thread del video e chiude con Esc l'avviso nativo che lascia aperto */
	static void dismissing(Runnable r) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		d.asyncExec(() -> {
			r.run();
			done.set(true);
		});
		// At most 60 × 300 ms = 18 s; it returns without failing if r has not finished.
		for (int i = 0; i < 60 && !done.get(); i++) {
			// posted from this thread: a syncExec would wait for the UI thread, held in the native dialog
			Thread.sleep(300);
			Event e = new Event();
			e.type = SWT.KeyDown;
			// Both keyCode and character are set so either kind of key handler sees Esc.
			e.keyCode = e.character = SWT.ESC;
			d.post(e);
			e.type = SWT.KeyUp;
			d.post(e);
		}
	}

	/** Foglio dell'ultimo file Excel scritto da since */
	static Sheet xls(long since) throws Exception {
		File x = null;
		// The newest intviewTmp*.xls in java.io.tmpdir at or after since. It is deleted after
		// reading so a later call cannot pick it again.
		for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((f, n) -> n.startsWith("intviewTmp") && n.endsWith(".xls")))
			if (f.lastModified() >= since && (x == null || f.lastModified() > x.lastModified()))
				x = f;
		try (Workbook wb = WorkbookFactory.create(x)) {
			return wb.getSheetAt(0);
		} finally {
			x.delete();
		}
	}

	@Test
	@Order(1)
	void hostChartShown() throws Exception {
		Shell c = shell("Fatturato per trimestre");
		assertNotNull(d.syncCall(() -> ((Label) c.getChildren()[0]).getImage()));
		d.syncExec(c::dispose);
	}

	@Test
	@Order(2)
	void extensionTabActivates() throws Exception {
		List<String> tools = d.syncCall(() -> {
			CTabFolder f = find(main, CTabFolder.class).get(0);
			// setSelection sends no Selection event, so it is notified by hand to activate the
			// tab.
			f.setSelection(1);
			f.notifyListeners(SWT.Selection, new Event());
			List<String> l = new ArrayList<>(List.of(f.getItem(1).getText()));
			for (ToolBar b : find(main, ToolBar.class))
				for (ToolItem i : b.getItems())
					l.add(i.getText());
			return l;
		});
		assertEquals(Messages.getString("text.docs.title"), tools.get(0));
		assertTrue(tools.contains(Messages.getString("text.docs.add")), tools.toString());
	}

	@Test
	@Order(3)
	void rightClickRunsFieldActions() throws Exception {
		assertEquals(List.of("Articoli", "Foto"), rightClick(cod, "Articoli"));
		Shell p = shell("Richiesta parametri");
		d.syncExec(() -> {
			// With a minimum of 10, only one of the two 1024 rows qualifies.
			find(p, Text.class).get(0).setText("10");
			click(p, "OK");
		});
		Shell s = shell(Messages.getString("text.video.sqlshow"));
		assertEquals("1 Dado", d.syncCall(() -> {
			Table t = find(s, Table.class).get(0);
			String r = t.getItemCount() + " " + t.getItem(0).getText(0).trim();
			s.dispose();
			return r;
		}));
		rightClick(cod, "Foto");
		d.syncExec(shell("Visualizzazione immagine")::dispose);
		assertEquals(List.of("Data"), rightClick(rag, "Data"));
		Shell ds = shell(Messages.getString("text.video.datechoice"));
		d.syncExec(() -> {
			// DateTime months are zero-based: 2 is March, so action 3's ddMMyyyy;/ format writes
			// 05/03/2024.
			find(ds, DateTime.class).get(0).setDate(2024, 2, 5);
			click(ds, "OK");
		});
		assertEquals("05/03/2024", d.syncCall(() -> rag.getText().trim()));
	}

	/** Editor delle azioni del campo CODCLI dal menu Modifica: le modifiche, poi Memorizza */
	static void actionEditor(Consumer<Shell> edit) throws Exception {
		focus(cod);
		d.syncExec(() -> {
			// Item 1 of the menu bar holds the editor entry, whose label carries a leading "&".
			for (MenuItem mi : main.getMenuBar().getItem(1).getMenu().getItems())
				if (mi.getText().equals("&" + Messages.getString("text.actions.modactfld")))
					d.asyncExec(() -> mi.notifyListeners(SWT.Selection, new Event()));
		});
		Shell s = shell(Messages.getString("text.actions.modactfld"));
		d.syncExec(() -> {
			edit.accept(s);
			click(s, Messages.getString("default.memo"));
		});
	}

	@Test
	@Order(4)
	void actionEditorChangesTheFieldsMenu() throws Exception {
		actionEditor(s -> {
			for (String a : new String[] { "Nuova", "Altra" }) {
				click(s, Messages.getString("default.add"));
				List<Text> t = find(s, Text.class);
				t.get(0).setText(a);
				t.get(3).setText("select 1");
				click(s, Messages.getString("default.ok"));
				Table l = find(s, Table.class).get(0);
				// The new action is last in the list. Associating it adds it to CODCLI, so the
				// menu follows the order of addition.
				l.setSelection(l.getItemCount() - 1);
				click(s, Messages.getString("tooltip.action.asso"));
			}
		});
		assertEquals(List.of("Articoli", "Foto", "Nuova", "Altra"), rightClick(cod, null));
		// rinominata l'una e tolta l'altra: il menu del campo mostra solo le azioni memorizzate
		actionEditor(s -> {
			Table l = find(s, Table.class).get(0);
			// Second to last is Nuova and last is Altra, from the previous editing.
			l.setSelection(l.getItemCount() - 2);
			click(s, Messages.getString("default.modify"));
			find(s, Text.class).get(0).setText("Rinominata");
			click(s, Messages.getString("default.ok"));
			l.setSelection(l.getItemCount() - 1);
			click(s, Messages.getString("default.remove"));
		});
		assertEquals(List.of("Articoli", "Foto", "Rinominata"), rightClick(cod, null));
	}

	@Test
	@Order(5)
	void contextualHelpOfField() throws Exception {
		tool(Messages.getString("tooltip.manager.conthelp"));
		// With contextual help on, a mouse down on the field shows its ivfieldhelp text for
		// DSPCLI/ENTRY/CODCLI.
		d.syncExec(() -> cod.notifyListeners(SWT.MouseDown, new Event()));
		Shell h = shell(Messages.getString("default.help"));
		assertEquals("Codice del cliente", d.syncCall(() -> ((Text) h.getChildren()[0]).getText()));
		d.syncExec(h::dispose);
	}

	@Test
	@Order(6)
	void calculatorTotalIntoField() throws Exception {
		focus(rag);
		tool(Messages.getString("tooltip.manager.calc"));
		Shell c = shell(Messages.getString("text.manager.calc"));
		d.syncExec(() -> {
			// 12 + 30 = 42 goes into the focused rag. The it_IT locale shows it as 42,00.
			for (String k : new String[] { "1", "2", "+", "3", "0", Messages.getString("text.calc.send") })
				click(c, k);
		});
		assertEquals("42,00", d.syncCall(() -> rag.getText().trim()));
	}

	@Test
	@Order(7)
	void queryWindowShowsAndExportsRows() throws Exception {
		tool(Messages.getString("tooltip.manager.velaextender"));
		Shell q = shell(Messages.getString("tooltip.manager.velaextender"));
		Menu[] pop = new Menu[1];
		d.syncExec(() -> {
			// The filter keeps the last Menu shown, so the table's popup is found without knowing
			// where it is built. It stays installed for later tests.
			d.addFilter(SWT.Show, e -> pop[0] = e.widget instanceof Menu ? (Menu) e.widget : pop[0]);
			// id < 3 gives the two rows Articoli and Foto, in id order.
			find(q, Text.class).get(0).setText("select ivadescr, ivaclass from ivnactions where id < 3 order by id");
			find(q, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
		});
		List<String> rows = new ArrayList<>();
		// Rows arrive after the query runs; polled for up to 5 s.
		for (int i = 0; i < 50 && rows.isEmpty(); i++, Thread.sleep(100))
			d.syncExec(() -> {
				for (TableItem ti : find(q, Table.class).get(0).getItems())
					rows.add(ti.getText(0) + " " + ti.getText(1));
			});
		assertEquals(List.of("Articoli ASql", "Foto AImg"), rows);
		d.syncExec(() -> {
			Event e = new Event();
			e.button = 3;
			e.x = e.y = 5;
			find(q, Table.class).get(0).notifyListeners(SWT.MouseDown, e);
		});
		for (int i = 0; i < 50 && pop[0] == null; i++)
			Thread.sleep(100);
		// One second back, so a file time rounded down still counts as written after this point.
		long t0 = System.currentTimeMillis() - 1000;
		dismissing(() -> {
			pop[0].setVisible(false);
			pop[0].getItem(0).notifyListeners(SWT.Selection, new Event());
		});
		Sheet sh = xls(t0);
		assertEquals("Foto", sh.getRow(2).getCell(0).getStringCellValue());
	}

	@Test
	@Order(8)
	void subfilePrintedAndExportedToExcel() throws Exception {
		// F5 answers the entry screen and brings the subfile that shows Bianchi Luigi.
		tool("F5=Elenco clienti");
		for (int i = 0; i < 100 && widget("Bianchi Luigi") == null; i++)
			Thread.sleep(100);
		// The PDF may land in either place. Old copies are removed so a previous run's file is not
		// read.
		File[] out = { new File(System.getProperty("user.dir"), "output.pdf"), new File(System.getenv("HOME"), "Documents/output.pdf") };
		for (File f : out)
			f.delete();
		tool(Messages.getString("tooltip.manager.print"));
		String text = null;
		for (long end = System.currentTimeMillis() + 20000; text == null && System.currentTimeMillis() < end; Thread.sleep(200))
			for (File f : out)
				if (f.isFile() && new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").trim().endsWith("%%EOF")) {
					PdfReader r = new PdfReader(f.getPath());
					text = PdfTextExtractor.getTextFromPage(r, 1);
					r.close();
					f.delete();
				}
		assertTrue(text != null && text.contains("Bianchi Luigi"), text);
		long t0 = System.currentTimeMillis() - 1000;
		// The export leaves a native dialog open, closed by dismissing.
		dismissing(() -> press(Messages.getString("tooltip.manager.export")));
		Sheet sh = xls(t0);
		assertEquals("Bianchi Luigi", sh.getRow(2).getCell(2).getStringCellValue().trim());
	}
}
