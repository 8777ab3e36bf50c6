package com.pelladex.intview.utilities;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Le utility di amministrazione, avviate dal loro main su un repository di videate e con
 * ~/intview/intviewexts.xml in una home temporanea, scrivono le righe attese in intviewdb (MariaDB).
 */
class UtilitiesTest {

	static String home;
	static Path repo, help;
	static SqlAgent agent;

	@BeforeAll
	static void setUp() throws Exception {
		// A temporary home with the repository, the help folder and intview/intviewexts.xml.
		// user.home is switched after the files are written and restored in tearDown.
		Path h = Files.createTempDirectory("ivhome");
		repo = Files.createDirectories(h.resolve("repository"));
		help = Files.createDirectories(h.resolve("help"));
		Files.createDirectories(h.resolve("intview"));
		Properties p = new Properties();
		p.setProperty("sql.type", SqlServerType.MYSQL.getServerName());
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		p.setProperty("env.help.file.path", help.toString());
		try (FileOutputStream o = new FileOutputStream(h.resolve("intview/intviewexts.xml").toFile())) {
			p.storeToXML(o, null);
		}
		// CODART has a Docu text, DATDOC a CDate text, CODCLI a Docu text with operator "and", and
		// DESCR plain text. Only CODART and DATDOC may produce rows.
		Files.writeString(repo.resolve("ARTVID.xml"), "<FILE><NAME>ARTVID</NAME><RECORD><NAME>RECART</NAME>"
				+ "<FIELD><NAME>CODART</NAME><TEXT><VALUE>'Docu:ARTICOLI:CODART:x:$FIELD$'</VALUE></TEXT></FIELD>"
				+ "<FIELD><NAME>DATDOC</NAME><TEXT><VALUE>'CDate:AAAAMMGG:x'</VALUE></TEXT></FIELD>"
				+ "<FIELD><NAME>CODCLI</NAME><TEXT><VALUE>'Docu:CLIENTI:CODCLI:and:X'</VALUE></TEXT></FIELD>"
				+ "<FIELD><NAME>DESCR</NAME><TEXT><VALUE>'Descrizione'</VALUE></TEXT></FIELD></RECORD></FILE>");
		Files.writeString(repo.resolve("ORDINI.xml"), "<FILE><NAME>ORDINI</NAME></FILE>");
		// Only ARTV.htm is expected to end up in ivfieldhelp, linked to ARTVID.
		for (String f : new String[] { "ARTV.htm", "CLIENTI.html", "LEGGIMI", "ORDINI.txt" })
			Files.writeString(help.resolve(f), "<html></html>");
		home = System.getProperty("user.home");
		System.setProperty("user.home", h.toString());
		agent = new MySqlAgent();
		agent.loadProperties(p);
		agent.openConnection(false);
		// The database is dropped and recreated so every run starts from empty tables.
		agent.executeUpdate("drop database if exists intviewdb");
		agent.createDataBase();
	}

	@AfterAll
	static void tearDown() throws Exception {
		System.setProperty("user.home", home);
		agent.closeConnection();
	}

	static List<String> rows(String sql) throws Exception {
		return rows(agent, sql);
	}

