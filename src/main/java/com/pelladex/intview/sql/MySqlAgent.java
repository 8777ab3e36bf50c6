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
 * Agente sql per MySQL e MariaDB (driver MariaDB).<br>
 * Proprietà: sql.server (host[:porta]), sql.user, sql.password.
 * Le istruzioni della suite sono scritte nel dialetto MySQL e passano invariate.
 */
public class MySqlAgent extends SqlAgent {

	/**
	 * Apre la connessione
	 * @param force true: sul database di IntView, false: sul solo server
	 */
	@Override
	public boolean openConnection(boolean force) throws IntViewException {
		try {
			// Each call starts from a closed connection, so switching between server and database
			// replaces the previous connection instead of holding two.
			closeConnection();
			Class.forName("org.mariadb.jdbc.Driver");
			// With force false the URL ends in "/" with no database, which createDataBase needs
			// before the database exists.
			conn = DriverManager.getConnection("jdbc:mariadb://" + connProps.getProperty("sql.server") + "/" + (force ? IntViewTables.DB_NAME : ""),
					connProps.getProperty("sql.user"), connProps.getProperty("sql.password"));
			return true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.opendb"), e);
		}
	}

	@Override
	public boolean createDataBase() throws IntViewException {
		try {
			// The first connection goes to the server only, because the database may not exist
			// yet; it is reopened on the database afterwards.
			openConnection(false);
			try (Statement s = conn.createStatement()) {
				s.executeUpdate("create database if not exists " + IntViewTables.DB_NAME);
			}
			openConnection(true);
			// MySQL statements pass through unchanged and no schema is given; the last three
			// values are the column types for keys, timestamps and binaries.
			IntViewTables.create(sql -> sql, conn, null, "bigint not null auto_increment", "datetime", "longblob");
			return true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.createdb"), e);
		}
	}

	@Override
	public boolean createDocIndexDataBase(List<String> parms) throws IntViewException {
		return IntViewTables.createIndex(this, sql -> sql, null, parms);
	}

	/**
	 * Tabelle di un database (in MySQL lo schema è il database)
	 */
	@Override
	public ResultSet getTables(String schemaName) throws IntViewException {
		// In MySQL the database is the catalog, so schemaName goes in the catalog argument and the
		// schema pattern is null.
		return IntViewTables.catalog(this, md -> md.getTables(schemaName, null, "%", new String[] { "TABLE", "VIEW" }));
	}

	@Override
	public ResultSet getTableFields(String schemaName, String tableName) throws IntViewException {
		return IntViewTables.catalog(this, md -> md.getColumns(schemaName, null, tableName, "%"));
	}

	@Override
	public SqlUser[] getSqlUsers() throws IntViewException {
		// Empty user names are skipped; distinct is needed because mysql.user has one row per user
		// and host.
		return IntViewTables.users(this, "select distinct User from mysql.user where User<>'' order by User");
	}

	/**
	 * Amministratore: utente con il privilegio SUPER
	 */
	@Override
	public boolean checkIsAdmin(String userName) throws IntViewException {
		return IntViewTables.check(this, "select count(*) from mysql.user where User=? and Super_priv='Y'", userName);
	}
}
