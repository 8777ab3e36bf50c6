package com.pelladex.intview.sql.views;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.*;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.editor.SqlEditorMgr;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.sql.views.tree.TreeSqlView;
import com.pelladex.intview.video.IntViewEnvironment;

import java.util.*;
import java.util.List;
import java.util.function.LongSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/** Tabella e albero guidati dal loro gestore: righe a blocchi di 64 (pagina giù), selezioni, dashboard, livelli e foglia dell'albero; il testo a pezzi di SqlEditorMgr. */
class SqlViewsTest implements ISqlViewManager {
	/**
	 * One agent is shared by all tests. db() rebuilds qrytest.vw with three rows in two groups.
	 */
	static MySqlAgent agent;
	Shell sh;
	boolean dashboard;
	final List<SqlSelectionEvent> sel = new ArrayList<>();
	final List<SqlToken[]> built = new ArrayList<>();

	@BeforeAll
	static void db() throws Exception {
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		agent = new MySqlAgent();
		Properties p = new Properties();
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		agent.loadProperties(p);
		agent.createDataBase();
		for (String q : new String[] { "create database if not exists qrytest", "drop table if exists qrytest.vw", "create table qrytest.vw (cod varchar(5), grp varchar(5), des varchar(20))",
				"insert into qrytest.vw values ('A1','G1','vite'),('A3','G2','dado'),('A4','G2','perno')" })
			agent.executeUpdate(q);
	}

	@BeforeEach
	void shell() {
		sh = new Shell(Display.getDefault());
		sh.setLayout(new FillLayout());
		sh.setSize(600, 400);
		sh.open();
	}

	@AfterEach
	void close() {
		sh.dispose();
	}

	static SqlToken tok(SqlTokenType t, String sql) {
		// Only leaf tokens carry a column/title pair, and other types get none.
		return new SqlToken(t, t == SqlTokenType.SQL_LEAF ? new String[][] { { "des", "Descrizione" } } : null, null, sql, null);
	}

