package com.pelladex.print.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.print.DialogLoop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Conversione di uno spool copiato con CPYSPLF CTLCHAR(*PRTCTL) in un foglio Excel
 * (.xlsx, oppure .xls se il file di uscita ha questa estensione): una riga del foglio
 * per ogni riga stampata, divisa in celle secondo lo schema; i numeri in formato
 * italiano (1.234,56 e 1.234,56-) diventano celle numeriche.
 */
public class ExcelParser {

	/** numero in formato italiano, con segno anche in coda */
	private static final Pattern NUMBER = Pattern.compile("-?(\\d{1,3}(\\.\\d{3})+|\\d+)(,\\d+)?-?"); //$NON-NLS-1$

	/**
	 * Converte il file.
	 * @param input			spool copiato (*PRTCTL)
	 * @param output		foglio Excel da generare
	 * @param len			lunghezza della pagina (righe)
	 * @param width			larghezza della pagina (colonne)
	 * @param localShell	shell per la finestra dello schema; null = nessuna finestra
	 * @param eParms		schema di conversione (nuovo o memorizzato)
	 * @return ExcelConversionParms - schema usato, null se la conversione e' stata annullata
	 * @throws IOException	errore di lettura o scrittura
	 */
	public ExcelConversionParms parse(File input, File output, int len, int width, Shell localShell, ExcelConversionParms eParms) throws IOException {
		// Pages are read first because the schema dialog previews the first page.
		List<List<String>> pages = readPages(input);
		// The dialog is skipped when there is no shell or the schema was loaded. Cancelling
		// returns null and writes no output.
		if (localShell != null && !eParms.isLoaded() && !schemaDialog(localShell, pages, width, eParms))
			return null;
		// Only a .xls name, in any case, gets the binary format. Anything else gets .xlsx.
		try (Workbook wb = output.getName().toLowerCase(Locale.ROOT).endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook()) { //$NON-NLS-1$
			String name = eParms.getSpoolName() != null ? eParms.getSpoolName().trim() : "Stampa"; //$NON-NLS-1$
			// createSafeSheetName replaces characters Excel forbids and truncates to 31
			// characters.
			Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(name));
			// One width per cell index. Cells beyond index 255 are dropped, matching the .xls
			// column limit.
			int[] widths = new int[256];
			int r = 0;
			for (List<String> page : pages) {
				// A lastRow beyond the page is capped to the page, and 0 means the whole page.
				int last = eParms.getLastRow() > 0 ? Math.min(eParms.getLastRow(), page.size()) : page.size();
				// A firstRow below 1 is treated as 1. Rows are numbered from 1, list indexes from
				// 0.
				for (int i = Math.max(eParms.getFirstRow(), 1) - 1; i < last; i++) {
					// Blank lines create no sheet row, so sheet rows stay consecutive across
					// pages.
					if (page.get(i).trim().isEmpty())
						continue;
					Row row = sheet.createRow(r++);
					List<String> cells = split(page.get(i), eParms.getColumns());
					for (int c = 0; c < cells.size() && c < widths.length; c++) {
						String s = cells.get(c);
						if (s.isEmpty())
							continue;
						Cell cell = row.createCell(c);
						// Digit strings with a leading zero and no comma stay text, so codes like
						// 00123 survive. 0 alone and 0,50 still become numbers.
						if (NUMBER.matcher(s).matches() && !(s.length() > 1 && s.startsWith("0") && s.indexOf(',') < 0)) //$NON-NLS-1$
							cell.setCellValue(toNumber(s));
						else
							cell.setCellValue(s);
						widths[c] = Math.max(widths[c], s.length());
					}
				}
			}
			for (int c = 0; c < widths.length; c++)
				if (widths[c] > 0)
					sheet.setColumnWidth(c, Math.min(widths[c] + 2, 255) * 256);
			// Written inside the workbook block, so the workbook closes only after the file is
			// written.
			try (OutputStream out = new FileOutputStream(output)) {
				wb.write(out);
			}
		}
		return eParms;
	}

	/**
	 * Legge le pagine di uno spool copiato con CTLCHAR(*PRTCTL): ogni record inizia
	 * con 3 caratteri di salto a riga e 1 di spaziatura prima della stampa (0 =
	 * sovrastampa); un salto a una riga non successiva all'attuale inizia una nuova pagina.
	 * @param input	file dello spool
	 * @return List - pagine, ciascuna con le sue righe (la riga n all'indice n-1)
	 * @throws IOException	errore di lettura
	 */
	public static List<List<String>> readPages(File input) throws IOException {
		List<List<String>> pages = new ArrayList<List<String>>();
		List<String> page = null;
		int line = 0;
		// ISO-8859-1 maps every byte to a character, so decoding cannot fail.
		for (String rec : Files.readAllLines(input.toPath(), StandardCharsets.ISO_8859_1)) {
			// Pads short records to the 4 control characters so the substrings below cannot fail.
			rec = String.format("%-4s", rec); //$NON-NLS-1$
			String skip = rec.substring(0, 3).trim(), space = rec.substring(3, 4).trim();
			// Only trailing blanks are removed. Leading blanks keep column positions.
			String text = rec.substring(4).replaceAll("\\s+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			boolean over = false;
			if (!skip.isEmpty() && skip.matches("\\d+")) { //$NON-NLS-1$
				int to = Integer.parseInt(skip);
				if (page == null || to <= line)
					pages.add(page = new ArrayList<String>());
				line = to;
			} else {
				// Records that come before any skip still open the first page.
				if (page == null)
					pages.add(page = new ArrayList<String>());
				// Blank or non-digit spacing counts as 1 line.
				int n = space.matches("\\d") ? Integer.parseInt(space) : 1; //$NON-NLS-1$
				over = n == 0 && line > 0;
				line += over ? 0 : n;
			}
			// Skipped lines are filled with empty strings so line n stays at index n-1.
			while (page.size() < line)
				page.add(""); //$NON-NLS-1$
			if (over)
				text = overprint(page.get(line - 1), text);
			// A skip to 0 leaves line at 0, and that record is not stored.
			if (line > 0)
				page.set(line - 1, text);
		}
		return pages;
	}

	/**
	 * Sovrastampa: i caratteri non bianchi del nuovo testo coprono il precedente.
	 */
	private static String overprint(String old, String text) {
		// Where text is longer than old, its extra characters, blanks included, are appended.
		StringBuilder sb = new StringBuilder(old);
		for (int i = 0; i < text.length(); i++) {
			if (i >= sb.length())
				sb.append(text.charAt(i));
			else if (text.charAt(i) != ' ')
				sb.setCharAt(i, text.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Divide una riga in celle: alle posizioni delle colonne, oppure sugli spazi
	 * ripetuti se lo schema non ha colonne.
	 */
	static List<String> split(String line, int[] columns) {
		List<String> res = new ArrayList<String>();
		// Without columns, runs of two or more blanks separate cells and single blanks stay inside
		// a cell. A blank line yields no cells.
		if (columns == null || columns.length == 0) {
			if (!line.trim().isEmpty())
				res.addAll(Arrays.asList(line.trim().split("\\s{2,}"))); //$NON-NLS-1$
			return res;
		}
		// Text before the first column becomes an extra leading cell, which shifts every later
		// cell index by one.
		if (columns[0] > 1)
			res.add(line.substring(0, Math.min(columns[0] - 1, line.length())).trim());
		for (int i = 0; i < columns.length; i++) {
			// Positions past the line end yield empty cells. Math.max below keeps from no greater
			// than to if positions are unsorted.
			int from = Math.min(columns[i] - 1, line.length());
			int to = i + 1 < columns.length ? Math.min(columns[i + 1] - 1, line.length()) : line.length();
			res.add(line.substring(from, Math.max(from, to)).trim());
		}
		return res;
	}

	/**
	 * Valore di un numero in formato italiano (punto per le migliaia, virgola per i
	 * decimali, segno meno anche in coda).
	 */
	static double toNumber(String s) {
		// Dots are removed as thousands separators before the comma becomes the decimal point. For
		// example, 1.234,56- gives -1234.56.
		boolean neg = s.startsWith("-") || s.endsWith("-"); //$NON-NLS-1$ //$NON-NLS-2$
		double d = Double.parseDouble(s.replace("-", "").replace(".", "").replace(',', '.')); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return neg ? -d : d;
	}

	/**
	 * Finestra di definizione dello schema: mostra la prima pagina con il righello
	 * delle posizioni.
	 * @return boolean - true se confermata
	 */
	private boolean schemaDialog(Shell parent, List<List<String>> pages, int width, ExcelConversionParms eParms) {
		Shell dlg = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		dlg.setText(Messages.getString("text.excel.schema")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(2, false));
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= Math.max(width, 10); i++)
			sb.append(i % 10 == 0 ? Character.forDigit(i / 10 % 10, 10) : i % 5 == 0 ? '+' : '.');
		if (!pages.isEmpty())
			for (int i = 0; i < pages.get(0).size(); i++)
				sb.append(String.format("%n%s", pages.get(0).get(i))); //$NON-NLS-1$
		Text tPage = new Text(dlg, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// SWT does not free a font with its shell, so this one is disposed after the dialog.
		Font font = new Font(dlg.getDisplay(), "Monospace", 9, SWT.NORMAL); //$NON-NLS-1$
		tPage.setFont(font);
		tPage.setText(sb.toString());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.widthHint = 600;
		gd.heightHint = 250;
		tPage.setLayoutData(gd);
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.excel.columns")); //$NON-NLS-1$
		Text tCols = new Text(dlg, SWT.BORDER);
		tCols.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		StringBuilder cols = new StringBuilder();
		for (int c : eParms.getColumns())
			cols.append(cols.length() > 0 ? "," : "").append(c); //$NON-NLS-1$ //$NON-NLS-2$
		tCols.setText(cols.toString());
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.excel.firstrow")); //$NON-NLS-1$
		Spinner sFirst = new Spinner(dlg, SWT.BORDER);
		sFirst.setValues(eParms.getFirstRow(), 1, 999, 0, 1, 10);
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.excel.lastrow")); //$NON-NLS-1$
		Spinner sLast = new Spinner(dlg, SWT.BORDER);
		sLast.setValues(eParms.getLastRow(), 0, 999, 0, 1, 10);
		new Label(dlg, SWT.NONE);
		Button bSave = new Button(dlg, SWT.CHECK);
		bSave.setText(Messages.getString("text.excel.save")); //$NON-NLS-1$
		bSave.setSelection(eParms.isSave());
		boolean ok = DialogLoop.open(dlg, 2);
		if (ok) {
			// Positions may be separated by blanks, commas or semicolons. A non-numeric entry
			// throws NumberFormatException.
			String[] c = tCols.getText().trim().isEmpty() ? new String[0] : tCols.getText().trim().split("[\\s,;]+"); //$NON-NLS-1$
			int[] pos = new int[c.length];
			for (int i = 0; i < c.length; i++)
				pos[i] = Math.max(1, Integer.parseInt(c[i]));
			Arrays.sort(pos);
			eParms.setColumns(pos);
			eParms.setFirstRow(sFirst.getSelection());
			eParms.setLastRow(sLast.getSelection());
			eParms.setSave(bSave.getSelection());
		}
		if (!dlg.isDisposed())
			dlg.dispose();
		font.dispose();
		return ok;
	}
}
