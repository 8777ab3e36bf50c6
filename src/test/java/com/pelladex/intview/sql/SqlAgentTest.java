package com.pelladex.intview.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.actions.ActionsManager;
import com.pelladex.intview.enums.SqlServerType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Ogni agente apre il suo server, ricrea intviewdb e vi esegue le istruzioni della suite
 * (azioni dei campi con ActionsManager, utenti delle azioni, catalogo, utenti del server).
 */
class SqlAgentTest {

	static String standin;

	/** il sistema IBM i del sostituto (stubs), con il catalogo degli utenti QSYS2.USER_INFO */
	@BeforeAll
	static void system() throws Exception {
		Path d = Files.createTempDirectory("ibmi");
		Files.createDirectories(d.resolve("sysi"));
		Files.writeString(d.resolve("sysi/users.txt"), "QSECOFR SEGRETA *SECADM *ALLOBJ\nROSSI ROSSI\n");
		// setProperty returns the previous value, or null if there was none, and restore() puts it
		// back.
		standin = System.setProperty("ibmi.standin.dir", d.toString());
	}

	@AfterAll
	static void restore() {
		// A null previous value means the property was absent, so it is cleared instead of set.
		if (standin == null) System.clearProperty("ibmi.standin.dir");
		else System.setProperty("ibmi.standin.dir", standin);
	}

	/**
	 * Each row holds type, server, user, password, the schema name as the catalog reports it, and
	 * setup SQL run before creation. DB2400 has no setup, and its schema is upper case.
	 */
	static Stream<Arguments> servers() {
		return Stream.of(
				Arguments.of(SqlServerType.MYSQL, "127.0.0.1:3306", "root", "", "intviewdb", new String[] { "drop database if exists intviewdb" }),
				Arguments.of(SqlServerType.POSTGRESQL, "127.0.0.1:5432", "postgres", "", "intviewdb", new String[] { "drop database if exists intviewdb with (force)" }),
				Arguments.of(SqlServerType.DB2400, "SYSI", "QSECOFR", "SEGRETA", "INTVIEWDB", new String[0]));
	}

	static SqlAgent agent(SqlServerType type, String server, String user, String password) throws Exception {
		// Any type other than the three listed gets a SqlServerAgent.
		SqlAgent a = type == SqlServerType.MYSQL ? new MySqlAgent() : type == SqlServerType.POSTGRESQL ? new PostgreSqlAgent()
				: type == SqlServerType.DB2400 ? new DB2400SqlAgent() : new SqlServerAgent();
		Properties p = new Properties();
		p.setProperty("sql.type", type.getServerName());
		p.setProperty("sql.server", server);
		p.setProperty("sql.user", user);
		p.setProperty("sql.password", password);
		a.loadProperties(p);
		return a;
	}

	private static Action action(String cls, boolean linked, int id) {
		Action a = new Action();
		a.setActionClass(cls);
		a.setActionDescr("descr " + cls);
		a.setActionParms("select * from $LIBFILE$.artic01f where acdart like '$FIELD$%'");
		a.setActionSubmenu("");
		a.setFallbackAction("");
		a.setAssociato(linked);
		a.setIdAz(id);
		a.setActionSeq(0);
		return a;
	}

	/**
	 * Values are lowercased so the same expected lists hold on servers that report names in upper
	 * case. The result set is closed here.
	 */
	private static List<String> column(ResultSet rs, String col) throws Exception {
		List<String> l = new ArrayList<String>();
		while (rs.next()) l.add(rs.getString(col).toLowerCase());
		rs.close();
		return l;
	}

