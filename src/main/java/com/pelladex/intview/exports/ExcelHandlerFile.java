package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Esportazione Excel (.xls) del subfile del record di controllo: una riga per record del
 * subfile, una colonna per campo visibile, con le costanti del record di controllo allineate
 * ai campi come intestazione (il nome del campo se non ce ne sono).
 */
public class ExcelHandlerFile extends ExportHandlerWeb {

	@Override
	public boolean export() throws IntViewException {
		VideoRecord ctl = token.getRecord();
		VideoRecord sfl = ctl == null ? null : ctl.getSflRecord();
		// Only a control record with a subfile can be exported; otherwise a warning, not an error.
		if (sfl == null)
			throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.exportformat"), null);//$NON-NLS-1$
		// Colonne: i campi del subfile in video, da sinistra a destra
		Vector<VideoField> cols = new Vector<VideoField>();
		for (VideoField vf : sfl.getFields())
			if (vf.getScope() != VideoFieldScope.HIDDEN && vf.getScope() != VideoFieldScope.CONSTANT)
				cols.add(vf);
		// Sorted by row, then column, so sheet columns follow screen order across subfile lines.
		cols.sort(Comparator.comparingInt((VideoField f) -> f.getFieldCoordinates().getRowIni())
				.thenComparingInt(f -> f.getFieldCoordinates().getColIni()));
		try (Workbook wb = new HSSFWorkbook()) {
			Sheet sh = wb.createSheet(ctl.getFather().getVideoName());
			CellStyle hs = wb.createCellStyle();
			Font f = wb.createFont();
			f.setBold(true);
			hs.setFont(f);
			// Row 0 holds the bold headings; subfile record rrn then goes to sheet row rrn.
			Row r = sh.createRow(0);
			for (int i = 0; i < cols.size(); i++) {
				r.createCell(i).setCellValue(getHeading(ctl, cols.get(i)));
				r.getCell(i).setCellStyle(hs);
			}
			// A subfile count of zero leaves a sheet with only the heading row.
			for (int rrn = 1; rrn <= ctl.getSflCount(); rrn++) {
				r = sh.createRow(rrn);
				for (int i = 0; i < cols.size(); i++) {
					Object v = sfl.getAsRecBuf(false).getFieldValue(cols.get(i).getFieldName(), rrn);
					// Numbers stay numeric cells, other values become trimmed text, and a null
					// value leaves no cell.
					if (v instanceof BigDecimal)
						r.createCell(i).setCellValue(((BigDecimal) v).doubleValue());
					else if (v != null)
						r.createCell(i).setCellValue(v.toString().trim());
				}
			}
			for (int i = 0; i < cols.size(); i++)
				sh.autoSizeColumn(i);
			wb.write(token.getStream());
			return true;
		} catch (IntViewException e) {
			// Rethrown as is, so errors already carrying their own type and message are not
			// wrapped again.
			throw e;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.export"), e);//$NON-NLS-1$
		}
	}

	/**
	 * Intestazione della colonna: la costante del record di controllo piu' vicina sopra il campo
	 * tra quelle che ne coprono le colonne
	 */
	private static String getHeading(VideoRecord ctl, VideoField col) {
		// Columns covered by the field, e.g. colIni 10 and length 5 give 10 to 14; a length of 0
		// counts as one column.
		int ini = col.getFieldCoordinates().getColIni(), end = ini + Math.max(col.getLen(), 1) - 1;
		String head = col.getFieldName();
		int row = -1;
		for (VideoField vf : ctl.getFields()) {
			String t = vf.getFieldValue().trim();
			int c = vf.getFieldCoordinates().getColIni();
			// A non-empty constant qualifies when its trimmed text overlaps that span; the one on
			// the highest row wins, the first found on ties.
			if (vf.getScope() == VideoFieldScope.CONSTANT && !t.isEmpty() && c <= end && ini <= c + t.length() - 1
					&& vf.getFieldCoordinates().getRowIni() > row) {
				head = t;
				row = vf.getFieldCoordinates().getRowIni();
			}
		}
		return head;
	}

	@Override
	public String getContentType() {
		return "application/vnd.ms-excel";//$NON-NLS-1$
	}

	@Override
	public String getContentDisposition() {
		return "attachment; filename=\"intview.xls\"";//$NON-NLS-1$
	}
}
