package com.pelladex.intview.exports;

import static org.junit.jupiter.api.Assertions.*;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.properties.PropertiesManager;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.VideoManager;
import com.pelladex.intview.video.VideoRecord;
import com.pelladex.intview.websupport.ExportServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Screens sent as the host sends them (the display file of the video tests), then printed,
 * exported to Excel by the desktop strategy, and downloaded through ExportServlet.
 */
class ExportTest {
	Shell shell;
	VideoManager vm;
	/**
	 * The same display file loaded on its own, used only to build the record buffers the host
	 * would send.
	 */
	VideoFile host;

	@BeforeEach
	void setUp() throws Exception {
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		IntViewEnvironment.setClientLocale(Locale.ITALY);
		shell = new Shell(Display.getDefault());
		URL repo = new File("src/test/resources/com/pelladex/intview/video/").toURI().toURL();
		// A port from a socket closed at once, so the video manager gets a host address with
		// nothing listening on it.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		vm = new VideoManager(null, null);
		vm.addVideo(Locale.ITALY, "localhost", closed, repo, "IVTEST", "ENTRY", "TESTLIB");
		host = VideoFile.loadFromXML(new URL(repo, "IVTEST.xml"), null, "TESTLIB");
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	/**
	 * Builds a host message as a header followed by the record data, then loads it as the host's
	 * own would be. The header is four 10-character fields and a 5-digit record number: op
	 * "OUTPUT", rec "SFL01", rrn 3 gives "OUTPUT    IVTEST    SFL01     TESTLIB   00003". fv holds
	 * name/value pairs, so an odd length fails on the missing value.
	 */
	VideoRecord send(String op, String rec, int rrn, String ind, Object... fv) throws Exception {
		AS400RecordBuffer hb = host.getRecord(rec).getAsRecBuf(false);
		Ind in = new Ind(IndType.NORMAL);
		// An empty indicator string leaves every indicator off.
		if (!ind.isEmpty())
			in.setInd('1', ind);
		hb.setInd0199(in, rrn);
		for (int i = 0; i < fv.length; i += 2)
			hb.setFieldValue((String) fv[i], fv[i + 1], rrn);
		byte[] h = AS400TextConverter.toBytes(String.format("%-10s%-10s%-10s%-10s%05d", op, "IVTEST", rec, "TESTLIB", rrn), AS400GenericBuffer.HEADER_LEN);
		byte[] d = hb.getData(rrn), m = new byte[h.length + d.length];
		System.arraycopy(h, 0, m, 0, h.length);
		System.arraycopy(d, 0, m, h.length, d.length);
		AS400GenericBuffer gb = new AS400GenericBuffer();
		gb.loadData(m);
		vm.loadRecord(gb);
		return vm.getActiveRecord();
	}

	/**
	 * Five subfile records, then the control record with indicator 31 waiting for input.
	 */
	VideoRecord subfile() throws Exception {
		for (int i = 1; i <= 5; i++)
			send("OUTPUT", "SFL01", i, "", "ARTICO", "ART" + i);
		return send("INPUTWAIT", "CTL01", 0, "31");
	}

	@Test
	void desktopExcelExportOfSubfileAndRefusalOfPlainRecord() throws Exception {
		ExportManager em = new ExportManager(shell);
		// A second earlier, so a file system that keeps times in whole seconds still counts the
		// new file.
		long start = System.currentTimeMillis() - 1000;
		// Where no program opens .xls files the export reports a WARNING, but the file has already
		// been written.
		try {
			assertTrue(em.exportRequest(subfile(), ExportType.EXCEL, new Object[] { null }));
		} catch (ExportException e) {
			assertEquals(ExceptionType.WARNING, e.getType(), "only the missing .xls program may be reported");
		}
		File xls = null;
		// Only the newest intviewTmp*.xls written since the start counts; files from earlier runs
		// are skipped.
		for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("intviewTmp") && n.endsWith(".xls")))
			if (f.lastModified() >= start && (xls == null || f.lastModified() > xls.lastModified()))
				xls = f;
		assertNotNull(xls);
		try (InputStream is = new FileInputStream(xls); HSSFWorkbook wb = new HSSFWorkbook(is)) {
			Sheet sh = wb.getSheet("IVTEST");
			assertEquals("OPZ", sh.getRow(0).getCell(0).getStringCellValue(), "no heading above OPZ: its name");
			assertEquals("Articolo", sh.getRow(0).getCell(1).getStringCellValue(), "the control record's constant above ARTICO");
			assertEquals(5, sh.getLastRowNum(), "every subfile record, not only the page shown");
			assertEquals("ART5", sh.getRow(5).getCell(1).getStringCellValue());
		}
		xls.delete();
		VideoRecord entry = send("INPUTWAIT", "ENTRY", 0, "");
		// A record that is not a subfile control is refused with a WARNING.
		ExportException e = assertThrows(ExportException.class, () -> em.exportRequest(entry, ExportType.EXCEL, null));
		assertEquals(ExceptionType.WARNING, e.getType());
	}

	@Test
	void screenPrintedOnTheFilePrinter() throws Exception {
		// Printing to file may write either of these places; both are cleared so only this run's
		// output is found.
		File[] out = { new File(System.getProperty("user.dir"), "output.pdf"), new File(System.getProperty("user.home"), "Documents/output.pdf") };
		for (File f : out)
			f.delete();
		VideoRecord entry = send("INPUTWAIT", "ENTRY", 0, "", "CODCLI", "C00001", "IMPORTO", new BigDecimal("1234.50"));
		assertTrue(new ExportManager(shell).exportRequest(entry, ExportType.PRINTER, null));
		// GTK writes the file from the event loop
		File pdf = null;
		// Polls for up to 10 s while dispatching events. A file counts only once it ends with
		// %%EOF, so a half-written PDF is not read; ISO-8859-1 decodes any byte.
		for (long t = System.currentTimeMillis(); pdf == null && System.currentTimeMillis() - t < 10000;) {
			if (!shell.getDisplay().readAndDispatch())
				Thread.sleep(20);
			for (File f : out)
				if (f.isFile() && new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").trim().endsWith("%%EOF"))
					pdf = f;
		}
		assertNotNull(pdf);
		PdfReader r = new PdfReader(pdf.getPath());
		String text = PdfTextExtractor.getTextFromPage(r, 1);
		r.close();
		pdf.delete();
		// Italian locale: 1234.50 is printed as 1.234,50.
		assertTrue(text.matches("(?s).*Cliente\\s+C00001.*1\\.234,50.*"), text);
	}

	@Test
	void draggedRegionCopiedToClipboardAndInputSavedAsDefaults() throws Exception {
		Properties p = new Properties();
		// Loads the default properties so buildVideo finds video and environment settings; session
		// 1 of the multi-session set is used.
		p.loadFromXML(getClass().getResourceAsStream("/resources/dft.xml"));
		PropertiesManager pm = new PropertiesManager();
		pm.loadFromProperties(p, shell.getDisplay());
		IntViewEnvironment.setProperties(pm.getVideoProperties(), pm.getEnvironmentProperties(), pm.getMultiSessProperties().get(1));
		shell.setSize(900, 600);
		Canvas video = new Canvas(shell, SWT.NONE);
		video.setSize(900, 600);
		VideoRecord entry = send("INPUTWAIT", "ENTRY", 0, "", "CODCLI", "C00001", "IMPORTO", new BigDecimal("1234.50"));
		IntViewEnvironment.buildVideo(video, entry, null, false);
		video.layout(true, true);
		Rectangle sel = null;
		for (VideoField vf : entry.getFields())
			if (vf.getFieldName().equals("Cliente") || vf.getFieldName().equals("CODCLI")) {
				Rectangle b = vf.getCustomWidgetAttached().getInternalWidget().getBounds();
				sel = sel == null ? b : sel.union(b);
			}
		// the drag ends inside CODCLI, above IMPORTO
		assertTrue(new ExportManager(shell).exportRequest(entry, ExportType.COPY, new Object[] { null, sel.x + 2, sel.y + 2, sel.x + sel.width - 2, sel.y + sel.height - 2 }));
		assertEquals("Cliente   C00001", new Clipboard(shell.getDisplay()).getContents(TextTransfer.getInstance()));

		String home = System.getProperty("user.home");
		// user.home points to a temporary directory so the defaults file lands there. It is
		// restored in finally so later tests see the real home.
		System.setProperty("user.home", Files.createTempDirectory("ivhome").toString());
		try {
			ExportToken et = new ExportToken();
			et.setRecord(entry);
			DefaultsHandler dh = new DefaultsHandler();
			dh.setToken(et);
			assertTrue(dh.export());
			p = new Properties();
			p.loadFromXML(Files.newInputStream(Path.of(System.getProperty("user.home"), "intview/defaults/IVTEST.xml")));
			assertEquals("C00001", p.getProperty("ENTRY.CODCLI"));
			assertFalse(p.containsKey("ENTRY.IMPORTO"), "output fields are not defaults");
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void exportServletDownloadsTheHandlerInTheSession() throws Exception {
		PrinterHandlerWeb h = new PrinterHandlerWeb();
		ExportToken et = new ExportToken();
		et.setRecord(send("INPUTWAIT", "ENTRY", 0, "", "CODCLI", "C00001"));
		h.setToken(et);
		Server server = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addServlet(ExportServlet.class, "/export");
		// This servlet only puts the handler in the session under "iwexport". The first request to
		// /export comes before it and must get an empty body.
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				req.getSession().setAttribute("iwexport", h);
			}
		}), "/put");
		server.setHandler(ctx);
		server.start();
		try {
			String base = server.getURI().toString();
			// The cookie manager keeps the session cookie, so /put and /export share one session.
			HttpClient c = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			HttpResponse<byte[]> r = c.send(HttpRequest.newBuilder(URI.create(base + "export")).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(0, r.body().length, "nothing to download before the dialog puts it in the session");
			c.send(HttpRequest.newBuilder(URI.create(base + "put")).build(), HttpResponse.BodyHandlers.discarding());
			r = c.send(HttpRequest.newBuilder(URI.create(base + "export")).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals("application/pdf", r.headers().firstValue("Content-Type").get());
			assertTrue(r.headers().firstValue("Content-Disposition").get().startsWith("inline"));
			PdfReader pr = new PdfReader(r.body());
			// Non-breaking spaces become plain spaces so the column check can match.
			String text = PdfTextExtractor.getTextFromPage(pr, 1).replace('\u00A0', ' ');
			assertTrue(text.contains("\n Cliente   C00001\n"), "the screen's columns kept: " + text);
		} finally {
			server.stop();
		}
	}
}
