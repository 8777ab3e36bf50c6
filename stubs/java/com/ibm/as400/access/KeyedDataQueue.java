/*
 * Stand-in for the IBM i host (part of jt400's API): a keyed data queue such as
 * /QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ, kept in the system's folder as QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ/
 * <key>/<time>-<pid>-<n>.entry (the key URL-encoded, the entry's bytes in the system's CCSID), shared by
 * every process that uses the folder. Entries appear and are taken by atomic moves, so a reader never
 * sees half an entry and two readers never get the same one. The queue folder is made on first use.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class KeyedDataQueue {

	private static final AtomicLong SEQ = new AtomicLong();

	private final AS400 system;
	private final String path;

	public KeyedDataQueue(AS400 system, String path) {
		this.system = system;
		this.path = path;
	}

	public void write(String key, String data) throws AS400SecurityException, IOException {
		system.signOn();
		Path q = system.object(path), tmp = q.resolve(".tmp"), k = keyDir(q, key);
		Files.createDirectories(tmp);
		Files.createDirectories(k);
		Path t = Files.createTempFile(tmp, "e", null);
		Files.write(t, data.getBytes(AS400Text.charset(system.ccsid())));
		String name = String.format("%015d-%010d-%012d.entry", System.currentTimeMillis(), ProcessHandle.current().pid(), SEQ.incrementAndGet());
		Files.move(t, k.resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Takes the oldest entry with the key equal to the given one ("EQ"), waiting for one up to wait
	 * seconds (-1 for ever, 0 not at all); null when none came.
	 */
	public KeyedDataQueueEntry read(String key, int wait, String searchType) throws AS400SecurityException, IOException, InterruptedException {
		// Only the search type EQ is accepted here, and any other one throws. jt400's keyed data
		// queues also search by NE, LT, LE, GT and GE.
		if (!"EQ".equalsIgnoreCase(searchType.trim()))
			throw new IllegalArgumentException("Search type " + searchType + " not supported.");
		system.signOn();
		Path q = system.object(path), taken = q.resolve(".taken"), k = keyDir(q, key);
		long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
		while (true) {
			if (Files.isDirectory(k)) {
				List<Path> entries;
				try (Stream<Path> s = Files.list(k)) {
					entries = s.filter(p -> p.toString().endsWith(".entry")).sorted().collect(Collectors.toList());
				}
				for (Path e : entries) {
					Files.createDirectories(taken);
					Path mine = taken.resolve(UUID.randomUUID().toString());
					try {
						Files.move(e, mine, StandardCopyOption.ATOMIC_MOVE);
					} catch (NoSuchFileException gone) {
						continue; // another reader took it first
					}
					byte[] data = Files.readAllBytes(mine);
					Files.delete(mine);
					return new KeyedDataQueueEntry(data);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) return null;
			Thread.sleep(Math.min(50, left));
		}
	}

	private static Path keyDir(Path q, String key) {
		String k = key.stripTrailing();
		return q.resolve(k.isEmpty() ? "%20" : URLEncoder.encode(k, StandardCharsets.UTF_8));
	}
}
