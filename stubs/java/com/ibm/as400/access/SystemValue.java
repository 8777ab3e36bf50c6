/*
 * Stand-in for the IBM i host (part of jt400's API): a system value such as QSRLNBR (the serial
 * number), read from the system's system.properties under its name.
 */
package com.ibm.as400.access;

import java.io.IOException;

public class SystemValue {

	private final AS400 system;
	private final String name;

	public SystemValue(AS400 system, String name) {
		this.system = system;
		this.name = name;
	}

	public Object getValue() throws AS400SecurityException, IOException {
		system.signOn();
		String v = system.config().getProperty(name.trim().toUpperCase());
		if (v == null) throw new IOException("CPF1028: System value " + name + " not found.");
		// Always a String here; jt400 gives some system values as other types, such as Integer.
		return v;
	}
}