	@ParameterizedTest
	@MethodSource("servers")
	void createsDataBaseAndRunsSuiteQueries(SqlServerType type, String server, String user, String password, String schema, String[] setup)
			throws Exception {
		SqlAgent a = agent(type, server, user, password);
		a.openConnection(false);
		for (String sql : setup) a.executeUpdate(sql);
		assertTrue(a.createDataBase());
		// A second creation must succeed on a database that already has the tables.
		assertTrue(a.createDataBase(), "una seconda creazione lascia le tabelle");
		assertTrue(column(a.getTables(schema), "TABLE_NAME").containsAll(Arrays.asList("ivnactions", "ivnfieldactions", "ivnuseractions",
				"ivfieldactions", "ivfieldhelp", "ivddocs", "ivdjoinda", "ivdattrs", "ivdauth")));
		// On DB2400 the table name is passed to getTableFields in upper case.
		boolean upper = schema.equals("INTVIEWDB");
		assertEquals(Arrays.asList("user", "azione"), column(a.getTableFields(schema, upper ? "IVNUSERACTIONS" : "ivnuseractions"), "COLUMN_NAME"));

		// azioni nuove: la prima legata al campo, la seconda no
		ActionsManager m = new ActionsManager();
		m.addAction(action("ADocu", true, -1));
		m.addAction(action("ASql", false, -1));
		assertTrue(m.saveActionsNew(a, user, "FLD", "REC", "FILE"));
		// utenti dell'azione come in ActionGestUteEditor
		a.openTransaction();
		a.executeUpdate("delete from ivnuseractions where  azione=1");
		// The same backtick-quoted statement is run on every server in the list.
		a.executeUpdate("INSERT INTO `ivnuseractions` (`user`, `azione`) VALUES ('ROSSI', 1)");
		a.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
		assertEquals(Arrays.asList("rossi"), column(a.executeSelect("SELECT `user` FROM ivnuseractions where azione = 1", false), "user"));

		ActionsManager l = new ActionsManager();
		l.loadActions(a, user, "FLD", "REC", "FILE");
		Action[] acs = l.getActions();
		assertEquals(2, acs.length);
		// Load order is not fixed, so the linked action is picked by its flag.
		Action linked = acs[0].isAssociato() ? acs[0] : acs[1];
		assertEquals("ADocu", linked.getActionClass());
		assertFalse((acs[0].isAssociato() ? acs[1] : acs[0]).isAssociato());

		// la seconda azione non è più usata: cade con i suoi legami; la prima cambia descrizione
		ActionsManager k = new ActionsManager();
		linked.setActionDescr("nuova");
		k.addAction(linked);
		// Saving a set that only holds the linked action must drop the other one. After this save,
		// ivnuseractions is expected to be empty.
		assertTrue(k.saveActionsNew(a, user, "FLD", "REC", "FILE"));
		assertEquals(Arrays.asList("nuova"), column(a.executeSelect("select ivadescr from ivnactions", false), "ivadescr"));
		assertEquals(Arrays.asList(), column(a.executeSelect("select * from ivnuseractions", false), "azione"));

		// forma precedente: una riga per azione e progressivo in ivfieldactions
		ActionsManager o = new ActionsManager();
		o.addAction(action("ADocu", false, -1));
		o.addAction(action("ASql", false, -1));
		// Old form: a second save for "*ALL" replaces the two rows with the single ADate row.
		assertTrue(o.saveActions(a, "*ALL", "FLD", "REC", "FILE"));
		ActionsManager o2 = new ActionsManager();
		o2.addAction(action("ADate", false, -1));
		assertTrue(o2.saveActions(a, "*ALL", "FLD", "REC", "FILE"));
		assertEquals(Arrays.asList("adate"), column(a.executeSelect("select ivaclass from ivfieldactions where ivauser=?", false, null,
				Arrays.asList("*ALL")), "ivaclass"));

		assertTrue(Arrays.stream(a.getSqlUsers()).anyMatch(u -> u.getName().equalsIgnoreCase(user)));
		assertTrue(a.checkIsAdmin(user));
		// Only the configured user may be admin, and the second user in the users file never is.
		assertFalse(a.checkIsAdmin("rossi"), "senza i diritti di amministratore");

		// The index table gets one column per attribute name, next to ddocid.
		assertTrue(a.createDocIndexDataBase(Arrays.asList("DATDOC", "CODCLI")));
		assertTrue(column(a.getTableFields(schema, upper ? "IVDINDEX" : "ivdindex"), "COLUMN_NAME")
				.containsAll(Arrays.asList("ddocid", "datdoc", "codcli")));
		a.closeConnection();
	}
}
