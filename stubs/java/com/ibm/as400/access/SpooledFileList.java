/*
 * Stand-in for the IBM i host (part of jt400's API): the list of the system's spooled files (every
 * output queue folder of the system's folder), filtered by the user that owns them: *ALL, *CURRENT
 * (the signed-on user, the default) or a user name.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SpooledFileList {

	private final AS400 system;
	private String userFilter = "*CURRENT";
	private List<PrintObject> files = new ArrayList<>();

	public SpooledFileList(AS400 system) {
		this.system = system;
	}

	public void setUserFilter(String user) {
		userFilter = user.trim();
	}

	public void openSynchronously() throws AS400SecurityException, IOException {
		system.signOn();
		String u = userFilter.equalsIgnoreCase("*CURRENT") ? system.user() : userFilter;
		List<PrintObject> r = new ArrayList<>();
		for (SpooledFile f : SpooledFile.all(system))
			if (u.equalsIgnoreCase("*ALL") || f.getJobUser().equalsIgnoreCase(u)) r.add(f);
		files = r;
	}

	public int size() {
		return files.size();
	}

	public PrintObject getObject(int index) {
		return files.get(index);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getObjects() {
		return Collections.enumeration(files);
	}
}
