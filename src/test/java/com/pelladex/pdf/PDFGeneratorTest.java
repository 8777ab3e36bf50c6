package com.pelladex.pdf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.pelladex.common.pdf.ResourceConverter;
import com.pelladex.pdf.printer.PrintManager;
import com.pelladex.pdf.printer.PrinterParameters;
import com.pelladex.pdf.printer.exceptions.PrintStartException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFGeneratorTest {

	@TempDir
	Path dir;

	/**
	 * Testi per riga (dalla linea di base) con la loro inclinazione in gradi e immagini di una pagina, col numero di pixel
	 * blu e le barre (1 nero) a meta' altezza dell'ultima.
	 */
	static class Scan implements RenderListener {
		/**
		 * Key: page height minus BORDER minus baseline y, divided by ROW_MULT and rounded, so row
		 * 1 is the top row. Texts on one row are joined in drawing order.
		 */
		final Map<Integer, String> rows = new TreeMap<>();
		final Map<String, Long> angles = new TreeMap<>();
		int images, blue;
		String bars = "";
		private final float top;

		Scan(PdfReader r, int page) throws IOException {
			top = r.getPageSize(page).getHeight();
			new PdfReaderContentParser(r).processContent(page, this);
		}

		public void renderText(TextRenderInfo t) {
			float y = t.getBaseline().getStartPoint().get(1);
			Vector d = t.getBaseline().getEndPoint().subtract(t.getBaseline().getStartPoint());
			// Angle of the baseline vector, e.g. equal x and y steps give 45. Empty texts are
			// recorded here too.
			angles.put(t.getText(), Math.round(Math.toDegrees(Math.atan2(d.get(1), d.get(0)))));
			if (!t.getText().isEmpty())
				rows.merge(Math.round((top - PDFGenerator.BORDER - y) / (float) PDFGenerator.ROW_MULT), t.getText(), String::concat);
		}

		public void renderImage(ImageRenderInfo i) {
			try {
				BufferedImage bi = i.getImage().getBufferedImage();
				images++;
				// Reset for each image, so only the last image's middle line is kept. A pixel
				// whose low byte is below 128 counts as a bar.
				bars = "";
				for (int x = 0; x < bi.getWidth(); x++)
					bars += (bi.getRGB(x, bi.getHeight() / 2) & 0xff) < 128 ? "1" : "0";
				for (int x = 0; x < bi.getWidth(); x++)
					for (int y = 0; y < bi.getHeight(); y++)
						if ((bi.getRGB(x, y) & 0xffffff) == 0x0000ff) blue++;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public void beginTextBlock() {}

		public void endTextBlock() {}
	}

	private String file(String name, String... lines) throws IOException {
		// ISO-8859-1 keeps "à" and "è" one byte each in spool and resource files.
		return Files.write(dir.resolve(name), List.of(lines), ISO_8859_1).toString();
	}

	/** Spool di due pagine da 20 righe. */
	private String spool() throws IOException {
		// The first four characters control the line: "001 " skips to row 1, "   2" moves two rows
		// down. A skip back to row 1 starts page 2.
		return file("spool.prt", "001 FATTURA N. 1 PAGINA 1", "   2RIGA ARTICOLO UNO", "001 FATTURA N. 1 PAGINA 2", "   3TOTALE DOCUMENTO");
	}

	/** Risorse nel vecchio formato a colonne convertite in XML, piu' un barcode. */
	private String resources() throws Exception {
		Path png = dir.resolve("logo.png");
		BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 20);
		ImageIO.write(bi, "png", png.toFile());
		// From the assertions: the SQR box appears only on the first page, the text only on the
		// second, and the image on every page.
		String res = file("fattura.res",
				"SQR 0002 0002 0004 0030 01 0.00 0.00 1.00 0.90 0.90 0.90 true F    ",
				"TXT 0006 0010 14 S     F2;Qualità è tutto",
				"IMG 0008 0040 000020 000040 RGB A     " + png,
				"FNT F1");
		// convFile writes its output next to the input, with ".xml" added.
		new ResourceConverter().convFile(res);
		Path xml = Paths.get(res + ".xml");
		Files.writeString(xml, Files.readString(xml, ISO_8859_1).replace("</RESOURCE>", "<BARCODE><value>PELLA123</value>"
				+ "<type>CODE128</type><col>10</col><row>12</row><scope>2</scope></BARCODE></RESOURCE>"), ISO_8859_1);
		return xml.toString();
	}

	@Test
	void prtctlWithOverlaysBecomesPdf() throws Exception {
		String pdf = dir.resolve("out.pdf").toString();
		// 20 rows by 60 columns; with no cpi and no printer only the PDF is written.
		new PDFGenerator(spool(), pdf, 20, 60, resources(), null, null);
		PdfReader r = new PdfReader(pdf);
		assertEquals(2, r.getNumberOfPages());
		Scan p1 = new Scan(r, 1), p2 = new Scan(r, 2);
		assertEquals(Map.of(1, "FATTURA N. 1 PAGINA 1", 3, "RIGA ARTICOLO UNO"), p1.rows);
		assertEquals(Map.of(1, "FATTURA N. 1 PAGINA 2", 4, "TOTALE DOCUMENTO", 6, "Qualità è tutto"), p2.rows);
		// immagine su tutte le pagine, barcode solo sulla seconda, riquadro blu solo sulla prima
		assertEquals(1, p1.images);
		assertEquals(2, p2.images);
		// "RG" sets the stroke colour, here pure blue for the SQR box.
		assertTrue(new String(r.getPageContent(1), ISO_8859_1).contains("0.00 0.00 1.00 RG"));
		assertTrue(!new String(r.getPageContent(2), ISO_8859_1).contains("0.00 0.00 1.00 RG"));
	}

	@Test
	void printsPagesToFilePrinter() throws Exception {
		// GTK "Print to File" scrive output.pdf nella directory corrente
		Path printed = Paths.get("output.pdf");
		Files.deleteIfExists(printed);
		String pdf = dir.resolve("stampa.pdf").toString();
		PrinterParameters pp = new PrinterParameters();
		pp.setPrinterName("Print to File");
		pp.setPrintAsImage(true);
		try {
			new PDFGenerator(spool(), pdf, 20, 60, resources(), null, pp);
			// pagine stampate: il riquadro blu (ambito F) solo sulla prima
			PdfReader r = new PdfReader(printed.toString());
			assertEquals(2, r.getNumberOfPages());
			assertTrue(new Scan(r, 1).blue > 0);
			assertEquals(0, new Scan(r, 2).blue);
			// avvio fallito dopo l'apertura della stampante (un altro Display nel processo): nulla resta aperto
			Display other = new Display();
			try {
				PrintManager pm = new PrintManager();
				assertThrows(PrintStartException.class, () -> pm.init(pp));
				assertFalse(pm.close());
			} finally {
				other.dispose();
			}
		} finally {
			Files.deleteIfExists(printed);
		}
		// con la stampa come immagine il PDF e' rifatto dalle immagini delle pagine stampate
		PdfReader r = new PdfReader(pdf);
		assertEquals(2, r.getNumberOfPages());
		assertTrue(new Scan(r, 1).blue > 0);
		assertEquals(0, new Scan(r, 2).blue);
	}

	@Test
	void skipAndSpaceMakeRowsAndPages() throws Exception {
		String pdf = dir.resolve("regole.pdf").toString();
		// modello dinamico: un "*" in colonna 10 su ogni riga che inizia con "E"
		String res = file("dyn.xml", "<RESOURCE><TXT><col>10</col><row>0</row><text>*</text><scope>A</scope><ifDynamic>true</ifDynamic>"
				+ "<ifFromCol>1</ifFromCol><ifToCol>1</ifToCol><ifOperator>*EQUAL</ifOperator><ifValue>E</ifValue></TXT></RESOURCE>");
		new PDFGenerator(file("regole.prt",
				"001 A1", "   2B3", "   0    OVR", // due righe avanti, poi sovrastampa
				"005 C5", "003 D3", // salto a una riga precedente: nuova pagina
				"   3E6", "   3F1", // oltre le 8 righe: nuova pagina
				"006 G6", "006 H6", // salto alla riga corrente: nuova pagina
				"    I7"), pdf, 8, 20, res, "15", null);
		PdfReader r = new PdfReader(pdf);
		assertEquals(4, r.getNumberOfPages());
		assertEquals(Map.of(1, "A1", 3, "B3  OVR", 5, "C5"), new Scan(r, 1).rows);
		// E6 is 3 + 3; the "*" comes from the dynamic model because the line starts with E. F1
		// would be row 9, past 8, so it starts page 3.
		assertEquals(Map.of(3, "D3", 6, "*E6"), new Scan(r, 2).rows);
		assertEquals(Map.of(1, "F1", 6, "G6"), new Scan(r, 3).rows);
		assertEquals(Map.of(6, "H6", 7, "I7"), new Scan(r, 4).rows);
		// 15 cpi: colonne da 4.8 punti, corpo 8
		assertEquals(20 * 4.8f + 2 * PDFGenerator.BORDER, r.getPageSize(1).getWidth());
		assertTrue(new String(r.getPageContent(1), ISO_8859_1).contains("/F1 8 Tf"));
	}

	@Test
	void rotatedTextAndUpcBarcodeFollowTheirValues() throws Exception {
		String pdf = dir.resolve("ruota.pdf").toString();
		String res = file("ruota.xml", "<RESOURCE><TXT><col>10</col><row>5</row><text>OBLIQUO</text><scope>A</scope><degree>45</degree></TXT>"
				+ "<BARCODE><value>0425261</value><type>UPCE</type><col>1</col><row>8</row><scope>A</scope></BARCODE></RESOURCE>");
		new PDFGenerator(file("ruota.prt", "001 A1"), pdf, 20, 60, res, null, null);
		Scan s = new Scan(new PdfReader(pdf), 1);
		assertEquals(45L, s.angles.get("OBLIQUO"));
		// cifra di controllo 4, quella dell'UPC-A 04210000526 che l'UPC-E abbrevia
		assertEquals("101001110100100110111001001101101011110011001010101", s.bars);
	}
}
