/*
 * Stand-in for the IBM i host (part of jt400's API): the list of the system's output queues, the
 * <Q>.OUTQ folders of its QSYS.LIB/<LIB>.LIB folders, filtered by /QSYS.LIB/<lib>.LIB/<queue>.OUTQ
 * where %ALL% stands for any name.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class OutputQueueList {

	private final AS400 system;
	private String filter = "/QSYS.LIB/%ALL%.LIB/%ALL%.OUTQ";
	private List<OutputQueue> queues = new ArrayList<>();

	public OutputQueueList(AS400 system) {
		this.system = system;
	}

	public void setQueueFilter(String filter) {
		this.filter = filter;
	}

	public void openSynchronously() throws AS400SecurityException, IOException {
		system.signOn();
		String[] f = filter.toUpperCase(Locale.ROOT).split("/");
		String lib = f[f.length - 2].replace("%ALL%", "*"), q = f[f.length - 1].replace("%ALL%", "*");
		List<OutputQueue> r = new ArrayList<>();
		Path root = system.object("/QSYS.LIB");
		if (Files.isDirectory(root))
			try (DirectoryStream<Path> libs = Files.newDirectoryStream(root, lib)) {
				for (Path l : libs)
					try (DirectoryStream<Path> qs = Files.newDirectoryStream(l, q)) {
						for (Path p : qs)
							if (Files.isDirectory(p))
								r.add(new OutputQueue(system, "/QSYS.LIB/" + l.getFileName() + "/" + p.getFileName()));
					}
			}
		r.sort((a, b) -> a.path.compareTo(b.path));
		queues = r;
	}

	public int size() {
		return queues.size();
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getObjects() {
		return Collections.enumeration(queues);
	}

	public void close() {
		queues = new ArrayList<>();
	}
}
