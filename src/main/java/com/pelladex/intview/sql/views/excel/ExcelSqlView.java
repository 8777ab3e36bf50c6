package com.pelladex.intview.sql.views.excel;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Vista sql su foglio Excel (.xls): le righe di un'istruzione singola, con le etichette delle
 * colonne come intestazione. La passa al gestore delle esportazioni la TableSqlView (ExportType.DBEXCEL),
 * che scrive il foglio con export.
 */
public class ExcelSqlView {

	private SqlAgent agent = null;
	private SqlToken sqlToken = null;

	/**
	 * Costruttore
	 * @param agent agente sql della lettura
	 */
	public ExcelSqlView(SqlAgent agent) {
		this.agent = agent;
	}

	/**
	 * Imposta l'istruzione da esportare
	 * @param sqlToken istruzione singola (SQL_STANDALONE)
	 * @throws SqlException se l'istruzione non è singola
	 */
	public void setSqlToken(SqlToken sqlToken) throws SqlException {
		// Tree levels and leaves cannot be exported, so they are rejected here and export only
		// ever sees a single statement.
		if (sqlToken.getType() != SqlTokenType.SQL_STANDALONE)
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
		this.sqlToken = sqlToken;
	}

	/**
	 * Esegue l'istruzione e scrive le righe come foglio Excel; lo stream resta aperto
	 * @param out destinazione del file
	 * @return righe scritte
	 * @throws IntViewException
	 */
	public int export(OutputStream out) throws IntViewException {
		// Declared outside the try so that finally can close the result set even when reading
		// fails.
		ResultSet rs = null;
		// Only the workbook is closed by the try; the caller owns the stream.
		try (Workbook wb = new HSSFWorkbook()) {
			rs = agent.executeSelect(SqlUtilities.fixNewLine(sqlToken.getSql()), false, null, sqlToken.getSqlParms());
			// namLab[i] describes result column i + 1; index 1 is the label used as the header.
			String[][] namLab = SqlUtilities.getColumnNameAndLabel(rs.getMetaData(), agent.isLegacy());
			Sheet sh = wb.createSheet();
			// Intestazione in grassetto con le etichette
			CellStyle hs = wb.createCellStyle();
			// One style is shared by all header cells, because an xls file allows only a limited
			// number of cell styles.
			Font f = wb.createFont();
			f.setBold(true);
			hs.setFont(f);
			Row r = sh.createRow(0);
			for (int i = 0; i < namLab.length; i++) {
				r.createCell(i).setCellValue(namLab[i][1]);
				r.getCell(i).setCellStyle(hs);
			}
			// Numeri e date restano tali, il resto è testo
			CellStyle ds = wb.createCellStyle();
			// One date style is reused for every date cell, for the same reason.
			ds.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));
			int rows = 0;
			while (rs.next()) {
				// The pre-increment keeps row 0 for the header, and rows ends as the number of
				// data rows.
				r = sh.createRow(++rows);
				for (int i = 0; i < namLab.length; i++) {
					Object v = rs.getObject(i + 1);
					if (v instanceof Number)
						r.createCell(i).setCellValue(((Number) v).doubleValue());
					else if (v instanceof Date) {
						// java.sql.Timestamp and java.sql.Date extend java.util.Date, so both land
						// here.
						r.createCell(i).setCellValue((Date) v);
						r.getCell(i).setCellStyle(ds);
					} else if (v != null)
						r.createCell(i).setCellValue(SqlUtilities.rightTrim(rs.getString(i + 1)));
				}
			}
			wb.write(out);
			return rows;
		} catch (IntViewException e) {
			// Rethrown as is, so it is not wrapped again as a read error.
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		} finally {
			if (rs != null)
				agent.closeSelect(rs);
		}
	}
}
