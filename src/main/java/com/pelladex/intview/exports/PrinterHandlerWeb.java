package com.pelladex.intview.exports;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;

/**
 * Stampa del video per il client web: il testo del video in un PDF (Courier, una riga del video
 * per riga), aperto dal browser che lo stampa.
 */
public class PrinterHandlerWeb extends ExportHandlerWeb {

	/* Margine della pagina in punti */
	private static final float MARGIN = 36f;

	@Override
	public boolean export() throws IntViewException {
		String[] lines = getVideoText(token.getRecord());
		// The longest line decides the orientation below.
		int cols = 1;
		for (String l : lines)
			cols = Math.max(cols, l.length());
		// Video larghi (132 colonne) in orizzontale
		Rectangle page = cols > 80 ? PageSize.A4.rotate() : PageSize.A4;
		Document doc = new Document(page, MARGIN, MARGIN, MARGIN, MARGIN);
		try {
			PdfWriter pw = PdfWriter.getInstance(doc, token.getStream());
			// The stream belongs to the caller and stays open when the document closes.
			pw.setCloseStream(false);
			BaseFont bf = BaseFont.createFont(BaseFont.COURIER, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			// Corpo che fa stare la riga piu' lunga (almeno 80 colonne) nella larghezza utile
			float size = Math.min(10f, (page.getWidth() - 2 * MARGIN) / (bf.getWidthPoint("X", 1f) * Math.max(cols, 80)));
			com.itextpdf.text.Font font = new com.itextpdf.text.Font(bf, size);
			doc.open();
			// Spazi non divisibili: restano le colonne anche a inizio riga
			for (String l : lines)
				doc.add(new Paragraph(size * 1.3f, l.isEmpty() ? " " : l.replace(' ', '\u00A0'), font));
			doc.close();
			return true;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.print"), e);//$NON-NLS-1$
		}
	}

	@Override
	public String getContentType() {
		return "application/pdf";//$NON-NLS-1$
	}

	@Override
	public String getContentDisposition() {
		return "inline; filename=\"intview.pdf\"";//$NON-NLS-1$
	}
}
