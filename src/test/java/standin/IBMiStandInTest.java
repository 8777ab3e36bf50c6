package standin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.as400.access.*;

/** The IBM i stand-in driven the way the suite's programs call it. */
class IBMiStandInTest {

	@TempDir
	static Path root;
	static Path sys;

	@BeforeAll
	static void host() throws Exception {
		System.setProperty("ibmi.standin.dir", root.toString());
		sys = Files.createDirectories(root.resolve("localhost"));
		// MARIO has a valid password and LUCA an expired one; the comment line is skipped.
		Files.writeString(sys.resolve("users.txt"), "# user password [*EXPIRED]\nMARIO segreto\nLUCA vecchia *EXPIRED\n");
		Files.writeString(sys.resolve("system.properties"), "QSRLNBR=1234567\n");
		Path q = Files.createDirectories(sys.resolve("QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ"));
		Files.createDirectories(sys.resolve("QSYS.LIB/QUSRSYS.LIB/PRT02.OUTQ"));
		Files.writeString(q.resolve("fatt.txt"), "FATTURA 1\n\n\n\n\n     riga 6\n\fPAGINA 2\n");
		Files.writeString(q.resolve("fatt.properties"), "name=QSYSPRT\nnumber=3\njob=QPADEV0001\nuser=MARIO\njobnumber=123456\n"
				+ "userdata=FATTURE\nmessage=Caricare il modulo\npagelen=66\npagewidth=80\n");
		Files.writeString(q.resolve("other.txt"), "di LUCA\n");
		Files.writeString(q.resolve("other.properties"), "user=LUCA\n");
	}

	@Test
	void signOnRefusesWrongAndExpiredPasswordsUntilChanged() throws Exception {
		AS400 as400 = new AS400("localhost");
		AS400SecurityException wrong = assertThrows(AS400SecurityException.class, () -> as400.authenticate("MARIO", "sbagliata"));
		// A wrong password must not look like an expired one, since code 7 is what triggers the
		// change-password dialog.
		assertNotEquals(7, wrong.getReturnCode());
		// User IDs match regardless of case.
		assertTrue(as400.authenticate("mario", "segreto"));
		// IntViewVideoConnect asks for a new password on return code 7, then IntView.changePassword runs
		AS400 luca = new AS400("localhost");
		assertEquals(7, assertThrows(AS400SecurityException.class, () -> luca.authenticate("LUCA", "vecchia")).getReturnCode());
		// changePassword works on the user set on the object, so it is set first.
		luca.setUserId("LUCA");
		// Even an expired profile needs its right old password.
		assertThrows(AS400SecurityException.class, () -> luca.changePassword("errata", "nuova"));
		luca.changePassword("vecchia", "nuova");
		assertTrue(new AS400("localhost").authenticate("LUCA", "nuova"));
		assertThrows(AS400SecurityException.class, () -> new AS400("localhost").authenticate("LUCA", "vecchia"));
		// SpoolUI: serial number and the users' menu
		AS400 spool = new AS400("localhost", "MARIO", "segreto");
		assertEquals("1234567", new SystemValue(spool, "QSRLNBR").getValue().toString().trim());
		List<String> names = new ArrayList<>();
		for (Enumeration<?> e = new UserList(spool).getUsers(); e.hasMoreElements();) names.add(((User) e.nextElement()).getName());
		// Users come in file order; comment lines are not users.
		assertEquals(List.of("MARIO", "LUCA"), names);
		// The wrong password surfaces only when the service signs on, at getValue, not at
		// construction.
		assertThrows(AS400SecurityException.class, () -> new SystemValue(new AS400("localhost", "MARIO", "x"), "QSRLNBR").getValue());
	}

