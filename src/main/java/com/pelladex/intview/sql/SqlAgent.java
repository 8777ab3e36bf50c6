/*
 * Base for database agents: subclasses open the connection and supply the database-specific
 * operations, while this class runs selects and updates. Outside a transaction, each call opens
 * its own auto-commit statement, plain or prepared with bound parameters. Between openTransaction
 * and closeTransaction, every call runs on one shared non-auto-commit statement, and parameter
 * lists are refused. Each result set from an auto-commit select stays tied to its open statement
 * until it is passed to closeSelect.
 */
package com.pelladex.intview.sql;

import com.ibm.as400.access.AS400JDBCConnection;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public abstract class SqlAgent {
	public enum CloseTransactionType { COMMIT, ROLLBACK };
	protected Properties connProps=null;
	protected Connection conn=null;
	/**
	 * Holds the statement behind each open result set so closeSelect can close it; an entry is
	 * removed only by closeSelect.
	 */
	private HashMap<ResultSet, Statement> statements=null;
	protected Statement transactionStatement=null;
	/**
	 * Set by openTransaction and cleared by closeTransaction; while true, selects and updates use
	 * transactionStatement.
	 */
	private boolean transactionMode=false;
	public SqlAgent() {
		statements= new HashMap<ResultSet,Statement>();
	}
	public void loadProperties(Properties props) {
		this.connProps=props;
	}
	public Properties getloadProperties() {
		return this.connProps;
	}
	abstract public boolean openConnection(boolean force) throws IntViewException;
	/**
	 * Crea il database
	 * @return esito
	 * @throws IntViewException
	 */
	public abstract boolean createDataBase() throws IntViewException;
	/**
	 * Crea il database per gli indici documentali
	 * @param parms parametri di creazione
	 * @return esito
	 * @throws IntViewException
	 */
	public abstract boolean createDocIndexDataBase(List<String> parms) throws IntViewException;
	public abstract ResultSet getTables(String schemaName) throws IntViewException;
	public abstract ResultSet getTableFields(String schemaName, String tableName) throws IntViewException;
	public abstract SqlUser[] getSqlUsers() throws IntViewException;
	public ResultSet executeSelect(String select,boolean forUpdate) throws IntViewException {
		return this.executeSelect(select, forUpdate, null);
	}
	public ResultSet executeSelect(String select,boolean forUpdate, String preSql) throws IntViewException {
		return this.executeSelect(select,  forUpdate,  preSql, null);
	}
	/**
	 * Before the select, preSql is tried up to 100 times, sleeping 6000 ms after each of the first
	 * 99 failures, so at most about 594 s pass before the last SQLException propagates.
	 */
	public ResultSet executeSelect(String select,boolean forUpdate, String preSql, List<?> parms) throws IntViewException  {
		if (parms!=null && this.transactionMode) throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.parms"),null);
		try {
			if (!this.transactionMode) {
				if (preSql!=null && !preSql.isEmpty()) {
					for (int i=0;i<100;i++) {
						try (Statement stmt=this.openStatement(false)) {
							stmt.execute(preSql);
							break;
						} catch (SQLException e) {
							if (i>=99) throw e;
							Thread.sleep(6000);
						}
					}
				}
				Statement s=this.openStatement(forUpdate, parms, select);
				ResultSet rs;
				try {
					// With parameters, s is a PreparedStatement already built from select and
					// bound, so it runs with no SQL argument.
					rs = parms==null?s.executeQuery(select):((PreparedStatement)s).executeQuery();
				} catch (SQLException e) {
					// The statement is not yet in the map at this point, so it must be closed here
					// or it would stay open.
					s.close();
					throw e;
				}
				this.statements.put(rs, s);
				return rs;
			} else {
				// This result set is not registered in statements, and its cursor is closed at
				// commit because of how transactionStatement is created.
				return this.transactionStatement.executeQuery(select);
			}
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.read"),e);
		}
	}
	/**
	 * Closing the stored statement also closes its result set under JDBC rules. Errors are
	 * swallowed and true is returned in every case.
	 */
	public boolean closeSelect(ResultSet rs) {
		try {
			Statement s=this.statements.get(rs);
			this.statements.remove(rs);
			if (s!=null) s.close();
			} catch (Exception e) {
		}
		return true;
	}
	public int executeUpdate(String update) throws IntViewException {
		return this.executeUpdate(update, null);
	}
	/**
	 * Outside a transaction, the statement is closed by try-with-resources after each call, so
	 * nothing needs to be released afterwards.
	 */
	public int executeUpdate(String update, List<?> parms) throws IntViewException {
		if (parms!=null && this.transactionMode) throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.parms"),null);
		try {
			int rows=0;
			if (!this.transactionMode) {
				try (Statement s=this.openStatement(true, parms, update)) {
					rows=parms==null?s.executeUpdate(update):((PreparedStatement)s).executeUpdate();
				}
			} else {
				rows=this.transactionStatement.executeUpdate(update);
			}
			return rows;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.update"),e);
		}
	}
	public synchronized void openTransaction() throws IntViewException {
		try {
			openTransactionStatement();
			transactionMode=true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.opentr"),e);
		}
	}
	/**
	 * Apre uno statement
	 * @param updatable = true apro per l'aggiornamento
	 * @return nuovo statement
	 * @throws Exception
	 */
	protected Statement openStatement(boolean updatable) throws Exception {
		return this.openStatement(updatable, null, null);
	}
	/**
	 * Apre uno statement
	 * @param updatable = true apro per l'aggiornamento
	 * @return nuovo statement
	 * @throws Exception
	 */
	protected Statement openStatement(boolean updatable, List<?> parms, String sql) throws Exception {
		// Forces a reconnect when the connection is missing or closed. The isValid(0) check, which
		// has no timeout, is applied only to connections that are not AS400JDBCConnection.
		if (this.conn==null || this.conn.isClosed() || (!(conn instanceof AS400JDBCConnection) && !this.conn.isValid(0))) this.openConnection(true);
		// Ordinary statements always run in auto-commit, even if the connection was previously
		// left with auto-commit off.
		this.conn.setAutoCommit(true);
		int type=updatable?ResultSet.CONCUR_UPDATABLE:ResultSet.CONCUR_READ_ONLY;
		if (parms!=null) {
			// Updatable statements get scroll-sensitive cursors, others forward-only; parameters
			// are bound 1-based in list order via setObject.
			PreparedStatement ps=this.conn.prepareStatement(sql, (updatable)?ResultSet.TYPE_SCROLL_SENSITIVE:ResultSet.TYPE_FORWARD_ONLY,type);
			for (int i=0;i<parms.size();i++)
				ps.setObject(i+1, parms.get(i));
			return ps;
		}
		return this.conn.createStatement(updatable?ResultSet.TYPE_SCROLL_SENSITIVE:ResultSet.TYPE_FORWARD_ONLY,type);
	}
	/**
	 * Apre lo statement di transazione
	 * @throws Exception
	 */
	protected void openTransactionStatement() throws Exception {
		if (this.conn==null|| this.conn.isClosed()) this.openConnection(true);
		this.conn.setAutoCommit(false);
		// Turning auto-commit off before creating the statement ensures that all work through it
		// waits for closeTransaction.
		this.transactionStatement=this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}
	public synchronized void closeTransaction(CloseTransactionType type) throws IntViewException {
		// The mode is cleared before commit or rollback, so even if they fail later calls go back
		// to their own auto-commit statements.
		this.transactionMode=false;
		try {
			switch (type) {
			case COMMIT:
				this.conn.commit();
				break;
			case ROLLBACK:
				this.conn.rollback();
				break;
			}
			this.conn.setAutoCommit(true);
			this.transactionStatement.close();
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.closetr"),e);
		}
	}
	public boolean closeConnection() throws IntViewException {
		try {
			if (this.conn!=null && this.conn.isClosed()==false) this.conn.close();
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.closedb"),e);
		}
		return true;
	}
	/**
	 * Doubles each single quote and backslash so the text can be placed inside a quoted SQL
	 * literal; for example O'Neil becomes O''Neil.
	 */
	public synchronized String fixStringSpecialChars(String inp) {
		if (inp==null) return null;
		StringBuffer result=new StringBuffer();
		for (char element : inp.toCharArray()) {
			if (element=='\'') result.append('\'');
			else if (element=='\\') result.append('\\');
			result.append(element);
		}
		return result.toString();
	}
	// converte true/false in '1'/'0' fuori dalle stringhe tra apici
	protected String fixSql(String sql) { 
		// The text is rewritten only when it contains one of these column names; otherwise it is
		// returned unchanged.
		if ((sql.indexOf("ivhidden")==-1) &&
			(sql.indexOf("ivprotected")==-1) &&
			(sql.indexOf("ivsetdft")==-1) &&
			(sql.indexOf("ivonlydft")==-1) &&
			(sql.indexOf("ivdevervisible")==-1) &&
			(sql.indexOf("ivdaadd")==-1) &&
			(sql.indexOf("ivdaread")==-1) &&
			(sql.indexOf("ivdamodify")==-1) &&
			(sql.indexOf("ivdmandatory")==-1) &&
			(sql.indexOf("ivdsfssave")==-1) &&
			(sql.indexOf("ivdadel")==-1)
				) return sql;
		boolean strVar=false;
		String formattedStr = new String();
		int start=0;
		int end = 0;
		// Each chunk ends just after a quote, and chunks alternate between outside and inside
		// literals, starting outside. For example, "ivhidden=true and x='true'" keeps 'true'
		// inside the quotes but turns the first true into '1'.
		while (end<sql.length()) {
			end=sql.indexOf("'", start);
			if (end==-1) {
				end=sql.length();
			} else end++;
			String t=sql.substring(start, end);
			start=end;
			if (strVar==false) {
				t=t.replaceAll("true", "'1' " );
				t=t.replaceAll("false", "'0' " );
				strVar=true;
			} else strVar=false;
			formattedStr+=t;
		}
		return formattedStr;
	}
	public abstract boolean checkIsAdmin(String userName) throws IntViewException; 
	public boolean isLegacy() { return false; }
}
