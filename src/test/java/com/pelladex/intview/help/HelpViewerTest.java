package com.pelladex.intview.help;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.sql.MySqlAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpViewerTest {

	/** Help of a field from ivfieldhelp on MariaDB: the field's text, else the screen's help file as GenerateHelp stores it. */
	@Test
	void fieldHelpFoundAndShown(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		MySqlAgent a = new MySqlAgent();
		a.loadProperties(p);
		a.createDataBase();
		// Earlier rows for IVHTEST are removed so the inserts below are not duplicated.
		a.executeUpdate("delete from ivfieldhelp where ivhfile = ?", Arrays.asList("IVHTEST"));
		String ins = "insert into ivfieldhelp (ivhfile, ivhrecord, ivhfield, ivhtext, ivhhelpfile) values (?, ?, ?, ?, ?)";
		a.executeUpdate(ins, Arrays.asList("IVHTEST", "ENTRY", "CODCLI", "Codice del cliente", ""));
		// A row with empty record and field is the screen-level help. The file is written in dir,
		// and dir is passed to open for $ENV_HELP_FILES_PATH$.
		a.executeUpdate(ins, Arrays.asList("IVHTEST", "", "", "", "$ENV_HELP_FILES_PATH$\\ivhtest.htm"));
		Files.writeString(dir.resolve("ivhtest.htm"), "<html><head><title>Aiuto IVHTEST</title></head><body>Clienti</body></html>");
		HelpManager hm = new HelpManager();
		Display d = Display.getDefault();
		Shell parent = new Shell(d);
		try {
			HelpObj ho = hm.loadHelp(a, "CODCLI", "ENTRY", "IVHTEST");
			// A field with its own text has no help file.
			assertNull(ho.getHelpFile());
			Shell s = new HelpViewer(parent).open(ho, dir.toString());
			assertEquals("Codice del cliente", ((Text) s.getChildren()[0]).getText());
			// a field without its own help gets the screen's help file
			ho = hm.loadHelp(a, "RAGSOC", "ENTRY", "IVHTEST");
			assertNull(ho.getHelpText());
			assertEquals(ho.getHelpFile(), hm.loadHelp(a, null, null, "IVHTEST").getHelpFile());
			Browser b = (Browser) new HelpViewer(parent).open(ho, dir.toString()).getChildren()[0];
			Object title = null;
			// Waits up to 10 s for the page to load, polling its title.
			for (long end = System.currentTimeMillis() + 10000; !"Aiuto IVHTEST".equals(title) && System.currentTimeMillis() < end;) {
				if (!d.readAndDispatch())
					Thread.sleep(20);
				title = b.evaluate("return document.title;");
			}
			assertEquals("Aiuto IVHTEST", title);
			// A display file with no rows gives null.
			assertNull(hm.loadHelp(a, null, null, "IVHNONE"));
		} finally {
			parent.dispose();
			a.executeUpdate("delete from ivfieldhelp where ivhfile = ?", Arrays.asList("IVHTEST"));
			a.closeConnection();
		}
	}
}
