/*
 * Stand-in for the IBM i host (part of jt400's API): runs a CL command on the stand-in and keeps the
 * messages the host sends back. It knows the commands that the code sends: CRTLIB (a folder
 * QSYS.LIB/<LIB>.LIB), CRTPF and DLTF (a physical file QSYS.LIB/<LIB>.LIB/<FILE>.FILE, its records one
 * a line in ISO-8859-1, the way the host's FTP server hands them out) and CPYSPLF, which copies a
 * spooled file into a physical file with CTLCHAR(*NONE) or CTLCHAR(*PRTCTL): each record starts with
 * 3 characters of skip-to-line (blank when none) and 1 of space-before (blank when none); the first
 * record of a page skips to its line, and when that line is below the last one of the page before,
 * a record "001 " with no text skips to the new page first. Any other command fails with the host's
 * CPD0030/CPF0006 messages.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandCall {

	private static final String NAME = "[A-Z$#@][A-Z0-9$#@_.]{0,9}";
	private static final Pattern KEYWORD = Pattern.compile("(?s)([A-Za-z][A-Za-z0-9]*)\\((.*)\\)");
	private static final Map<String, String[]> POSITIONAL = Map.of("CRTLIB", new String[] { "LIB", "TYPE" },
			"DLTF", new String[] { "FILE" }, "CRTPF", new String[] { "FILE", "SRCFILE", "SRCMBR", "RCDLEN" },
			"CPYSPLF", new String[] { "FILE", "TOFILE", "JOB", "SPLNBR" });

	private final AS400 system;
	private AS400Message[] messages = new AS400Message[0];

	public CommandCall(AS400 system) {
		this.system = system;
	}

	/** Runs the command; false when it failed, with the reasons in getMessageList. */
	public boolean run(String command) throws AS400SecurityException, IOException {
		system.signOn();
		List<AS400Message> m = new ArrayList<>();
		boolean ok = true;
		try {
			exec(command, m);
		} catch (Failed f) {
			m.addAll(f.messages);
			ok = false;
		}
		messages = m.toArray(new AS400Message[0]);
		return ok;
	}

	public AS400Message[] getMessageList() {
		return messages;
	}

	private static final class Failed extends Exception {
		private static final long serialVersionUID = 1L;
		final List<AS400Message> messages = new ArrayList<>();

		Failed(String... idText) {
			for (int i = 0; i < idText.length; i += 2) messages.add(new AS400Message(idText[i], idText[i + 1]));
		}
	}

	private void exec(String command, List<AS400Message> out) throws Failed, IOException, AS400SecurityException {
		List<String> t = tokens(command);
		String cmd = t.isEmpty() ? "" : t.get(0).toUpperCase(Locale.ROOT);
		String[] pos = POSITIONAL.get(cmd);
		if (pos == null)
			throw new Failed("CPD0030", "Command " + cmd + " in library *LIBL not found.", "CPF0006", "Errors occurred in command.");
		Map<String, String> p = new HashMap<>();
		for (int i = 1, n = 0; i < t.size(); i++) {
			Matcher k = KEYWORD.matcher(t.get(i));
			if (k.matches()) p.put(k.group(1).toUpperCase(Locale.ROOT), value(k.group(2)));
			else if (n < pos.length) p.put(pos[n++], value(t.get(i)));
			else throw new Failed("CPD0003", "Too many positional parameters on " + cmd + ".", "CPF0006", "Errors occurred in command.");
		}
		switch (cmd) {
		case "CRTLIB": {
			String lib = name(p, "LIB");
			Path l = libDir(lib);
			if (Files.exists(l)) throw new Failed("CPF2111", "Library " + lib + " already exists.");
			Files.createDirectories(l);
			out.add(new AS400Message("CPC2102", "Library " + lib + " created."));
			break;
		}
		case "CRTPF": {
			String[] f = qualified(p, "FILE");
			Path l = libDir(f[0]);
			if (!Files.isDirectory(l)) throw new Failed("CPF2110", "Library " + f[0] + " not found.");
			Path pf = l.resolve(f[1] + ".FILE");
			if (Files.exists(pf)) throw new Failed("CPF5813", "File " + f[1] + " in library " + f[0] + " already exists.");
			Files.createFile(pf);
			out.add(new AS400Message("CPC7301", "File " + f[1] + " created in library " + f[0] + "."));
			break;
		}
		case "DLTF": {
			String[] f = qualified(p, "FILE");
			Path pf = physicalFile(f);
			Files.delete(pf);
			out.add(new AS400Message("CPC2191", "Object " + f[1] + " in " + pf.getParent().getFileName().toString().replace(".LIB", "") + " type *FILE deleted."));
			break;
		}
		default: // CPYSPLF
			cpysplf(p, out);
		}
	}

	private void cpysplf(Map<String, String> p, List<AS400Message> out) throws Failed, IOException, AS400SecurityException {
		String file = name(p, "FILE");
		Path pf = physicalFile(qualified(p, "TOFILE"));
		String[] job = p.getOrDefault("JOB", "*").split("/");
		String nbr = p.getOrDefault("SPLNBR", "*ONLY");
		SpooledFile found = null;
		if (job.length == 3)
			for (SpooledFile f : SpooledFile.all(system))
				if (f.is(file, job[0], job[1], job[2], nbr.startsWith("*") ? -1 : Integer.parseInt(nbr))
						&& (found == null || f.getNumber() > found.getNumber()))
					found = f;
		if (found == null) throw new Failed("CPF3309", "No files named " + file + " are active.");
		String ctl = p.getOrDefault("CTLCHAR", "*NONE");
		if (!ctl.equals("*NONE") && !ctl.equals("*PRTCTL"))
			throw new Failed("CPD0084", "Value " + ctl + " for CTLCHAR not supported.", "CPF0006", "Errors occurred in command.");
		StringBuilder r = new StringBuilder();
		int prevLast = 0;
		for (List<String> page : found.pages()) {
			int last = 0;
			for (int i = 0; i < page.size(); i++) {
				String line = page.get(i).stripTrailing();
				if (ctl.equals("*NONE")) {
					r.append(line).append('\n');
					continue;
				}
				if (line.isEmpty()) continue;
				int ln = i + 1;
				if (last == 0 && ln > prevLast && prevLast > 0) {
					r.append("001 \n");
					last = 1;
				}
				r.append(last == 0 || ln - last > 3 ? String.format("%03d ", ln) : "   " + (ln - last)).append(line).append('\n');
				last = ln;
			}
			if (last == 0 && ctl.equals("*PRTCTL")) {
				r.append("001 \n");
				last = 1;
			}
			prevLast = last;
		}
		Files.write(pf, r.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The physical file lib/file; *LIBL looks in every library. */
	private Path physicalFile(String[] f) throws Failed, IOException {
		if (f[0].equals("*LIBL") && Files.isDirectory(system.object("/QSYS.LIB")))
			try (var s = Files.newDirectoryStream(system.object("/QSYS.LIB"), "*.LIB")) {
				for (Path l : s)
					if (Files.isRegularFile(l.resolve(f[1] + ".FILE"))) return l.resolve(f[1] + ".FILE");
			}
		Path pf = libDir(f[0]).resolve(f[1] + ".FILE");
		if (!Files.isRegularFile(pf)) throw new Failed("CPF2105", "Object " + f[1] + " in " + f[0] + " type *FILE not found.");
		return pf;
	}

	private Path libDir(String lib) {
		return system.object("/QSYS.LIB/" + (lib.equals("*CURLIB") || lib.equals("*LIBL") ? "QGPL" : lib) + ".LIB");
	}

	private static String[] qualified(Map<String, String> p, String key) throws Failed {
		String v = p.get(key);
		if (v == null) throw new Failed("CPD0071", "Parameter " + key + " required.", "CPF0006", "Errors occurred in command.");
		String[] q = v.contains("/") ? v.split("/", 2) : new String[] { "*LIBL", v };
		if (!q[0].matches("\\*LIBL|\\*CURLIB|" + NAME) || !q[1].matches(NAME))
			throw new Failed("CPD0078", "Value " + v + " for parameter " + key + " not a valid name.", "CPF0006", "Errors occurred in command.");
		return q;
	}

	/** An unqualified name. */
	private static String name(Map<String, String> p, String key) throws Failed {
		String[] q = qualified(p, key);
		if (p.get(key).contains("/"))
			throw new Failed("CPD0078", "Value " + p.get(key) + " for parameter " + key + " not a valid name.", "CPF0006", "Errors occurred in command.");
		return q[1];
	}

	private static String value(String v) {
		v = v.trim();
		return v.startsWith("'") ? v : v.toUpperCase(Locale.ROOT);
	}

	private static List<String> tokens(String s) {
		List<String> r = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (char c : s.trim().toCharArray()) {
			if (c == '\'') quoted = !quoted;
			else if (!quoted && c == '(') depth++;
			else if (!quoted && c == ')') depth--;
			if (!quoted && depth == 0 && Character.isWhitespace(c)) {
				if (b.length() > 0) r.add(b.toString());
				b.setLength(0);
			} else
				b.append(c);
		}
		if (b.length() > 0) r.add(b.toString());
		return r;
	}
}
