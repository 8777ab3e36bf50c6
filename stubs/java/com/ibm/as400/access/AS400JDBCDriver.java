/*
 * Stand-in for the IBM i host (part of jt400's API): the JDBC driver of DB2 for i. A URL
 * jdbc:as400://<system>[/<default library>][;libraries=<lib>,...][;user=..;password=..] signs on to the
 * stand-in's system (users.txt) and opens an H2 database in DB2 mode in the system's folder
 * (db/db2, shared between processes by H2's auto server). Each library folder of the system is a
 * schema; the default schema is the library named in the URL, else the one named as the user if any.
 * QSYS2.USER_INFO is a view of users.txt (user name and special authorities), read at each query.
 * Registered with DriverManager when loaded (META-INF/services/java.sql.Driver in stubs/resources).
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.tools.SimpleResultSet;

public class AS400JDBCDriver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new AS400JDBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String[] parts = url.substring("jdbc:as400:".length()).replaceFirst("^//", "").split(";");
		Properties p = new Properties();
		if (info != null) p.putAll(info);
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			if (kv.length == 2) p.setProperty(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim());
		}
		String sys = parts[0], schema = p.getProperty("libraries", "").trim().split("[,\\s]+")[0];
		if (sys.contains("/")) {
			schema = sys.substring(sys.indexOf('/') + 1);
			sys = sys.substring(0, sys.indexOf('/'));
		}
		AS400 as400 = new AS400(sys, p.getProperty("user"), p.getProperty("password"));
		try {
			as400.signOn();
		} catch (AS400SecurityException e) {
			throw new SQLException(e.getMessage(), "08004", e);
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), "08001", e);
		}
		Properties h2 = new Properties();
		h2.setProperty("user", "SA");
		h2.setProperty("password", "");
		Connection c = org.h2.Driver.load().connect("jdbc:h2:file:" + as400.dir().resolve("db").resolve("db2").toAbsolutePath()
				+ ";MODE=DB2;AUTO_SERVER=TRUE", h2);
		try (Statement s = c.createStatement()) {
			Path lib = as400.object("/QSYS.LIB");
			if (Files.isDirectory(lib))
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(lib, "*.LIB")) {
					for (Path l : ds) s.execute("CREATE SCHEMA IF NOT EXISTS \"" + l.getFileName().toString().replaceFirst("\\.LIB$", "") + "\"");
				}
			s.execute("CREATE SCHEMA IF NOT EXISTS QSYS2");
			s.execute("CREATE ALIAS IF NOT EXISTS QSYS2.USER_INFO_ROWS FOR '" + AS400JDBCDriver.class.getName() + ".userInfo'");
			s.execute("CREATE VIEW IF NOT EXISTS QSYS2.USER_INFO AS SELECT * FROM QSYS2.USER_INFO_ROWS()");
			if (schema.isEmpty()) {
				try (ResultSet rs = c.getMetaData().getSchemas(null, as400.user())) {
					if (rs.next()) schema = as400.user();
				}
			}
			if (!schema.isEmpty()) c.setSchema(schema.toUpperCase(Locale.ROOT));
		} catch (IOException | SQLException e) {
			c.close();
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}
		return new AS400JDBCConnection(c);
	}

	/**
	 * Rows of QSYS2.USER_INFO (an H2 table function): one per user of the users.txt beside the database
	 * that runs it, with its special authorities, the words after the password that start with '*' but
	 * *EXPIRED.
	 */
	public static ResultSet userInfo(Connection c) throws SQLException, IOException {
		SimpleResultSet r = new SimpleResultSet();
		r.addColumn("AUTHORIZATION_NAME", Types.VARCHAR, 10, 0);
		r.addColumn("SPECIAL_AUTHORITIES", Types.VARCHAR, 1000, 0);
		try (Statement s = c.createStatement(); ResultSet p = s.executeQuery("CALL DATABASE_PATH()")) {
			p.next();
			for (String l : Files.readAllLines(Paths.get(p.getString(1)).getParent().resolveSibling("users.txt"), StandardCharsets.UTF_8)) {
				String[] w = l.trim().split("\\s+");
				if (w[0].isEmpty() || w[0].startsWith("#")) continue;
				StringBuilder a = new StringBuilder();
				for (int i = 2; i < w.length; i++)
					if (w[i].startsWith("*") && !w[i].equalsIgnoreCase("*EXPIRED")) a.append(a.length() > 0 ? " " : "").append(w[i].toUpperCase(Locale.ROOT));
				r.addRow(w[0].toUpperCase(Locale.ROOT), a.toString());
			}
		}
		return r;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:as400:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// An empty array in this stub, unlike jt400, which describes its connection properties.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
