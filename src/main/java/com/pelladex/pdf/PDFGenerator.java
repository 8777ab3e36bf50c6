package com.pelladex.pdf;

import com.pelladex.pdf.printer.PrinterParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversione in PDF di uno spool copiato con CPYSPLF CTLCHAR(*PRTCTL): ogni record ha
 * 4 caratteri di controllo prima della riga di stampa. I caratteri 1-3 sono la riga a cui
 * saltare prima di stampare (blank se nessun salto), il carattere 4 il numero di righe da
 * avanzare prima di stampare (0 sovrastampa la riga corrente). Un salto a una riga non
 * successiva alla corrente, o un avanzamento oltre la lunghezza pagina, inizia una nuova
 * pagina. La conversione avviene nel costruttore; se sono indicati i parametri di stampa
 * il documento e' anche stampato.
 */
public class PDFGenerator {

	/**
	 * caratteri per pollice se non indicati
	 */
	public static final double DEFAULT_CPI = 10;

	/**
	 * punti per riga: 6 righe per pollice
	 */
	public static final double ROW_MULT = 12;

	/**
	 * bordo della pagina in punti
	 */
	public static final int BORDER = 20;

	/**
	 * Converte lo spool in PDF
	 * 
	 * @param in
	 *            file *PRTCTL
	 * @param out
	 *            file PDF da generare
	 * @param len
	 *            lunghezza pagina in righe
	 * @param width
	 *            larghezza pagina in colonne
	 * @param resource
	 *            file XML delle risorse esterne, null se nessuno
	 * @param cpi
	 *            caratteri per pollice, null per il valore di default
	 * @param printerParameters
	 *            parametri di stampa, null per non stampare
	 */
	public PDFGenerator(String in, String out, int len, int width, String resource, String cpi,
			PrinterParameters printerParameters) throws Exception {
		if (len <= 0) {
			throw new IllegalArgumentException("Lunghezza pagina non valida: " + len);
		}
		// A null or blank cpi gives 10, and a non-numeric one throws NumberFormatException. At 15
		// cpi a column is 72/15 = 4.8 points and the font size is 8.
		double c = (cpi == null || cpi.trim().isEmpty()) ? DEFAULT_CPI : Double.parseDouble(cpi.trim());
		// I caratteri Courier sono larghi 0.6 volte il corpo: a 10 cpi 7.2 punti, corpo 12
		PDFParms parms = new PDFParms(72 / c, ROW_MULT, BORDER, Long.toString(Math.round(72 / c / 0.6)));
		PDFManager manager = new PDFManager(new PDFFactory(parms), len, width, resource);
		for (List<List<String>> page : readPages(in, len)) {
			String[] content = new String[len];
			// Each row's overprinted text is merged first, because every addRow call receives the
			// whole page content.
			for (int r = 0; r < len; r++) {
				content[r] = "";
				for (String s : page.get(r)) {
					content[r] = merge(content[r], s);
				}
			}
			// Tutte le righe, anche vuote, dalla 1: ogni pagina riparte da una riga minore
			// dell'ultima della precedente e la collection apre la pagina nuova
			for (int r = 0; r < len; r++) {
				if (page.get(r).isEmpty()) {
					manager.addRow("", r + 1, content);
				}
				for (String s : page.get(r)) {
					manager.addRow(s, r + 1, content);
				}
			}
		}
		// The print settings are filled only after the conversion. The job name defaults to the
		// output file name, e.g. "report.pdf".
		if (printerParameters != null) {
			printerParameters.setPageRows(len);
			printerParameters.setPageCols(width);
			printerParameters.setPDFParms(parms);
			if (printerParameters.getPrintJobName() == null) {
				printerParameters.setPrintJobName(new File(out).getName());
			}
		}
		try (FileOutputStream fos = new FileOutputStream(out)) {
			manager.generatePDF(out, fos, printerParameters);
		}
	}

	/**
	 * Legge il file *PRTCTL in pagine di len righe; ogni riga ha i testi stampati su di
	 * essa nell'ordine del file (piu' di uno se sovrastampata).
	 */
	private static List<List<List<String>>> readPages(String in, int len) throws IOException {
		List<List<List<String>>> pages = new ArrayList<List<List<String>>>();
		List<List<String>> page = null;
		int line = 0;
		// ISO-8859-1 maps every byte to a character, so reading never fails on unexpected bytes.
		try (BufferedReader br = Files.newBufferedReader(Paths.get(in), StandardCharsets.ISO_8859_1)) {
			String rec;
			while ((rec = br.readLine()) != null) {
				// Records are padded to 4 characters, so an empty record advances one line and
				// stores an empty text.
				String ctl = String.format("%-4.4s", rec);
				String skip = ctl.substring(0, 3).trim();
				String space = ctl.substring(3).trim();
				if (!skip.isEmpty()) {
					int to = Integer.parseInt(skip);
					if (page == null || to <= line) {
						page = newPage(pages, len);
					}
					line = to;
				} else {
					if (page == null) {
						page = newPage(pages, len);
					}
					line += space.isEmpty() ? 1 : Integer.parseInt(space);
					for (; line > len; line -= len) {
						page = newPage(pages, len);
					}
				}
				if (line <= len) {
					page.get(Math.max(line, 1) - 1).add(rec.length() > 4 ? rec.substring(4).stripTrailing() : "");
				}
			}
		}
		return pages;
	}

	private static List<List<String>> newPage(List<List<List<String>>> pages, int len) {
		List<List<String>> page = new ArrayList<List<String>>();
		// Every page has exactly len rows, so rows 0..len-1 can be indexed without checks.
		for (int i = 0; i < len; i++) {
			page.add(new ArrayList<String>());
		}
		pages.add(page);
		return page;
	}

	/**
	 * Sovrastampa: in ogni posizione vale il primo carattere non blank
	 */
	private static String merge(String a, String b) {
		// Characters of a win, and b fills only a's blanks and the length beyond a. Merging "A  "
		// with " B C" gives "AB C".
		StringBuilder sb = new StringBuilder(a.length() >= b.length() ? a : b);
		for (int i = 0; i < sb.length(); i++) {
			char ca = i < a.length() ? a.charAt(i) : ' ';
			sb.setCharAt(i, ca != ' ' ? ca : (i < b.length() ? b.charAt(i) : ' '));
		}
		return sb.toString();
	}
}
