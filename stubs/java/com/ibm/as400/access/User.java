/*
 * Stand-in for the IBM i host (part of jt400's API): a user profile of the system's users.txt.
 */
package com.ibm.as400.access;

public class User {

	private final String name;

	User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
