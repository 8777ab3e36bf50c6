package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;

/**
 * Esportazione Excel (.xls) di una vista sql del database: la ExcelSqlView passata con la
 * richiesta (TableSqlView, ExportType.DBEXCEL) scrive il foglio sullo stream.
 */
public class ExcelHandlerDB extends ExcelHandlerFile {

	@Override
	public boolean export() throws IntViewException {
		// The view is the first ExcelSqlView among the token's objects.
		ExcelSqlView esv = token.getObject(ExcelSqlView.class);
		// Without a view the request is the wrong format, reported as a warning rather than an
		// error.
		if (esv == null)
			throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.exportformat"), null);//$NON-NLS-1$
		esv.export(token.getStream());
		return true;
	}
}
