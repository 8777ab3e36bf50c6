/*
 * Stand-in for the IBM i host (part of jt400's API): an output queue such as
 * /QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ, the folder QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ/ of the system's folder.
 */
package com.ibm.as400.access;

import java.nio.file.Path;

public class OutputQueue {

	final AS400 system;
	final String path;

	public OutputQueue(AS400 system, String path) {
		this.system = system;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	Path dir() {
		return system.object(path);
	}
}
