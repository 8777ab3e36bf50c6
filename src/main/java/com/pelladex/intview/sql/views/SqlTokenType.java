package com.pelladex.intview.sql.views;

/**
 * Tipi di istruzione di una vista sql.<br>
 * SQL_STANDALONE: istruzione singola (tabella o aggiornamento)<br>
 * SQL_BRANCH: livello dell'albero letto da sql<br>
 * FIXED_BRANCH: livello dell'albero con valori fissi<br>
 * SQL_LEAF: foglia dell'albero, aperta come vista singola
 */
public enum SqlTokenType {
	/**
	 * Only this type is accepted by ExcelSqlView.
	 */
	SQL_STANDALONE,
	SQL_BRANCH,
	FIXED_BRANCH,
	SQL_LEAF
}
