package com.pelladex.pdf.printer;

import com.pelladex.pdf.PDFParms;

/**
 * Parametri di stampa di un documento: stampante (null la predefinita), nome del lavoro,
 * stampa come immagine, dimensioni della pagina in righe e colonne e parametri PDF.
 */
public class PrinterParameters {

	private String printerName = null;
	private String printJobName = null;
	private boolean printAsImage = false;
	/**
	 * Rows, columns and PDF parameters are overwritten by PDFGenerator before printing and stay 0
	 * or null until then. The job name is set there only if still null.
	 */
	private int pageRows = 0;
	private int pageCols = 0;
	private PDFParms pdfParms = null;

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getPrintJobName() {
		return printJobName;
	}

	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}

	/**
	 * true: il PDF prodotto e' rifatto dalle immagini delle pagine stampate
	 */
	public boolean isPrintAsImage() {
		return printAsImage;
	}

	public void setPrintAsImage(boolean printAsImage) {
		this.printAsImage = printAsImage;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public int getPageCols() {
		return pageCols;
	}

	public void setPageCols(int pageCols) {
		this.pageCols = pageCols;
	}

	public PDFParms getPDFParms() {
		return pdfParms;
	}

	public void setPDFParms(PDFParms pdfParms) {
		this.pdfParms = pdfParms;
	}
}
