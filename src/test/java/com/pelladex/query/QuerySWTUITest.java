package com.pelladex.query;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoRecord;
import com.pelladex.query.SWTUI.QuerySWTUI;
import com.pelladex.query.business.IDBQuery;

import java.io.*;
import java.nio.file.*;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/** Vela eXtender su MariaDB: righe, filtri e ordinamento dal menu e dalle intestazioni, export Excel, albero, update. */
class QuerySWTUITest {
	static Display d;
	static Shell sh;
	static Menu menu;
	static ExcelSqlView exported;
	static String home = System.getProperty("user.home");

	@BeforeAll
	static void open() throws Exception {
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		// The program finds its configuration at ${user.home}/intview/intviewexts.xml, so
		// user.home is moved to the temporary folder and restored in close().
		Path h = Files.createDirectories(Files.createTempDirectory("vxt").resolve("intview"));
		System.setProperty("user.home", h.getParent().toString());
		Properties p = new Properties();
		p.setProperty("sql.type", "mysql");
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		p.storeToXML(new FileOutputStream(h.resolve("intviewexts.xml").toFile()), null);
		Class.forName("org.mariadb.jdbc.Driver");
		// The table is rebuilt on every run so row counts and order are fixed; 'l''anello' is an
		// SQL-escaped apostrophe, and A4 has a null qta.
		try (Statement s = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "").createStatement()) {
			for (String q : new String[] { "create database if not exists intviewdb", "create database if not exists qrytest", "drop table if exists qrytest.art",
					"create table qrytest.art (cod varchar(5), des varchar(20), grp varchar(5), qta decimal(9,2))",
					"insert into qrytest.art values ('A1','vite','G1',10),('A2','dado','G1',5),('A3','vite','G2',7.5),('A4','l''anello','G2',null)" })
				s.execute(q);
		}
		d = Display.getDefault();
		// Records the last menu shown. popup() resets this field and waits for it, since the popup
		// the program opens is reachable no other way.
		d.addFilter(SWT.Show, e -> { if (e.widget instanceof Menu) menu = (Menu) e.widget; });
		// Export requests are captured instead of written: a DBEXCEL request leaves its view in
		// exported, and any other type leaves null.
		new QuerySWTUI(IDBQuery.QueryType.NORMAL, d) {
			public ExportManager getExportManager() {
				return new ExportManager(null) {
					public boolean exportRequest(VideoRecord r, ExportType t, Object[] o) {
						exported = t == ExportType.DBEXCEL ? (ExcelSqlView) o[0] : null;
						return true;
					}
				};
			}
		};
		// The program's shell is found by its title.
		for (Shell s : d.getShells())
			if (s.getText().equals("Vela eXtender"))
				sh = s;
	}

	@AfterAll
	static void close() {
		sh.dispose();
		System.setProperty("user.home", home);
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite c, Class<T> k, int n) {
		List<T> l = new ArrayList<>();
		collect(c, k, l);
		return l.size() > n ? l.get(n) : null;
	}

	static <T extends Control> void collect(Composite c, Class<T> k, List<T> l) {
		for (Control x : c.getChildren()) {
			if (k.isInstance(x))
				l.add(k.cast(x));
			if (x instanceof Composite)
				collect((Composite) x, k, l);
		}
	}

	/**
	 * Dispatches events for at least 200 ms and until ok holds, giving up after 5 s; with () ->
	 * true it only pumps for 200 ms.
	 */
	static void pump(BooleanSupplier ok) {
		long t0 = System.currentTimeMillis(), t;
		while (((t = System.currentTimeMillis() - t0) < 200 || !ok.getAsBoolean()) && t < 5000)
			if (!d.readAndDispatch())
				Thread.onSpinWait();
	}

	static void run(String sql) {
		find(sh, Text.class, 0).setText(sql);
		// Fires Selection on the first Button found, as a click would.
		find(sh, Button.class, 0).notifyListeners(SWT.Selection, new Event());
		pump(() -> true);
	}

	static List<String> col(Table t, int c) {
		List<String> l = new ArrayList<>();
		for (TableItem i : t.getItems())
			l.add(i.getText(c));
		return l;
	}

	/** Menu del tasto destro sulla cella (row, col) e scelta della voce che inizia con item */
	static void popup(Table t, int row, int c, String item) {
		t.setSelection(row);
		Rectangle r = t.getItem(row).getBounds(c);
		Event e = new Event();
		// A right click, aimed inside cell (row, c) so the menu offers entries for that cell's
		// value.
		e.button = 3;
		e.x = r.x + 2;
		e.y = r.y + r.height / 2;
		menu = null;
		t.notifyListeners(SWT.MouseDown, e);
		pump(() -> menu != null);
		for (MenuItem mi : menu.getItems())
			if (mi.getText().startsWith(item)) {
				menu.setVisible(false);
				mi.notifyListeners(SWT.Selection, new Event());
				pump(() -> true);
				return;
			}
		// No entry starts with item: the test fails, naming it.
		fail(item);
	}

	@Test
	void tableFilterSortExport() throws Exception {
		run("select cod, des,\nqta from qrytest.art");
		Table t = find(sh, Table.class, 0);
		assertEquals(List.of("A1", "A2", "A3", "A4"), col(t, 0));
		popup(t, 0, 1, "Filtra per vite");
		assertEquals(List.of("A1", "A3"), col(t, 0));
		// The first click on the qta header sorts ascending (7.5 before 10), the second sorts
		// descending.
		t.getColumn(2).notifyListeners(SWT.Selection, new Event());
		pump(() -> true);
		assertEquals(List.of("A3", "A1"), col(t, 0));
		t.getColumn(2).notifyListeners(SWT.Selection, new Event());
		pump(() -> true);
		assertEquals(List.of("A1", "A3"), col(t, 0));
		popup(t, 0, 0, "Esporta in Excel");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the two filtered rows are exported. Row 0 of the sheet holds the headers, and qta
		// is column 2.
		assertEquals(2, exported.export(out));
		try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
			Sheet s = wb.getSheetAt(0);
			assertEquals("qta", s.getRow(0).getCell(2).getStringCellValue());
			assertEquals("A1", s.getRow(1).getCell(0).getStringCellValue());
			assertEquals(10.0, s.getRow(1).getCell(2).getNumericCellValue());
			assertEquals("A3", s.getRow(2).getCell(0).getStringCellValue());
		}
		popup(t, 0, 0, "Elimina filtri");
		assertEquals(4, t.getItemCount());
		// Row 3 is A4. Excluding its des also drops its null qta, so the 10.00 filter afterwards
		// leaves only A1.
		popup(t, 3, 1, "Escludi l'anello");
		assertEquals(List.of("A1", "A2", "A3"), col(t, 0));
		// decimal(9,2) is shown with two decimals, so 10 reads as 10.00.
		popup(t, 0, 2, "Filtra per 10.00");
		assertEquals(List.of("A1"), col(t, 0));
	}

	@Test
	void treeLeafAndUpdate() {
		// The first statement fills the tree with the groups; $0$ in the second takes the value of
		// the expanded node.
		run("select distinct grp from qrytest.art order by grp;\nselect cod, des from qrytest.art where grp='$0$'");
		Tree tr = find(sh, Tree.class, 0);
		assertEquals(2, tr.getItemCount());
		Event e = new Event();
		// Item 1 is G2, whose rows are A3 and A4.
		e.item = tr.getItem(1);
		tr.notifyListeners(SWT.Expand, e);
		pump(() -> true);
		Table t = find(sh, Table.class, 0);
		assertEquals(List.of("A3", "A4"), col(t, 0));
		run("update qrytest.art set des=des where grp='G1'");
		// A non-select statement replaces the tree. G1 has two rows (A1, A2), so the second Label
		// ends with 2.
		assertNull(find(sh, Tree.class, 0));
		assertTrue(find(sh, Label.class, 1).getText().endsWith("2"), find(sh, Label.class, 1).getText());
	}
}