	@Test
	void spooledFileIsListedHeldMovedCopiedAndFetchedByFtp() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port for the FTP server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServer ftpServer = IBMiStandIn.startFtp("localhost", port);
		try {
			AS400 as400 = new AS400("localhost");
			as400.authenticate("MARIO", "segreto");
			as400.setUserId("MARIO");
			as400.setPassword("segreto");
			SpooledFileList list = new SpooledFileList(as400); // SpoolManager.loadSpools
			// other.txt belongs to LUCA, so only fatt is listed.
			list.setUserFilter("MARIO");
			list.openSynchronously();
			assertEquals(1, list.size());
			SpooledFile sf = (SpooledFile) list.getObject(0);
			assertEquals("QSYSPRT/123456/MARIO/QPADEV0001/3", sf.getName() + "/" + sf.getJobNumber() + "/" + sf.getJobUser() + "/" + sf.getJobName() + "/" + sf.getNumber());
			assertEquals("FATTURE", sf.getStringAttribute(116));
			assertEquals(2, sf.getIntegerAttribute(111));
			assertEquals(80, sf.getFloatAttribute(81).intValue());
			assertEquals("*SCS", sf.getStringAttribute(90));
			assertEquals(7, sf.getStringAttribute(34).length());
			sf.hold("*IMMED");
			assertEquals("*YES", sf.getStringAttribute(57));
			sf.release();
			assertEquals("*NO", sf.getStringAttribute(57));
			assertEquals("Caricare il modulo", sf.getMessage().getText());
			sf.answerMessage("G");
			assertNull(sf.getMessage());
			PrintParameterList ppl = new PrintParameterList();
			ppl.setParameter(28, 3);
			ppl.setParameter(116, "COPIA");
			sf.setAttributes(ppl);
			assertEquals(3, sf.getIntegerAttribute(28));
			// NOQ.OUTQ has no folder, so the move fails; PRT02.OUTQ exists.
			assertThrows(Exception.class, () -> sf.move(new OutputQueue(as400, "/QSYS.LIB/QUSRSYS.LIB/NOQ.OUTQ")));
			sf.move(new OutputQueue(as400, "/QSYS.LIB/QUSRSYS.LIB/PRT02.OUTQ"));
			assertEquals("/QSYS.LIB/QUSRSYS.LIB/PRT02.OUTQ", sf.getStringAttribute(-6));
			// A fresh object for the same job sees the changed attributes, so they are kept on
			// disk, not in sf.
			assertEquals("COPIA", new SpooledFile(as400, "QSYSPRT", 3, "QPADEV0001", "MARIO", "123456").getStringAttribute(116));

			// SpoolManager.getPcSpoolFile: transit file by CL commands, then FTP
			CommandCall cmd = new CommandCall(as400);
			assertTrue(cmd.run("CRTLIB SAGAPDF AUT(*ALL) TEXT('Libreria di appoggio conv. PDF')"));
			// A library that already exists or a file that doesn't makes the command return false.
			assertFalse(cmd.run("CRTLIB SAGAPDF AUT(*ALL) TEXT('Libreria di appoggio conv. PDF')"));
			assertFalse(cmd.run("DLTF SAGAPDF/F1270"));
			assertTrue(cmd.run("CRTPF FILE(SAGAPDF/F1270) RCDLEN(512) SIZE(*NOMAX) AUT(*ALL)"));
			// The job has no spooled file number 4.
			assertFalse(cmd.run("CPYSPLF FILE(QSYSPRT) TOFILE(SAGAPDF/F1270) JOB(123456/MARIO/QPADEV0001) SPLNBR(4) CTLCHAR(*PRTCTL)"));
			assertTrue(cmd.run("CPYSPLF FILE(QSYSPRT) TOFILE(SAGAPDF/F1270) JOB(123456/MARIO/QPADEV0001) SPLNBR(3) CTLCHAR(*PRTCTL)"));
			// An unknown command fails with a message that names it.
			assertFalse(cmd.run("CPYSPLX FILE(QSYSPRT)"));
			assertTrue(cmd.getMessageList()[0].getText().contains("CPYSPLX"));

			FTPClient ftp = new FTPClient();
			ftp.connect("localhost", port);
			// FTP sign-on checks the same users.txt.
			assertFalse(ftp.login("MARIO", "sbagliata"));
			assertTrue(ftp.login("MARIO", "segreto"));
			ftp.enterLocalPassiveMode();
			ftp.setFileTransferMode(0);
			// namefmt 1 makes the server accept the IFS-style path below.
			ftp.sendSiteCommand("namefmt 1");
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("/qsys.lib/sagapdf.lib/F1270.file", fos));
			ftp.logout();
			ftp.disconnect();
			// Each line gets a three-digit skip: "riga 6" follows four empty lines, so it reads
			// 006 and they vanish; the form feed restarts at 001.
			assertEquals("001 FATTURA 1\n006      riga 6\n001 PAGINA 2\n", fos.toString(StandardCharsets.ISO_8859_1));
			assertTrue(cmd.run("DLTF SAGAPDF/F1270"));
		} finally {
			ftpServer.stop();
		}
	}

	@Test
	void printTransformDrawsTiffAndGifPages() throws Exception {
		AS400 as400 = new AS400("localhost", "MARIO", "segreto");
		SpooledFile sf = new SpooledFile(as400, "QSYSPRT", 3, "QPADEV0001", "MARIO", "123456");
		PrintParameterList ppl = new PrintParameterList(); // IMGParser.getTIF
		ppl.setParameter(-8, "/QSYS.LIB/QWPTIFFG4.WSCST");
		ppl.setParameter(65, "*WSCST");
		PrintObjectTransformedInputStream tis = sf.getTransformedInputStream(ppl);
		ByteArrayOutputStream tif = new ByteArrayOutputStream();
		// Reads in chunks of whatever is available until nothing is left.
		for (int avail; (avail = tis.available()) != 0;) {
			byte[] chunk = new byte[avail];
			tis.read(chunk);
			tif.write(chunk);
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tif.toByteArray()))) {
			ImageReader r = ImageIO.getImageReaders(in).next();
			r.setInput(in);
			assertEquals("tif", r.getOriginatingProvider().getFormatNames()[0].toLowerCase().substring(0, 3));
			// One image per page: the form feed makes two.
			assertEquals(2, r.getNumImages(true));
		}
		ppl.setParameter(-8, "/QSYS.LIB/QWPGIF.WSCST");
		PrintObjectPageInputStream spis = sf.getPageInputStream(ppl);
		assertEquals(2, spis.getNumberOfPages());
		assertTrue(spis.selectPage(2));
		byte[] gif = new byte[spis.available()];
		spis.read(gif, 0, gif.length);
		java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif));
		boolean ink = false;
		// Page 2 counts as drawn if any black pixel appears in its top 120 rows.
		for (int y = 0; y < 120 && !ink; y++)
			for (int x = 0; x < img.getWidth() && !ink; x++) ink = (img.getRGB(x, y) & 0xFFFFFF) == 0;
		assertTrue(ink, "the page's text is drawn");
	}

	@Test
	void dataQueueEntryIsReadByKeyFromAnotherThreadOnce() throws Exception {
		AS400 as400 = new AS400("localhost", "MARIO", "segreto");
		KeyedDataQueue kdq = new KeyedDataQueue(as400, "/QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ");
		ExecutorService ex = Executors.newFixedThreadPool(4);
		try {
			// Wait -1 blocks until a PRT01 entry arrives; the ALTRA entry written first must not
			// satisfy it.
			Future<KeyedDataQueueEntry> r = ex.submit(() -> kdq.read("PRT01", -1, "EQ"));
			// Gives the read time to be waiting before the writes.
			Thread.sleep(300);
			kdq.write("ALTRA", "go");
			kdq.write("PRT01", "quit");
			// PrintNetMajordomo.workDtaq reads the request through a 10240-character record
			RecordFormat f = new RecordFormat();
			f.addFieldDescription(new CharacterFieldDescription(new AS400Text(10240, as400), "data"));
			assertEquals("quit", f.getNewRecord(r.get(5, TimeUnit.SECONDS).getData()).getField("data").toString().trim());
			// Wait 0 returns null at once, so "quit" was taken exactly once.
			assertNull(kdq.read("PRT01", 0, "EQ"));
			for (int i = 0; i < 40; i++) kdq.write("PRT01", "r" + i);
			List<Future<List<String>>> readers = new ArrayList<>();
			for (int t = 0; t < 4; t++)
				readers.add(ex.submit(() -> {
					List<String> got = new ArrayList<>();
					// Each reader uses its own AS400 object and a lower-case path. 40 entries read
					// in all, 40 of them distinct, means none was read twice.
					for (KeyedDataQueueEntry e; (e = new KeyedDataQueue(new AS400("localhost", "MARIO", "segreto"), "/qsys.lib/sagagen.lib/ut298dta.dtaq").read("PRT01", 0, "EQ")) != null;)
						got.add(new String(e.getData(), "IBM280"));
					return got;
				}));
			Set<String> all = new HashSet<>();
			int n = 0;
			for (Future<List<String>> g : readers) {
				n += g.get().size();
				all.addAll(g.get());
			}
			assertEquals(40, n);
			assertEquals(40, all.size());
			// Draining PRT01 left the entry under the other key in place.
			assertEquals("go", new String(kdq.read("ALTRA", 1, "EQ").getData(), "IBM280"));
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	void hostDataConversionMatchesTheHostBytes() {
		RecordFormat f = new RecordFormat(); // as AS400RecordBuffer describes a video record
		CharacterFieldDescription c = new CharacterFieldDescription(new AS400Text(3, 1144), "T");
		c.setCCSID("1144");
		f.addFieldDescription(c);
		f.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(5, 2), "N"));
		com.ibm.as400.access.Record r = f.getNewRecord();
		r.setField("T", "A\u20ac");
		r.setField("N", new BigDecimal("-123.45"));
		// Three text bytes, the last a blank (0x40) padding the two characters, then 12345 packed
		// into three bytes with a negative sign nibble D.
		assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0x9F, 0x40, 0x12, 0x34, 0x5D }, r.getContents());
		assertEquals(new BigDecimal("-123.45"), f.getNewRecord(r.getContents()).getField("N"));
	}

	@Test
	void jdbcQueryRunsOnTheSystemsDatabaseWithLibrariesAsSchemas() throws Exception {
		// Each library folder becomes a schema at connect, so this one must exist first.
		Files.createDirectories(sys.resolve("QSYS.LIB/SAGADOC.LIB"));
		// No Class.forName: DriverManager loads the driver through its service file.
		assertTrue(DriverManager.getDriver("jdbc:as400://localhost") instanceof AS400JDBCDriver); // found by its service file
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:as400://localhost", "MARIO", "sbagliata"));
		try (Connection c = DriverManager.getConnection("jdbc:as400://localhost;naming=sql", "MARIO", "segreto");
				Statement s = c.createStatement()) {
			assertTrue(c instanceof AS400JDBCConnection);
			s.execute("CREATE TABLE SAGADOC.DOCUMENTI (ID INTEGER, NOME CHAR(10))");
			s.execute("INSERT INTO SAGADOC.DOCUMENTI VALUES (1, 'FATTURA')");
		}
		// libraries=SAGADOC makes SAGADOC the default schema, so DOCUMENTI needs no qualifier.
		try (Connection c = DriverManager.getConnection("jdbc:as400://localhost;libraries=SAGADOC", "MARIO", "segreto");
				ResultSet rs = c.createStatement().executeQuery("SELECT NOME FROM DOCUMENTI WHERE ID = 1")) {
			assertTrue(rs.next());
			// Trimmed, since CHAR(10) may come back padded.
			assertEquals("FATTURA", rs.getString(1).trim());
		}
	}
}
