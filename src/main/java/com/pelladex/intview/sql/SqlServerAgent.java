package com.pelladex.intview.sql;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

/**
 * Agente sql per Microsoft SQL Server.<br>
 * Proprietà: sql.server (host[:porta]), sql.user, sql.password.
 * Le tabelle stanno nello schema dbo del database intviewdb; lo schema intviewdb ne ha i sinonimi,
 * così vale anche la forma intviewdb.tabella. Dal dialetto MySQL: i nomi tra apici inversi
 * diventano nomi tra parentesi quadre e "select ... limit n" diventa "select top n ...".
 */
public class SqlServerAgent extends SqlAgent {

	/**
	 * Apre la connessione
	 * @param force true: sul database di IntView, false: sul database predefinito dell'utente
	 */
	@Override
	public boolean openConnection(boolean force) throws IntViewException {
		try {
			closeConnection();
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			// Encryption is always turned off; without databaseName the login's default database
			// is used.
			conn = DriverManager.getConnection("jdbc:sqlserver://" + connProps.getProperty("sql.server")
					+ ";encrypt=false" + (force ? ";databaseName=" + IntViewTables.DB_NAME : ""),
					connProps.getProperty("sql.user"), connProps.getProperty("sql.password"));
			return true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.opendb"), e);
		}
	}

	@Override
	public ResultSet executeSelect(String select, boolean forUpdate, String preSql, List<?> parms) throws IntViewException {
		// Both the select and the pre-statement are translated; a null preSql stays null.
		return super.executeSelect(toServerSql(select), forUpdate, toServerSql(preSql), parms);
	}

	@Override
	public int executeUpdate(String update, List<?> parms) throws IntViewException {
		return super.executeUpdate(toServerSql(update), parms);
	}

	private String toServerSql(String sql) {
		if (sql == null) return null;
		// Names in backticks become names in square brackets before the limit rewrite.
		sql = fixSql(IntViewTables.quote(sql, "[", "]", false));
		// Only a trailing "limit n" with a plain number matches, case-insensitively and across
		// lines: "select a, b from t limit 10;" becomes "select top 10 a, b from t". Anything
		// else, such as "limit 10 offset 5", is left unchanged.
		return sql.replaceFirst("(?is)^\\s*select\\s+(.*)\\s+limit\\s+(\\d+)\\s*;?\\s*$", "select top $2 $1");
	}

	@Override
	public boolean createDataBase() throws IntViewException {
		try {
			openConnection(false);
			try (Statement s = conn.createStatement()) {
				// The db_id guard makes a rerun leave an existing database in place.
				s.executeUpdate("if db_id('" + IntViewTables.DB_NAME + "') is null create database " + IntViewTables.DB_NAME);
			}
			openConnection(true);
			// The tables are created in dbo; the synonyms below add the intviewdb.table form.
			IntViewTables.create(this::toServerSql, conn, "dbo", "bigint identity(1,1) not null", "datetime2", "varbinary(max)");
			try (Statement s = conn.createStatement()) {
				// create schema must be alone in its batch, so it runs through exec inside the if.
				s.executeUpdate("if schema_id('" + IntViewTables.DB_NAME + "') is null exec('create schema " + IntViewTables.DB_NAME + "')");
				for (String table : IntViewTables.names()) {
					String synonym = IntViewTables.DB_NAME + "." + table;
					// The object_id guard lets a rerun skip synonyms that already exist.
					s.executeUpdate("if object_id('" + synonym + "') is null create synonym " + synonym + " for dbo." + table);
				}
			}
			return true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.createdb"), e);
		}
	}

	@Override
	public boolean createDocIndexDataBase(List<String> parms) throws IntViewException {
		return IntViewTables.createIndex(this, this::toServerSql, "dbo", parms);
	}

	@Override
	public ResultSet getTables(String schemaName) throws IntViewException {
		// Here schemaName is the schema argument; a null catalog means the current database.
		return IntViewTables.catalog(this, md -> md.getTables(null, schemaName, "%", new String[] { "TABLE", "VIEW" }));
	}

	@Override
	public ResultSet getTableFields(String schemaName, String tableName) throws IntViewException {
		return IntViewTables.catalog(this, md -> md.getColumns(null, schemaName, tableName, "%"));
	}

	@Override
	public SqlUser[] getSqlUsers() throws IntViewException {
		// Only SQL and Windows logins are listed; names starting with ## are skipped.
		return IntViewTables.users(this, "select name from sys.server_principals where type in ('S','U') and name not like '##%' order by name");
	}

	/**
	 * Amministratore: membro del ruolo sysadmin
	 */
	@Override
	public boolean checkIsAdmin(String userName) throws IntViewException {
		// is_srvrolemember returns 1 for a member and 0 otherwise.
		return IntViewTables.check(this, "select is_srvrolemember('sysadmin', ?)", userName);
	}
}