	@Test
	void tableBatchesSelectionAndDashboard() throws Exception {
		dashboard = true;
		TableSqlView v = new TableSqlView(agent, this, null);
		// seq_1_to_100 is a MariaDB sequence table. With the parameter 0, all 100 rows match.
		v.setSqlToken(new SqlToken[] { new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, "select seq from seq_1_to_100 where seq > ?", List.of(0)) });
		Table t = (Table) v.startSql(sh);
		// Starting again on the same shell must not add rows, so the count stays at one block of
		// 64.
		v.startSql(sh);
		assertEquals(64, t.getItemCount());
		// In dashboard mode row 1 is drawn gray.
		assertEquals(sh.getDisplay().getSystemColor(SWT.COLOR_GRAY), t.getItem(1).getBackground());
		Event k = new Event();
		k.keyCode = SWT.PAGE_DOWN;
		// Page down loads the next block, 64 + 36 = 100 rows.
		t.notifyListeners(SWT.KeyDown, k);
		assertEquals(100, t.getItemCount());
		t.setSelection(64);
		t.notifyListeners(SWT.DefaultSelection, new Event());
		// Row index 64 holds 65 because the sequence starts at 1.
		assertEquals("65", sel.get(0).getTxt()[0][0]);
		v.close();
		assertTrue(t.isDisposed());
		// close() must stop the refresh timers. java.util.Timer threads are named "Timer-n", and
		// polling waits at most 50 x 20 ms = 1 s.
		LongSupplier timers = () -> Thread.getAllStackTraces().keySet().stream().filter(x -> x.getName().startsWith("Timer-")).count();
		for (int i = 0; i < 50 && timers.getAsLong() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, timers.getAsLong());
		// A table view rejects branch tokens.
		assertThrows(SqlException.class, () -> v.setSqlToken(new SqlToken[] { tok(SqlTokenType.SQL_BRANCH, "select 1") }));
	}

	@Test
	void treeLevelsAndLeaf() throws Exception {
		TreeSqlView v = new TreeSqlView(agent, this, null);
		v.setSqlToken(new SqlToken[] { new SqlToken(SqlTokenType.FIXED_BRANCH, null, new String[][] { { "G1" }, { "G2" } }, null, null),
				tok(SqlTokenType.SQL_BRANCH, "select cod from qrytest.vw where grp='$0$' order by cod"), tok(SqlTokenType.SQL_LEAF, "select des from qrytest.vw where cod='$1$'") });
		Tree t = (Tree) v.startSql(sh);
		// Column 1's title comes from the leaf's column/title pair.
		assertEquals("Descrizione", t.getColumn(1).getText());
		TreeItem g2 = t.getItem(1);
		expand(t, g2);
		assertEquals("A4", g2.getItem(1).getText());
		expand(t, g2.getItem(1));
		// Expanding under a leaf hands buildView one standalone token with $1$ replaced by A4.
		assertEquals(SqlTokenType.SQL_STANDALONE, built.get(0)[0].getType());
		assertEquals("select des from qrytest.vw where cod='A4'", built.get(0)[0].getSql());
		t.setSelection(g2.getItem(1));
		t.notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new String[] { "G2", "A4" }, sel.get(0).getRoots());
		TreeSqlView w = new TreeSqlView(agent, this, null);
		// A tree rejects a standalone token, and a branch that is not a select.
		assertThrows(SqlException.class, () -> w.setSqlToken(new SqlToken[] { tok(SqlTokenType.SQL_STANDALONE, "select 1") }));
		assertThrows(SqlException.class, () -> w.setSqlToken(new SqlToken[] { tok(SqlTokenType.SQL_BRANCH, "delete from qrytest.vw") }));
		w.setSqlToken(new SqlToken[] { tok(SqlTokenType.SQL_BRANCH, "select seq from seq_1_to_100"), tok(SqlTokenType.SQL_LEAF, "select 1") });
		Tree r = (Tree) w.startSql(sh);
		// Item 63 is the last of the first 64-row block. rowDown must load the next block and
		// select the 65th row.
		r.setSelection(r.getItem(63));
		w.rowDown();
		assertEquals("65", r.getSelection()[0].getText());
		w.close();
	}

	@Test
	void textEditorReadsAndWritesChunksInCounterOrder() throws Exception {
		for (String q : new String[] { "drop table if exists qrytest.txt", "create table qrytest.txt (id int auto_increment primary key, k varchar(5), v varchar(4), n int)",
				"insert into qrytest.txt (k, v, n) values ('K','mond',2),('K','o',3),('K','ciao',1)" })
			agent.executeUpdate(q);
		// Pieces are joined in counter order: 'ciao'(1) + 'mond'(2) + 'o'(3). v holds 4
		// characters, so "buongiorno" is saved as three pieces.
		SqlEditorMgr m = new SqlEditorMgr(agent, "SELECT id, k, v, n FROM qrytest.txt WHERE k <> ''", "k", "v", true, "n", Map.of(), "K");
		assertEquals("ciaomondo", m.loadData());
		m.save("buongiorno");
		assertEquals("buongiorno", m.loadData());
	}

	static void expand(Tree t, TreeItem i) {
		Event e = new Event();
		e.item = i;
		t.notifyListeners(SWT.Expand, e);
	}

	public boolean isDashboardMode() { return dashboard; }
	public int getRefreshTime() { return 1; }
	public String getPreSql() { return "set @vw = 1"; }
	public ExportManager getExportManager() { return null; }
	public void buildView(SqlToken[] t) { built.add(t); }
	public void sqlSelection(SqlSelectionEvent e) { sel.add(e); }
	public void sqlDefaultSelection(SqlSelectionEvent e) { sel.add(e); }
	public void sqlUpdate(SqlUpdateEvent e) { }
	public void sqlRefresh(SqlRefreshEvent e) { }
}
