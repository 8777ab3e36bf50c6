/*
 * Stand-in for the IBM i host (part of jt400's API, com.ibm.as400.access): the system object. Here the
 * "host" is a local folder, <ibmi.standin.dir>/<system name in lower case> (ibmi.standin.dir defaults to
 * ${user.home}/ibmi-standin), holding users.txt (USER PASSWORD [*EXPIRED] [*ALLOBJ ...] a line: the user,
 * the password, then *EXPIRED and the special authorities in any order), system.properties
 * (version, release, ccsid, system values such as QSRLNBR), db/ (the H2 database) and QSYS.LIB/ laid out
 * like the host's IFS: <LIB>.LIB/ folders with <Q>.OUTQ/ (spooled files), <Q>.DTAQ/ (data queue entries)
 * and <F>.FILE (physical files). Sign-on checks users.txt; every service signs on first.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class AS400 {

	private final String system;
	private String user;
	private String password;
	private boolean connected;

	public AS400(String system) {
		this.system = system;
	}

	public AS400(String system, String user, String password) {
		this(system);
		setUserId(user);
		setPassword(password);
	}

	/** Checks user and password against the host's user list; a refusal is an AS400SecurityException. */
	public boolean authenticate(String user, String password) throws AS400SecurityException, IOException {
		check(user, password, false);
		return true;
	}

	public void setUserId(String user) {
		this.user = user == null ? null : user.trim().toUpperCase(Locale.ROOT);
		connected = false;
	}

	public void setPassword(String password) {
		this.password = password;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Only clears the flag in this stub; jt400 closes the connections to the host's services.
	 */
	public void disconnectAllServices() {
		connected = false;
	}

	/**
	 * In this stub the version and release come from system.properties, 7 and 5 when absent; jt400
	 * gets them from the host.
	 */
	public int getVersion() throws AS400SecurityException, IOException {
		signOn();
		return Integer.parseInt(config().getProperty("version", "7").trim());
	}

	public int getRelease() throws AS400SecurityException, IOException {
		signOn();
		return Integer.parseInt(config().getProperty("release", "5").trim());
	}

	/** Changes the password of the user set on this object; an expired old password is accepted. */
	public void changePassword(String oldPassword, String newPassword) throws AS400SecurityException, IOException {
		check(user, oldPassword, true);
		if (newPassword == null || newPassword.isBlank() || newPassword.contains(" "))
			throw new AS400SecurityException(AS400SecurityException.PASSWORD_NEW_NOT_VALID, "New password not valid.");
		Path f = dir().resolve("users.txt");
		List<String> out = new ArrayList<>();
		for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			String[] u = l.trim().split("\\s+");
			if (!l.trim().startsWith("#") && u.length > 1 && u[0].equalsIgnoreCase(user)) {
				u[1] = newPassword;
				l = String.join(" ", u).replaceAll("(?i) \\*EXPIRED\\b", "");
			}
			out.add(l);
		}
		write(f, (String.join("\n", out) + "\n").getBytes(StandardCharsets.UTF_8));
		password = newPassword;
		connected = true;
	}

	// ---- the stand-in's own plumbing, package-private ----

	/** Root folder of all stand-in systems. */
	static Path root() {
		return Paths.get(System.getProperty("ibmi.standin.dir", System.getProperty("user.home") + "/ibmi-standin"));
	}

	/** This system's folder. */
	Path dir() {
		return root().resolve(system.trim().toLowerCase(Locale.ROOT));
	}

	/** Folder of an IFS object path such as /QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ. */
	Path object(String ifsPath) {
		Path p = dir();
		for (String s : ifsPath.split("/"))
			if (!s.isEmpty()) {
				if (s.equals("..")) throw new IllegalArgumentException("Path not valid: " + ifsPath);
				p = p.resolve(s.toUpperCase(Locale.ROOT));
			}
		return p;
	}

	Properties config() throws IOException {
		Properties p = new Properties();
		Path f = dir().resolve("system.properties");
		if (Files.exists(f))
			try (InputStream in = Files.newInputStream(f)) {
				p.load(in);
			}
		return p;
	}

	/** The system's CCSID (system.properties "ccsid", 280 when absent). */
	int ccsid() {
		try {
			return Integer.parseInt(config().getProperty("ccsid", "280").trim());
		} catch (IOException e) {
			return 280;
		}
	}

	String user() {
		return user;
	}

	/** Signs on with the user and password set on this object, once per connection. */
	void signOn() throws AS400SecurityException, IOException {
		if (!Files.isDirectory(dir())) {
			if (connected) {
				connected = false;
				throw new ConnectionDroppedException("Connection to " + system + " dropped.");
			}
			throw new UnknownHostException(system);
		}
		if (connected) return;
		check(user, password, false);
		connected = true;
	}

	private void check(String u, String p, boolean expiredOk) throws AS400SecurityException, IOException {
		if (!Files.isDirectory(dir())) throw new UnknownHostException(system);
		if (u == null || u.isBlank() || p == null)
			throw new AS400SecurityException(AS400SecurityException.SIGNON_NOT_SET, "User ID or password not set.");
		for (String l : Files.readAllLines(dir().resolve("users.txt"), StandardCharsets.UTF_8)) {
			String[] f = l.trim().split("\\s+");
			if (l.trim().startsWith("#") || f.length < 2 || !f[0].equalsIgnoreCase(u.trim())) continue;
			if (!f[1].equals(p))
				throw new AS400SecurityException(AS400SecurityException.PASSWORD_INCORRECT,
						"Password not correct for user profile " + f[0].toUpperCase(Locale.ROOT) + ".");
			if (!expiredOk && Arrays.stream(f).skip(2).anyMatch("*EXPIRED"::equalsIgnoreCase))
				throw new AS400SecurityException(AS400SecurityException.PASSWORD_EXPIRED,
						"Password of user profile " + f[0].toUpperCase(Locale.ROOT) + " has expired.");
			return;
		}
		throw new AS400SecurityException(AS400SecurityException.USERID_UNKNOWN,
				"User profile " + u.trim().toUpperCase(Locale.ROOT) + " not found.");
	}

	/** Names of the users in users.txt. */
	List<String> users() throws IOException {
		List<String> r = new ArrayList<>();
		for (String l : Files.readAllLines(dir().resolve("users.txt"), StandardCharsets.UTF_8))
			if (!l.isBlank() && !l.trim().startsWith("#")) r.add(l.trim().split("\\s+")[0].toUpperCase(Locale.ROOT));
		return r;
	}

	/** Writes a file whole or not at all: a temporary file beside it, then an atomic move. */
	static void write(Path f, byte[] data) throws IOException {
		Files.createDirectories(f.getParent());
		Path t = Files.createTempFile(f.getParent(), ".tmp", null);
		Files.write(t, data);
		Files.move(t, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
