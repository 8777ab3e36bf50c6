package com.pelladex.intview.sql;

/**
 * Utente del server SQL.<br>
 */
public class SqlUser {
	private String name = null;

	/**
	 * The name comes from the server's user list; toString returns it so lists show the bare name.
	 */
	public SqlUser(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
