package com.pelladex.intview.sql.views;

import java.util.List;

/**
 * Istruzione di una vista sql. Nei livelli dell'albero $n$ è il testo del nodo padre di livello n.
 */
public class SqlToken {

	private SqlTokenType type = null;
	private String[][] colNameLab = null;
	/**
	 * For FIXED_BRANCH the first value of each row is the node text.
	 */
	private String[][] fixedVals = null;
	private String sql = null;
	private List<?> sqlParms = null;

	/**
	 * Costruttore
	 * @param type			tipo dell'istruzione
	 * @param colNameLab	nome ed etichetta delle colonne (foglie dell'albero)
	 * @param fixedVals		valori fissi (FIXED_BRANCH), il testo del nodo è il primo
	 * @param sql			istruzione sql
	 * @param sqlParms		parametri dell'istruzione (anche null)
	 */
	public SqlToken(SqlTokenType type, String[][] colNameLab, String[][] fixedVals, String sql, List<?> sqlParms) {
		// The arrays and the list are stored as given, not copied, so later changes by the caller
		// show through.
		this.type = type;
		this.colNameLab = colNameLab;
		this.fixedVals = fixedVals;
		this.sql = sql;
		this.sqlParms = sqlParms;
	}

	public SqlTokenType getType() {
		return type;
	}

	public String[][] getColNameLab() {
		return colNameLab;
	}

	public String[][] getFixedVals() {
		return fixedVals;
	}

	public String getSql() {
		return sql;
	}

	public List<?> getSqlParms() {
		return sqlParms;
	}
}
