package com.pelladex.print.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/**
 * Conversione di uno spool copiato con CPYSPLF CTLCHAR(*PRTCTL) in un documento Word
 * (.docx): ogni pagina dello spool e' una pagina A4 in carattere a spaziatura fissa,
 * orizzontale se la stampa e' piu' larga di 100 colonne.
 */
public class WordParser {

	/** lati del foglio A4 e margine, in ventesimi di punto */
	private static final int A4_SHORT = 11906, A4_LONG = 16838, MARGIN = 567;

	/**
	 * Converte il file.
	 * @param input		spool copiato (*PRTCTL)
	 * @param output	documento Word da generare
	 * @param len		lunghezza della pagina (righe)
	 * @param width		larghezza della pagina (colonne)
	 * @throws IOException	errore di lettura o scrittura
	 */
	public void parse(File input, File output, int len, int width) throws IOException {
		List<List<String>> pages = ExcelParser.readPages(input);
		// The caller's page size is a lower bound. Longer or wider pages in the file raise it.
		int rows = Math.max(len, 1), cols = Math.max(width, 1);
		for (List<String> page : pages) {
			rows = Math.max(rows, page.size());
			for (String l : page)
				cols = Math.max(cols, l.length());
		}
		// Above 100 columns the page turns landscape, and the sides are swapped.
		boolean landscape = cols > 100;
		int w = landscape ? A4_LONG : A4_SHORT, h = landscape ? A4_SHORT : A4_LONG;
		// Un carattere Courier e' largo 0,6 volte il corpo; corpo in mezzi punti, al massimo 12
		double size = Math.min(12, Math.min((w - 2 * MARGIN) / 20.0 / (0.6 * cols), (h - 2 * MARGIN) / 20.0 / (rows + 1)));
		// Rounded down to a half point. For example, portrait with 80 columns and 66 rows: width
		// gives 10772/20/48 ≈ 11.2 and height gives 15704/20/67 ≈ 11.7, so the size is 11.0.
		size = Math.floor(size * 2) / 2;
		try (XWPFDocument doc = new XWPFDocument()) {
			// One body-level section sets page size and margins for the whole document.
			CTSectPr sect = doc.getDocument().getBody().addNewSectPr();
			CTPageSz sz = sect.addNewPgSz();
			sz.setW(BigInteger.valueOf(w));
			sz.setH(BigInteger.valueOf(h));
			sz.setOrient(landscape ? STPageOrientation.LANDSCAPE : STPageOrientation.PORTRAIT);
			CTPageMar mar = sect.addNewPgMar();
			mar.setTop(BigInteger.valueOf(MARGIN));
			mar.setBottom(BigInteger.valueOf(MARGIN));
			mar.setLeft(BigInteger.valueOf(MARGIN));
			mar.setRight(BigInteger.valueOf(MARGIN));
			for (int p = 0; p < pages.size(); p++) {
				List<String> page = pages.get(p);
				// An empty page still gets one paragraph, so its page break is kept.
				for (int i = 0; i < Math.max(page.size(), 1); i++) {
					XWPFParagraph par = doc.createParagraph();
					par.setSpacingBefore(0);
					par.setSpacingAfter(0);
					// Exact line spacing equal to the font size keeps every row at the height used
					// in the size calculation.
					par.setSpacingBetween(size, LineSpacingRule.EXACT);
					// The first paragraph of each page after the first starts a new Word page.
					par.setPageBreak(p > 0 && i == 0);
					XWPFRun run = par.createRun();
					run.setFontFamily("Courier New"); //$NON-NLS-1$
					run.setFontSize(size);
					run.setText(page.isEmpty() ? "" : page.get(i)); //$NON-NLS-1$
				}
			}
			try (OutputStream out = new FileOutputStream(output)) {
				doc.write(out);
			}
		}
	}
}
