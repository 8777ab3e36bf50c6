package com.pelladex.intview.enums;

/**
 * Database servers an SQL agent can be opened on.
 */
public enum SqlServerType {
	/**
	 * Names are lowercase, so a setting of "MySQL" matches no server.
	 */
	MYSQL("mysql"),
	POSTGRESQL("postgresql"),
	DB2400("db2400"),
	SQLSERVER("sqlserver");

	private final String serverName;

	private SqlServerType(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * The value of the setting sql.type that picks this server. Callers compare it exactly, so
	 * case matters.
	 */
	public String getServerName() {
		return serverName;
	}
}
