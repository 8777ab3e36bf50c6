/*
 * Stand-in for the IBM i host (part of jt400's API): the system's user profiles, one for each line of
 * its users.txt.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class UserList {

	private final AS400 system;

	public UserList(AS400 system) {
		this.system = system;
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getUsers() throws AS400SecurityException, IOException {
		system.signOn();
		Vector<User> r = new Vector<>();
		for (String u : system.users()) r.add(new User(u));
		return r.elements();
	}
}
