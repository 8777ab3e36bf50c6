package com.pelladex.print;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.OutputQueue;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The spooled-file jobs of SpoolUI, through SpoolManager and its dialogs, against the IBM i stand-in. */
class SpoolManagerTest {

	@TempDir
	static Path tmp;
	static FtpServer ftp;
	static String home;
	static Display display;
	static Shell shell;
	Path outq;
	AS400 as400;
	SpoolManager sm;

	@BeforeAll
	static void server() throws Exception {
		home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.toString());
		System.setProperty("ibmi.standin.dir", tmp.resolve("standin").toString());
		ftp = standin.IBMiStandIn.startFtp("localhost", 21);
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterAll
	static void stop() {
		ftp.stop();
		shell.dispose();
		System.setProperty("user.home", home);
	}

	/** Writes the host: users, serial number, queue PRT01 with three spooled files and an empty PRT02. */
	@BeforeEach
	void host() throws Exception {
		Path sys = tmp.resolve("standin/localhost");
		org.apache.commons.io.FileUtils.deleteDirectory(sys.toFile());
		Files.createDirectories(sys.resolve("QSYS.LIB/QUSRSYS.LIB/PRT02.OUTQ"));
		Files.writeString(sys.resolve("users.txt"), "QPGMR SECRET\nROSSI PWD\n");
		Files.writeString(sys.resolve("system.properties"), "QSRLNBR=1234567\n");
		outq = Files.createDirectories(sys.resolve("QSYS.LIB/QGPL.LIB/PRT01.OUTQ"));
		spool("a", "name=FATTURE\nnumber=1\njob=JOBA\nuser=QPGMR\njobnumber=000100\ndate=1240315\npages=10\nuserdata=FATT\n",
				"FATTURE DEL MESE\n\nART001    Viti            1.234,50\nART002    Dadi              12,00-\fFATTURE DEL MESE\n\nART003    Rondelle           7,25\n");
		spool("b", "name=BOLLE\nnumber=2\njob=JOBB\nuser=QPGMR\njobnumber=000200\ndate=1240101\npages=9\nhold=*YES\n"
				+ "message=Caricare il modulo (G C)\nmessageid=CPA3394\n", "BOLLA 1\n");
		spool("c", "name=ORDINI\nnumber=1\njob=JOBC\nuser=ROSSI\njobnumber=000300\ndate=1240201\ndevtype=*AFPDS\n", "ORDINE 1\n");
		as400 = new AS400("localhost", "QPGMR", "SECRET");
		sm = new SpoolManager("*ALL");
		sm.loadSpools(as400);
		sm.sort(PrintSortOrder.printEN);
	}

	void spool(String f, String props, String text) throws Exception {
		Files.writeString(outq.resolve(f + ".properties"), props);
		Files.writeString(outq.resolve(f + ".txt"), text);
	}

