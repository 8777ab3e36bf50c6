package com.pelladex.intview.extensions.documents;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.extensions.GenericExtensionVideo;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * La linguetta dei documenti guidata come la guidano ExtensionManager e IntViewVideo, su intviewdb (MariaDB).
 */
class DocumentsMgrExtensionTest {

	static SqlAgent agent;
	static Shell shell;

	/** estensione che registra gli avvisi e risponde con answer */
	static class Ext extends DocumentsMgrExtension {
		List<String> asked = new ArrayList<String>();
		boolean answer = true;

		@Override
		public boolean addWarning(String m) { asked.add(m); return answer; }
		@Override
		public boolean delWarning(String m) { asked.add(m); return answer; }
		@Override
		public boolean loadWarning(String m) { asked.add(m); return answer; }
	}

	@BeforeAll
	static void setUp() throws Exception {
		Properties p = new Properties();
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		agent = new MySqlAgent();
		agent.loadProperties(p);
		agent.openConnection(false);
		// Dropping the database first makes createDataBase build every table from scratch.
		agent.executeUpdate("drop database if exists intviewdb");
		agent.createDataBase();
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void tearDown() throws Exception {
		shell.dispose();
		agent.closeConnection();
	}

	@BeforeEach
	void clean() throws Exception {
		// Each test starts with empty document, join, attribute and rights tables.
		for (String t : new String[] { "ivddocs", "ivdjoinda", "ivdattrs", "ivdauth" })
			agent.executeUpdate("delete from " + t);
	}

	/**
	 * Each file goes in its own temporary directory, so the same name can be written again.
	 */
	static Path file(String name, String text) throws Exception {
		Path f = Files.createTempDirectory("docs").resolve(name);
		Files.writeString(f, text);
		return f;
	}

	@Test
	void tabAddsFindsOpensAndDeletesDocuments() throws Exception {
		Ext ext = new Ext();
		ext.extensionInit("LOCALHOST", "MARIO", agent, null, false);
		ToolBar top = new ToolBar(shell, SWT.FLAT);
		Menu menu = new Menu(shell, SWT.BAR);
		ext.loadHooks(top, top, menu);
		CTabFolder folder = new CTabFolder(shell, SWT.NONE);
		CTabItem itm = new CTabItem(folder, SWT.NULL);
		itm.setText(ext.getDescription());
		itm.setControl(ext.getVideoControl(folder));
		ext.activateExtension(top, menu);
		// Activation adds four toolbar items, and deactivation removes them all.
		assertEquals(4, top.getItemCount());

		Document c = ext.addDocument(file("contratto.txt", "contratto").toFile(), "Contratto Rossi", "CODCLI", "C001");
		Document o = ext.addDocument(file("ordine.txt", "ordine 42").toFile(), "Ordine Bianchi", "CODCLI", "C002");
		assertEquals(List.of(), ext.asked);
		// Attribute values match without regard to case ("c002" finds "C002"). Empty or null
		// arguments filter nothing, as the later searches show.
		List<Document> l = ext.search("", "", "CODCLI", "c002");
		assertEquals(1, l.size());
		assertEquals("ordine.txt", l.get(0).getDocName());
		assertEquals("C002", l.get(0).getAttribute("CODCLI"));
		assertEquals("MARIO", l.get(0).getCrtUser());
		assertEquals("contratto.txt", ext.search("", "rossi", null, null).get(0).getDocName());
		assertEquals(2, ext.search("", "", "", "").size());

		// Opening extracts the file to tmpdir/intviewdocs/<id>/<name>. It is deleted first so the
		// check proves the file is written again.
		File f = new File(System.getProperty("java.io.tmpdir"), "intviewdocs/" + o.getId() + "/ordine.txt");
		f.delete();
		try {
			ext.openDocument(l.get(0));
		} catch (DocumentException e) {
			// Where no program is registered for .txt, opening reports this, but only after the
			// file is extracted.
			assertTrue(e.getMessage().startsWith("Nessun programma"), e.getMessage());
		}
		assertEquals("ordine 42", Files.readString(f.toPath()));

		assertTrue(ext.deleteDocument(c));
		assertEquals(List.of("Eliminare il documento contratto.txt?"), ext.asked);
		assertEquals(1, ext.search(null, null, null, null).size());
		// Deleting one of two documents leaves exactly one attribute join row.
		assertEquals(1, count("select count(*) from ivdjoinda"));

		ext.deactivateExtension(top, menu);
		assertEquals(0, top.getItemCount());
		new GenericExtensionVideo(ext, itm); // doppio click: la linguetta in una finestra propria
		assertTrue(ext.isActive() && !ext.isAttached());
		assertEquals(1, ext.search("ordine", null, null, null).size());
		ext.close();
	}

	@Test
	void warningsRefusedStopTheOperation() throws Exception {
		// NUMDOC is a mandatory attribute, so adding without it asks first; a refusal returns
		// null.
		agent.executeUpdate("insert into ivdattrs (dattrid, dattrdesc, ivdmandatory) values ('NUMDOC', 'Numero documento', '1')");
		Ext ext = new Ext();
		ext.extensionInit(null, "MARIO", agent, null, true);
		File f = file("bolla.txt", "bolla").toFile();
		ext.answer = false;
		assertNull(ext.addDocument(f, "Bolla", null, null));
		assertTrue(ext.asked.get(0).contains("Numero documento"), ext.asked.toString());
		Document d = ext.addDocument(f, "Bolla", "NUMDOC", "1");
		assertNotNull(d);
		ext.asked.clear();
		// A second document with an existing file name asks first; a refusal returns null and
		// stores nothing.
		assertNull(ext.addDocument(f, "Bolla bis", "NUMDOC", "2"));
		assertEquals(List.of("Esiste già un documento con nome bolla.txt: inserirlo comunque?"), ext.asked);
		// A refused delete warning returns false and keeps the document.
		assertFalse(ext.deleteDocument(d));
		ext.answer = true;
		Document d2 = ext.addDocument(f, "Bolla bis", "NUMDOC", "2");
		ext.answer = false;
		DocsManager dm = new DocsManager(agent, new EnvironmentManager(agent, null), "LUIGI");
		// With two documents of the same name, loading asks first: a refusal gives null, and
		// acceptance gives the newest one.
		assertNull(dm.getDocumentByName("bolla.txt", ext, true, true));
		ext.answer = true;
		Document last = dm.getDocumentByName("bolla.txt", ext, true, true);
		assertEquals(d2.getId(), last.getId());
		assertEquals("2", last.getAttribute("NUMDOC"));
		assertEquals("bolla", new String(last.getFileData()));
		assertEquals(2, count("select count(*) from ivddocs where dname='bolla.txt'"));
		ext.close();
	}

	@Test
	void userRightsFromIvdauth() throws Exception {
		// A user allowed only to add: delete and save both throw.
		agent.executeUpdate("insert into ivdauth (dauser, ivdaadd, ivdaread, ivdamodify, ivdadel) values ('LUIGI', '1', '0', '0', '0')");
		Ext ext = new Ext();
		ext.extensionInit(null, "LUIGI", agent, null, true);
		Document d = ext.addDocument(file("nota.txt", "nota").toFile(), "Nota", null, null);
		assertThrows(DocumentException.class, () -> ext.deleteDocument(d));
		assertThrows(DocumentException.class, () -> ext.saveDocument(d, File.createTempFile("nota", ".txt")));
		agent.executeUpdate("update ivdauth set ivdaadd='0' where dauser='LUIGI'");
		// A freshly initialized extension is used to check the rights after the update.
		Ext other = new Ext();
		other.extensionInit(null, "LUIGI", agent, null, true);
		assertThrows(DocumentException.class, () -> other.addDocument(file("x.txt", "x").toFile(), null, null, null));
	}

	static int count(String sql) throws Exception {
		var rs = agent.executeSelect(sql, false);
		rs.next();
		int n = rs.getInt(1);
		agent.closeSelect(rs);
		return n;
	}
}
