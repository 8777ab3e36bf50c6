package com.pelladex.print.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.KeyedDataQueue;
import com.icegreen.greenmail.util.GreenMail;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.print.logs.LogUI;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.Supplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The print server as a daemon (SpoolServer's main in its own process and folder) against the IBM i
 * stand-in, GreenMail and an FTP server; its monitor and log viewer in this process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpoolServerTest {

	@TempDir
	static Path root;
	static Process server;
	static GreenMail mail;
	static FtpServer hostFtp, ftp;
	static int port, smtp, ftpPort;

	@BeforeAll
	static void start() throws Exception {
		Path sys = Files.createDirectories(root.resolve("ibmi/localhost"));
		Files.writeString(sys.resolve("users.txt"), "MARIO segreto\n");
		Path q = Files.createDirectories(sys.resolve("QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ"));
		Files.writeString(q.resolve("fatt.txt"), "FATTURA 1\n\n     riga 3\n\fPAGINA 2\n");
		Files.writeString(q.resolve("fatt.properties"), "name=QSYSPRT\nnumber=3\njob=QPADEV0001\nuser=MARIO\njobnumber=123456\n");
		System.setProperty("ibmi.standin.dir", root.resolve("ibmi").toString());
		hostFtp = standin.IBMiStandIn.startFtp("localhost", 21);
		mail = new GreenMail(new ServerSetup(smtp = free(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setPort(ftpPort = free());
		f.addListener("default", l.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName("carica");
		u.setPassword("pwd");
		u.setHomeDirectory(Files.createDirectories(root.resolve("ftp")).toString());
		u.setAuthorities(List.<Authority>of(new WritePermission()));
		um.save(u);
		f.setUserManager(um);
		(ftp = f.createServer()).start();
		Path srv = Files.createDirectories(root.resolve("srv/.vela"));
		Files.writeString(Files.createDirectories(root.resolve("firme")).resolve("FIRMA.html"), "<p>[CONTENT]</p><b>Ufficio vendite</b>");
		Files.writeString(srv.resolve("vela.properties"), "system.name=localhost\nsystem.user=MARIO\nsystem.password="
				+ TextEncoder.encode("segreto") + "\nprint.port=" + (port = free()) + "\nmail.retry.nbr=0\nmail.signature="
				+ root.resolve("firme").toString().replace("\\", "/") + "\n");
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader cl = SpoolServerTest.class.getClassLoader(); cl != null; cl = cl.getParent())
			if (cl instanceof URLClassLoader)
				for (URL url : ((URLClassLoader) cl).getURLs())
					cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
		server = new ProcessBuilder("java", "-cp", cp.toString(), "-Duser.home=" + root.resolve("srv"), "-Dibmi.standin.dir=" + root.resolve("ibmi"),
				"-Dnexmo.outbox.dir=" + root.resolve("sms"), SpoolServer.class.getName()).directory(root.resolve("srv").toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("server.out").toFile()).start();
		for (int p : new int[] { port, SpoolServer.LOG_PORT })
			waitFor(() -> {
				try (Socket s = new Socket("127.0.0.1", p)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
	}

	@AfterAll
	static void stop() throws Exception {
		server.destroy();
		mail.stop();
		ftp.stop();
		hostFtp.stop();
		System.out.println(Files.readString(root.resolve("server.out")));
	}

	static final String SPOOL = "§prtf QSYSPRT§type PDF§job QPADEV0001§usr MARIO§jobn 123456§prtn 3§len 66§width 80§nomf fattura.pdf";

	@Test
	@Order(1)
	void printRequestConvertsMailsSavesUploadsAndSendsSms() throws Exception {
		Path saved = root.resolve("salvati");
		assertEquals(List.of("200 OK", "200 OK", "200 OK", "200 OK", "200 See you"), session(SPOOL, "§mitt ufficio@pelladex.test§dest cliente@pelladex.test"
				+ "§sogg Fattura 1§text Gentile cliente,&nin allegato la fattura.§smtp 127.0.0.1:" + smtp + "§tipa NONE§sin firma§dir " + saved,
				"§smsf Pelladex§smsn 393331234567§smst Fattura&ninviata§smsu chiave§smsp segreto", "go"));
		assertTrue(mail.waitForIncomingEmail(1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("Fattura 1", m.getSubject());
		Map<String, Object> parts = new HashMap<>();
		parts(m, parts);
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader((byte[]) parts.get("fattura.pdf")), 1).contains("FATTURA 1"));
		assertEquals("<p>Gentile cliente,<br>in allegato la fattura.</p><b>Ufficio vendite</b>", parts.get("text/html"));
		assertTrue(Files.readString(saved.resolve("fattura.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		Path[] sms = Files.list(root.resolve("sms")).toArray(Path[]::new);
		assertEquals(1, sms.length);
		Properties p = new Properties();
		p.load(new FileReader(sms[0].toFile()));
		assertEquals("393331234567/Pelladex/Fattura\ninviata", p.getProperty("to") + "/" + p.getProperty("from") + "/" + p.getProperty("text"));

		assertEquals(List.of("200 OK", "200 OK", "200 OK", "200 See you"), session(SPOOL, "dir ftp://carica:pwd@127.0.0.1:" + ftpPort + "/stampe/2024", "go"));
		assertTrue(Files.readString(root.resolve("ftp/stampe/2024/fattura.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	@Order(2)
	void dataQueueRequestIsAnsweredOnUT298ANS() throws Exception {
		AS400 as400 = new AS400("localhost", "MARIO", "segreto");
		KeyedDataQueue in = new KeyedDataQueue(as400, "/QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ");
		KeyedDataQueue ans = new KeyedDataQueue(as400, "/QSYS.LIB/SAGAGEN.LIB/UT298ANS.DTAQ");
		in.write("", "J654321");
		for (String r : (SPOOL + "§dir " + root.resolve("coda")).substring(1).split("§"))
			in.write("J654321", r);
		for (String r : new String[] { "nonso", "go", "go", "quit" })
			in.write("J654321", r);
		List<String> got = new ArrayList<>();
		for (int i = 0; i < 14; i++) {
			byte[] d = ans.read("J654321", 60, "EQ").getData();
			got.add(new AS400Text(d.length, as400).toObject(d, 0).toString().trim());
		}
		assertEquals(Collections.nCopies(10, "200 OK"), got.subList(0, 10));
		assertEquals(List.of("500 BAD REQUEST", "200 OK", "200 OK", "200 See you"), got.subList(10, 14));
		assertTrue(Files.exists(root.resolve("coda/fattura.pdf")));
	}

	@Test
	@Order(3)
	void wrongRequestIsAnswered500() throws Exception {
		// a request without its value is refused; an attribute may have an empty value
		assertEquals(List.of("200 OK", "500 BAD REQUEST", "500 BAD REQUEST", "200 OK", "200 See you"),
				session("usr MARIO", "stampa tutto", "tipa", "datt CLIENTE"));
	}

	@Test
	@Order(4)
	void monitorShowsTheEventsLive() throws Exception {
		// a client that breaks off before its first line and one that sends none stop no other client
		Socket reset = new Socket("127.0.0.1", SpoolServer.LOG_PORT), silent = new Socket("127.0.0.1", SpoolServer.LOG_PORT);
		reset.setSoLinger(true, 0);
		reset.close();
		Display d = ui(() -> new SpoolServerUI("localhost"));
		waitFor(() -> rows(d).stream().anyMatch(r -> r.contains("Collegato al server localhost")));
		session("usr MARIO");
		waitFor(() -> rows(d).stream().anyMatch(r -> r.contains("Fine connessione con host 127.0.0.1")));
		assertTrue(rows(d).stream().anyMatch(r -> r.contains("Apertura connessione con host 127.0.0.1")));
		assertFalse(rows(d).stream().anyMatch(r -> r.contains("usr MARIO")), "details only in verbose");
		d.syncExec(() -> d.getShells()[0].dispose());
		waitFor(d::isDisposed); // one display at a time
		silent.close();
	}

	@Test
	@Order(5)
	void logViewerFindsEventsByDateAndType() throws Exception {
		Display d = ui(() -> new LogUI("localhost"));
		assertEquals(List.of(), search(d, 0, "Posta"));
		List<String> mails = search(d, 1, "Posta");
		assertEquals(1, mails.size(), mails.toString());
		assertTrue(mails.get(0).startsWith("Destinatario:cliente@pelladex.test;") && mails.get(0).endsWith("Messaggio inviato correttamente"));
		List<String> err = search(d, 1, "Err");
		assertEquals(2, err.size(), err.toString()); // the wrong request over the port and on the data queue
		assertTrue(err.stream().allMatch(e -> e.contains("Errore comunicazioni con host") && e.endsWith(" - 500")));
		d.syncExec(() -> assertEquals(d.getSystemColor(SWT.COLOR_RED), table(d).getItem(0).getBackground()));
		// each conversion's events are logged once: two over the port, two on the data queue
		assertEquals(4, search(d, 1, "Info").stream().filter(r -> r.contains("DETT Reperimento informazioni dettagliate spool")).count());
		d.syncExec(() -> d.getShells()[0].dispose());
		waitFor(d::isDisposed); // one display at a time
	}

	@Test
	@Order(6)
	void failedConversionIsAnswered500AndSendsNoMail() throws Exception {
		List<String> r = session(SPOOL.replace("prtn 3", "prtn 4"), "§mitt ufficio@pelladex.test§dest cliente@pelladex.test§smtp 127.0.0.1:" + smtp + "§tipa NONE", "go");
		assertTrue(r.get(2).startsWith("500 BAD REQUEST:"), r.toString());
		assertEquals(1, mail.getReceivedMessages().length);
	}

	/** Sets both dates (today, or yesterday with today 0), checks only the named type and searches. */
	static List<String> search(Display d, int today, String type) throws Exception {
		d.syncExec(() -> {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, today - 1);
			ToolBar bar = (ToolBar) d.getShells()[0].getChildren()[0];
			for (Control dt : bar.getChildren())
				if (dt instanceof DateTime)
					((DateTime) dt).setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			for (ToolItem ti : bar.getItems())
				if ((ti.getStyle() & SWT.CHECK) != 0)
					ti.setSelection(ti.getText().equals(type));
			for (ToolItem ti : bar.getItems())
				if (ti.getText().equals("Ricerca"))
					ti.notifyListeners(SWT.Selection, new Event());
		});
		Thread.sleep(1500);
		return rows(d);
	}

	/** Sends the requests (§ before each of a group) over the print port, then quit; returns the answers. */
	static List<String> session(String... requests) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(60000);
			Writer w = new OutputStreamWriter(s.getOutputStream(), "IBM850");
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			List<String> res = new ArrayList<>();
			for (String req : requests) {
				w.write(req + "\n");
				w.flush();
				res.add(r.readLine());
			}
			w.write("quit\n");
			w.flush();
			res.add(r.readLine());
			return res;
		}
	}

	static void parts(Part p, Map<String, Object> res) throws Exception {
		if (p.getContent() instanceof Multipart)
			for (int i = 0; i < ((Multipart) p.getContent()).getCount(); i++)
				parts(((Multipart) p.getContent()).getBodyPart(i), res);
		else if (p.getFileName() != null)
			res.put(p.getFileName(), p.getInputStream().readAllBytes());
		else
			res.put(p.getContentType().replaceAll(";.*", ""), p.getContent());
	}

	/** Runs the window's constructor (its own event loop) on a thread; returns its display once shown. */
	static Display ui(Runnable window) throws Exception {
		Thread t = new Thread(window);
		t.setDaemon(true);
		t.start();
		waitFor(() -> {
			Display d = Display.findDisplay(t);
			boolean[] shown = { false };
			try {
				d.syncExec(() -> shown[0] = d.getShells().length > 0 && d.getShells()[0].isVisible());
			} catch (RuntimeException notYet) {
			}
			return shown[0];
		});
		return Display.findDisplay(t);
	}

	static Table table(Display d) {
		for (Control c : d.getShells()[0].getChildren())
			if (c instanceof Table)
				return (Table) c;
		return null;
	}

	static List<String> rows(Display d) {
		List<String> res = new ArrayList<>();
		d.syncExec(() -> {
			for (TableItem i : table(d).getItems())
				res.add(i.getText());
		});
		return res;
	}

	static void waitFor(Supplier<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !cond.get(); Thread.sleep(200))
			assertTrue(System.currentTimeMillis() < end, "timeout");
	}

	static int free() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