	/** Runs the action on the next modal dialog that opens, then presses its OK. */
	static void onDialog(Consumer<Shell> action) {
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (s.isVisible() && (s.getStyle() & SWT.APPLICATION_MODAL) != 0) {
						action.accept(s);
						((Button) find(s, Button.class, 0, "OK")).notifyListeners(SWT.Selection, new Event());
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	/** The n-th control of the type in the dialog (a Button also by its text). */
	static Control find(Composite c, Class<?> type, int n, String text) {
		for (Control k : c.getChildren()) {
			if (type.isInstance(k) && (text == null || text.equals(((Button) k).getText())) && n-- == 0)
				return k;
			if (k instanceof Composite && !(k instanceof Spinner || k instanceof Combo)) {
				Control r = find((Composite) k, type, n, text);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	String[] column(int col) {
		String[] r = new String[sm.getRowCount()];
		for (int i = 0; i < r.length; i++)
			r[i] = (String) sm.getValueAt(i, col);
		return r;
	}

	File convert(int row, PrintDocType type, String name) throws Exception {
		PropertyManager pm = new PropertyManager(shell);
		pm.setSysname("localhost");
		pm.setUser("QPGMR");
		pm.setPassword("SECRET");
		File f = tmp.resolve(name).toFile();
		sm.getPcSpoolFile(row, as400, f, type, null, null, pm, shell, false, null, false);
		return f;
	}

	@Test
	void listLoadsSortsAndFilters() throws Exception {
		assertArrayEquals(new String[] { "BOLLE", "FATTURE", "ORDINI" }, column(0));
		assertArrayEquals(new String[] { "01/01/24", "15/03/24", "01/02/24" }, column(4));
		assertEquals("PRT01", sm.getValueAt(0, 6));
		assertEquals("Caricare il modulo (G C)", sm.getValueAt(0, 10));
		sm.sort(PrintSortOrder.pageEN); // 1 page, then 9 before 10 (numeric, not text order)
		assertArrayEquals(new String[] { "ORDINI", "BOLLE", "FATTURE" }, column(0));
		sm.sort(PrintSortOrder.holdEN); // stable: equal keys keep the list order
		assertArrayEquals(new String[] { "no", "no", "si" }, column(5));
		sm.sort(PrintSortOrder.dateEN);
		assertArrayEquals(new String[] { "BOLLE", "ORDINI", "FATTURE" }, column(0));
		sm.setUser("ROSSI");
		sm.loadSpools(as400);
		assertArrayEquals(new String[] { "ORDINI" }, column(0));
		sm.setUser("QPGMR");
		sm.loadSpools(as400);
		assertEquals(2, sm.getRowCount());
	}

	@Test
	void convertsToPdf() throws Exception {
		PdfReader r = new PdfReader(convert(1, PrintDocType.PDF, "f.pdf").getPath());
		assertEquals(2, r.getNumberOfPages());
		assertTrue(PdfTextExtractor.getTextFromPage(r, 1).contains("Viti"));
		assertTrue(PdfTextExtractor.getTextFromPage(r, 2).contains("Rondelle"));
		r.close();
		r = new PdfReader(convert(2, PrintDocType.PDF, "o.pdf").getPath()); // not *SCS: page images
		assertEquals(1, r.getNumberOfPages());
		r.close();
	}

	@Test
	void convertsToExcelWithSchema() throws Exception {
		onDialog(s -> {
			((Text) find(s, Text.class, 1, null)).setText("1, 11,27");
			((Spinner) find(s, Spinner.class, 0, null)).setSelection(3);
			((Button) find(s, Button.class, 0, null)).setSelection(true);
		});
		try (var wb = WorkbookFactory.create(convert(1, PrintDocType.XLS, "f.xlsx"))) {
			Sheet sh = wb.getSheet("FATTURE");
			assertEquals(3, sh.getPhysicalNumberOfRows()); // rows 1-2 of each page left out
			assertEquals("ART001", sh.getRow(0).getCell(0).getStringCellValue());
			assertEquals("Viti", sh.getRow(0).getCell(1).getStringCellValue());
			assertEquals(1234.5, sh.getRow(0).getCell(2).getNumericCellValue());
			assertEquals(-12.0, sh.getRow(1).getCell(2).getNumericCellValue());
		}
		assertTrue(Files.exists(tmp.resolve(".vela/patterns/FATTURE_FATT.pattern")));
		// the stored schema is used again without asking: the .xls has the same cells
		try (var wb = WorkbookFactory.create(convert(1, PrintDocType.XLS, "f.xls"))) {
			assertEquals(7.25, wb.getSheetAt(0).getRow(2).getCell(2).getNumericCellValue());
		}
	}

	@Test
	void convertsToWord() throws Exception {
		try (XWPFDocument d = new XWPFDocument(Files.newInputStream(convert(1, PrintDocType.DOC, "f.docx").toPath()))) {
			String text = String.join("\n", d.getParagraphs().stream().map(XWPFParagraph::getText).toList());
			assertTrue(text.contains("ART001    Viti            1.234,50"), text);
			assertEquals(1, d.getParagraphs().stream().filter(XWPFParagraph::isPageBreak).count());
		}
	}

	@Test
	void convertsToTiff() throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(convert(1, PrintDocType.TIF, "f.tif"))) {
			ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
			r.setInput(in);
			assertEquals(2, r.getNumImages(true));
		}
	}

	@Test
	void deletes() throws Exception {
		sm.delSpoolFile(1);
		assertFalse(Files.exists(outq.resolve("a.txt")));
		sm.loadSpools(as400);
		assertEquals(2, sm.getRowCount());
	}

	@Test
	void holdsAndReleases() throws Exception {
		sm.hldSpoolFile(0);
		sm.hldSpoolFile(1);
		sm.loadSpools(as400);
		sm.sort(PrintSortOrder.printEN);
		assertArrayEquals(new String[] { "no", "si", "no" }, column(5));
	}

	@Test
	void movesToAnotherQueue() throws Exception {
		onDialog(s -> ((List) find(s, List.class, 0, null)).select(1));
		OutputQueue q = new QueueManagerUI(new QueueManager(as400), shell).open();
		sm.getSpoolFile(1).move(q);
		sm.loadSpools(as400);
		sm.sort(PrintSortOrder.printEN);
		assertArrayEquals(new String[] { "PRT01", "PRT02", "PRT01" }, column(6));
	}

	@Test
	void answersTheMessage() throws Exception {
		onDialog(s -> ((Text) find(s, Text.class, 0, null)).setText("G"));
		String ans = new PrintMessaggeUI(shell).open(sm.getSpoolFile(0).getMessage().getText());
		sm.rplySpoolFileMsg(0, ans);
		assertTrue(Files.readString(outq.resolve("b.properties")).contains("reply=G"));
		assertNull(sm.getSpoolFile(0).getMessage());
	}

	@Test
	void changesAttributes() throws Exception {
		PrintProperties pp = sm.getPrintProperties(1);
		assertEquals(10, pp.getPages());
		onDialog(s -> {
			((Spinner) find(s, Spinner.class, 0, null)).setSelection(3);
			((Text) find(s, Text.class, 0, null)).setText("NUOVO");
		});
		new PrintPropertiesUI(pp, shell).open();
		sm.setPrintProperties(1, pp);
		PrintProperties read = sm.getPrintProperties(1);
		assertEquals(3, read.getCopies());
		assertEquals("NUOVO", read.getUserData());
	}
}
