package com.pelladex.intview.sql;

import java.sql.ResultSet;

/**
 * Filtro esterno di una vista sql: decide riga per riga quali righe lette mostrare.
 */
public abstract class AbstractSqlFilter {

	/**
	 * Controlla la riga corrente del result set
	 * @param rs	result set posizionato sulla riga
	 * @return true se la riga va mostrata
	 * @throws Exception
	 */
	public abstract boolean checkRow(ResultSet rs) throws Exception;
}