	static List<String> rows(SqlAgent agent, String sql) throws Exception {
		List<String> l = new ArrayList<String>();
		ResultSet rs = agent.executeSelect(sql, false);
		while (rs.next()) {
			String r = rs.getString(1);
			// Columns are joined with "|" so a row compares as one string. A null value becomes
			// the text "null".
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) r += "|" + rs.getString(i);
			l.add(r);
		}
		agent.closeSelect(rs);
		return l;
	}

	/** righe scritte da ogni generatore di azioni, compresa quella di prima se non svuota la tabella */
	static Stream<Arguments> generators() {
		// count is the number of rows after a run. keepsOld tells whether the row inserted before
		// the run survives, and when it does, count includes it.
		return Stream.of(Arguments.of(GenerateArtAction.class, 9, false), Arguments.of(GenerateArtActionGervasoni.class, 9, false),
				Arguments.of(GenerateArtActionPanealba.class, 9, false), Arguments.of(GenerateArtActionAstelav.class, 9, true),
				Arguments.of(GenerateArtActionMiroglio.class, 82, false), Arguments.of(GenerateArtTmp.class, 2, true));
	}

	@ParameterizedTest
	@MethodSource("generators")
	void artActionsFromFieldTexts(Class<?> generator, int count, boolean keepsOld) throws Exception {
		// One old row goes in before each run to show whether the generator empties the table.
		agent.executeUpdate("delete from ivfieldactions");
		agent.executeUpdate("insert into ivfieldactions (ivauser, ivafile, ivarecord, ivafield, ivaprg, ivaclass) values (?, ?, ?, ?, ?, ?)",
				Arrays.asList("*ALL", "VECCHIO", "R", "F", 0, "ASql"));
		// A repository path that does not exist must leave the table untouched.
		generator.getMethod("main", String[].class).invoke(null, (Object) new String[] { repo.resolve("manca").toString() });
		assertEquals(1, rows("select * from ivfieldactions").size(), "un repository mancante lascia la tabella com'era");
		generator.getMethod("main", String[].class).invoke(null, (Object) new String[] { repo.toString() });
		assertEquals(count, rows("select * from ivfieldactions").size());
		assertEquals(keepsOld, !rows("select * from ivfieldactions where ivafile='VECCHIO'").isEmpty());
		assertFalse(rows("select * from ivfieldactions where ivafile='ARTVID' and ivarecord='RECART' and ivafield='CODART' and ivaclass='ASql'").isEmpty());
		assertTrue(rows("select * from ivfieldactions where ivafield='CODCLI' or ivafield='DESCR'").isEmpty());
		List<String> docu = rows("select ivaclassparms from ivfieldactions where ivaclass='ADocu'");
		// Generators that write ADocu must turn the operator 'x' into '=='. The others write no
		// ADocu row.
		assertTrue(docu.isEmpty() || docu.equals(Arrays.asList("Docu:ARTICOLI:CODART:==:$FIELD$")), docu.toString());
		List<String> date = rows("select ivaclassparms, ivauser, ivaprg from ivfieldactions where ivaclass='ADate' and ivafield='DATDOC'");
		assertTrue(date.isEmpty() || date.equals(Arrays.asList("AAAAMMGG|*ALL|0")), date.toString());
	}

	/** su PostgreSQL un inserimento fallito annulla la transazione del suo campo; i campi dopo si scrivono ancora */
	@ParameterizedTest
	@MethodSource("generators")
	void failedFieldLeavesTheNextOnPostgres(Class<?> generator) throws Exception {
		// intviewexts.xml points at PostgreSQL only for this test. Its bytes are written back in
		// finally, so later tests use MariaDB again.
		Path xml = repo.resolveSibling("intview/intviewexts.xml"), dup = Files.createDirectories(repo.resolveSibling("dup"));
		byte[] mysql = Files.readAllBytes(xml);
		Properties p = new Properties();
		p.setProperty("sql.type", SqlServerType.POSTGRESQL.getServerName());
		p.setProperty("sql.server", "127.0.0.1:5432");
		p.setProperty("sql.user", "postgres");
		p.setProperty("sql.password", "");
		try (FileOutputStream o = new FileOutputStream(xml.toFile())) {
			p.storeToXML(o, null);
		}
		String docu = "<TEXT><VALUE>'Docu:X:CODART:x:Y'</VALUE></TEXT>";
		// A has a Docu and a CDate text, B the same Docu text twice, and C one Docu text. The
		// repeated text in B fails an insert, yet C must still be written.
		Files.writeString(dup.resolve("DUP.xml"), "<FILE><NAME>DUP</NAME><RECORD><NAME>R</NAME><FIELD><NAME>A</NAME>" + docu
				+ "<TEXT><VALUE>'CDate:D'</VALUE></TEXT></FIELD><FIELD><NAME>B</NAME>" + docu + docu + "</FIELD><FIELD><NAME>C</NAME>" + docu
				+ "</FIELD></RECORD></FILE>");
		SqlAgent pg = new PostgreSqlAgent();
		pg.loadProperties(p);
		try {
			pg.createDataBase();
			pg.executeUpdate("delete from ivfieldactions");
			generator.getMethod("main", String[].class).invoke(null, (Object) new String[] { dup.toString() });
			// DISTINCT plus order gives one entry per field that got at least one row.
			assertEquals(Arrays.asList("A", "B", "C"), rows(pg, "select distinct ivafield from ivfieldactions order by ivafield"));
		} finally {
			Files.write(xml, mysql);
			pg.closeConnection();
		}
	}

	@Test
	void helpFilesMatchedToDisplayFiles() throws Exception {
		GenerateHelp.main(new String[] { repo.toString() });
		// The help path is stored with the $ENV_HELP_FILES_PATH$ placeholder and a backslash, not
		// the real help folder.
		assertEquals(Arrays.asList("ARTVID||||$ENV_HELP_FILES_PATH$\\ARTV.htm"),
				rows("select ivhfile, ivhrecord, ivhfield, ivhtext, ivhhelpfile from ivfieldhelp"));
	}

	@Test
	void creationDateAttributeForEachDocument() throws Exception {
		// A document with a null creation date gets no attribute. Dates become yyyyMMdd:
		// 2023-04-05 10:30 gives 20230405.
		for (String d : new String[] { "2023-04-05 10:30:00", null, "2024-12-31 23:59:00" })
			agent.executeUpdate("insert into ivddocs (dname, dcrtdate) values (?, ?)", Arrays.asList("doc " + d, d == null ? null : Timestamp.valueOf(d)));
		GenerateDocAttribute.main(new String[0]);
		assertEquals(Arrays.asList("doc 2023-04-05 10:30:00|DATDOC|20230405", "doc 2024-12-31 23:59:00|DATDOC|20241231"),
				rows("select dname, dattrid, dattrval from ivddocs inner join ivdjoinda on did=ddocid order by did"));
	}
}
