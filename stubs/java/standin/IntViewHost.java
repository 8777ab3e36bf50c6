/*
 * Stand-in for the IBM i host programs of the IntView screen client: the log-on server
 * (system.logon.port, 2200) that signs the user on, answers with the session's data queue and then
 * runs the session's host program (IntViewHostProgram) on the same connection, and the repository
 * server (repository.port, 2201) that serves display files and intviewexts.xml from a folder.
 * Started by IBMiStandIn.main through start(system): users sign on to that stand-in system.
 * System properties (defaults in brackets): system.logon.port [2200], repository.port [2201],
 * intview.repository.dir [stubs/resources/standin/intview/repository], intview.host.script
 * [stubs/resources/standin/intview/sample.script], intview.host.log [<ibmi.standin.dir>/intview-host.log].
 */
package standin;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400TextConverter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class IntViewHost {

	private static final AtomicInteger SESSIONS = new AtomicInteger();

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	/** Starts both servers on the ports of the system properties. */
	public static void start(String system) throws IOException {
		startLogon(system, Integer.getInteger("system.logon.port", 2200));
		startRepository(Integer.getInteger("repository.port", 2201));
	}

	public static ServerSocket startLogon(String system, int port) throws IOException {
		return serve(port, s -> logon(s, system));
	}

	public static ServerSocket startRepository(int port) throws IOException {
		return serve(port, IntViewHost::repository);
	}

	private static ServerSocket serve(int port, Handler h) throws IOException {
		ServerSocket ss = new ServerSocket(port);
		new Thread(() -> {
			while (!ss.isClosed())
				try {
					Socket s = ss.accept();
					new Thread(() -> {
						try (s) {
							h.handle(s);
						} catch (Exception e) {
							log("ERRORE " + e);
						}
					}).start();
				} catch (IOException e) {
					// server chiuso
				}
		}, "intview-host-" + port).start();
		return ss;
	}

	/** Log-on: user and password (EBCDIC), then the queue path, or an empty message when refused. */
	private static void logon(Socket s, String system) throws Exception {
		AS400ByteReader in = new AS400ByteReader(s.getInputStream());
		AS400ByteWriter out = new AS400ByteWriter(s.getOutputStream());
		String user = text(in.readLine()), pwd = text(in.readLine());
		try {
			new AS400(system).authenticate(user, pwd);
		} catch (Exception e) {
			log("LOGON " + user + " rifiutato: " + e.getMessage());
			out.writeLine(new byte[0]);
			return;
		}
		String job = String.format("QPADEV%04d", SESSIONS.incrementAndGet());
		String que = "/QSYS.LIB/QGPL.LIB/" + job + ".DTAQ";
		out.writeLine(AS400TextConverter.toBytes(que, que.length()));
		log("LOGON " + user + " lavoro " + job);
		new IntViewHostProgram(in, out, new AS400(system, user, pwd), user, que)
				.run(Files.readAllLines(Paths.get(System.getProperty("intview.host.script", "stubs/resources/standin/intview/sample.script")), StandardCharsets.UTF_8));
		log("FINE lavoro " + job);
	}

	/** Repository: request "name;library;locale", answer the file, or close when there is none. */
	private static void repository(Socket s) throws Exception {
		byte[] req = new AS400ByteReader(s.getInputStream()).readLine();
		String[] r = new String(req, StandardCharsets.UTF_8).split(";", -1);
		for (String x : r)
			if (x.contains("/") || x.contains("\\") || x.contains(".."))
				return;
		Path dir = Paths.get(System.getProperty("intview.repository.dir", "stubs/resources/standin/intview/repository"));
		int dot = r[0].lastIndexOf('.');
		// A copy for the locale (NAME_it_IT.xml) or in the library's folder comes first
		for (Path p : new Path[] { dot > 0 && r.length > 2 && !r[2].isEmpty() ? dir.resolve(r[0].substring(0, dot) + "_" + r[2] + r[0].substring(dot)) : null,
				r.length > 1 && !r[1].isEmpty() ? dir.resolve(r[1]).resolve(r[0]) : null, dir.resolve(r[0]) })
			if (p != null && Files.isRegularFile(p)) {
				new AS400ByteWriter(s.getOutputStream()).writeLine(Files.readAllBytes(p));
				return;
			}
		log("REPOSITORY " + r[0] + " non trovato");
	}

	static String text(byte[] data) {
		return data == null ? "" : AS400TextConverter.toText(data, 0, data.length).trim();
	}

	/** Appends a line to the host's log (intview.host.log). */
	static synchronized void log(String line) {
		try (PrintWriter pw = new PrintWriter(new FileWriter(System.getProperty("intview.host.log",
				System.getProperty("ibmi.standin.dir", System.getProperty("user.home") + "/ibmi-standin") + "/intview-host.log"), StandardCharsets.UTF_8, true))) {
			pw.println(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
