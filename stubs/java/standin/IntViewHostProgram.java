/*
 * Stand-in for the IBM i host programs of the IntView screen client: the program of one session,
 * driven by a plain script instead of RPG. One command a line ('#' starts a comment):
 *   STARTUP | SHUTDOWN                      start / end of the client's environment
 *   INIT file [library] | CLOSE file        opens / closes a display file
 *   OUTPUT|INPUTWAIT|READ|CHAIN|READC file record [*RRN=n] [*INnn=0|1 ...] [FIELD=value ...]
 *                                           sends the record (the program's indicators and field
 *                                           values); all but OUTPUT wait for the client's answer,
 *                                           which updates fields and indicators and goes to the log
 *   SPCCHART text | SPCPCCMD text           chart data / a command for the client's PC
 *   MSG INFO|WARNING|ERROR text             a control message on the session's data queue
 *   SLEEP ms                                a pause
 * Values with blanks go between apostrophes ('Rossi Mario', '' for an apostrophe). Indicators are
 * the program's, as in RPG: they stay set until the script or the client's answer changes them.
 * The record layouts come from the display files of the repository folder (intview.repository.dir).
 */
package standin;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400GenericRecordBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.control.ControlManager;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.enums.VideoFieldScope;

import java.io.EOFException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntViewHostProgram {

	/** A record's buffer as the host compiles it from the display file: indicator area, then the fields that are not constants. */
	static class Layout extends AS400GenericRecordBuffer {
		final List<String> names = new ArrayList<>();

		Layout() {
			super(VideoBufferType.GENERIC);
		}

		void add(String name, int len, String dec) {
			aSRecord.addFieldDescription(dec != null ? new PackedDecimalFieldDescription(new AS400PackedDecimal(len, Integer.parseInt(dec)), name)
					: new CharacterFieldDescription(new AS400Text(len, AS400TextConverter.CCSID), name));
			names.add(name);
		}
	}

	private final AS400ByteReader in;
	private final AS400ByteWriter out;
	private final KeyedDataQueue queue;
	private final String user;
	private final Ind ind = new Ind(IndType.NORMAL);
	private final Map<String, Layout> layouts = new HashMap<>();
	private final Map<String, String> libs = new HashMap<>();

	public IntViewHostProgram(AS400ByteReader in, AS400ByteWriter out, AS400 as400, String user, String queue) {
		this.in = in;
		this.out = out;
		this.user = user;
		this.queue = new KeyedDataQueue(as400, queue);
	}

	/** A message as the host sends it: the header of AS400GenericBuffer, then the record data. */
	public static byte[] message(String type, String file, String rec, String lib, int rrn, byte[] data) {
		byte[] h = AS400TextConverter.toBytes(String.format("%-10s%-10s%-10s%-10s%05d", type, file, rec, lib, rrn), AS400GenericBuffer.HEADER_LEN);
		byte[] m = Arrays.copyOf(h, h.length + data.length);
		System.arraycopy(data, 0, m, h.length, data.length);
		return m;
	}

	public void run(List<String> script) throws Exception {
		for (String line : script) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#"))
				continue;
			String[] w = l.split("\\s+", 2);
			String cmd = w[0].toUpperCase(), rest = w.length > 1 ? w[1] : "";
			String[] t = rest.split("\\s+");
			switch (cmd) {
			case "MSG":
				String[] m = rest.split("\\s+", 2);
				queue.write(user, String.format("%-" + ControlManager.TYPE_LEN + "s", "MSG_" + m[0].toUpperCase()) + (m.length > 1 ? m[1] : ""));
				IntViewHost.log("MSG " + rest);
				break;
			case "SLEEP":
				Thread.sleep(Long.parseLong(rest.trim()));
				break;
			case "STARTUP":
			case "SHUTDOWN":
				out.writeLine(message(cmd, "", "", "", 0, new byte[0]));
				break;
			case "INIT":
			case "CLOSE":
				if (t.length > 1)
					libs.put(t[0], t[1]);
				out.writeLine(message(cmd, t[0], "", libs.getOrDefault(t[0], ""), 0, new byte[0]));
				break;
			case "SPCCHART":
			case "SPCPCCMD":
				out.writeLine(message(cmd, "", "", "", 0, AS400TextConverter.toBytes(rest, rest.length())));
				break;
			default:
				record(cmd, tokens(rest));
			}
		}
	}

	private void record(String cmd, List<String> t) throws Exception {
		String file = t.get(0), rec = t.get(1);
		Layout l = layout(file, rec);
		int rrn = 0;
		for (String s : t)
			if (s.toUpperCase().startsWith("*RRN="))
				rrn = Integer.parseInt(s.substring(5));
		for (String s : t.subList(2, t.size())) {
			int eq = s.indexOf('=');
			String k = s.substring(0, eq).toUpperCase(), v = new AS400TextConverter().removeApex(s.substring(eq + 1));
			if (k.startsWith("*IN"))
				ind.setInd(v.charAt(0), k.substring(3));
			else if (!k.equals("*RRN"))
				l.setFieldValue(k, v, rrn);
		}
		l.setInd0199(ind, rrn);
		out.writeLine(message(cmd, file, rec, libs.getOrDefault(file, ""), rrn, l.getData(rrn)));
		if (cmd.equals("OUTPUT"))
			return;
		byte[] reply = in.readLine();
		if (reply == null)
			throw new EOFException(cmd + " " + file + "/" + rec + ": connessione chiusa dal client");
		StringBuilder sb = new StringBuilder(cmd + " " + file + "/" + rec + (rrn > 0 ? " rrn " + rrn : ""));
		if (reply.length == 0) {
			IntViewHost.log(sb.append(" nessun record").toString());
			return;
		}
		l.loadData(reply, rrn);
		ind.setInds(l.getInd0199(rrn).getInds());
		sb.append(" indicatori");
		char[] c = ind.getInds();
		for (int i = 0; i < c.length; i++)
			if (c[i] == '1')
				sb.append(String.format(" %02d", i + 1));
		for (String n : l.names) {
			Object o = l.getFieldValue(n, rrn);
			sb.append(' ').append(n).append('=').append(o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : "'" + o.toString().trim() + "'");
		}
		IntViewHost.log(sb.toString());
	}

	/** The layout of a record, read from FILE.xml in the library's folder or in the repository folder. */
	private Layout layout(String file, String rec) throws Exception {
		Layout l = layouts.get(file + "/" + rec);
		if (l != null)
			return l;
		Path dir = Paths.get(System.getProperty("intview.repository.dir", "stubs/resources/standin/intview/repository"));
		Path f = dir.resolve(libs.getOrDefault(file, "")).resolve(file + ".xml");
		if (!Files.isRegularFile(f))
			f = dir.resolve(file + ".xml");
		NodeList recs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getElementsByTagName("RECORD");
		for (int i = 0; i < recs.getLength() && l == null; i++) {
			NodeList rn = recs.item(i).getChildNodes();
			if (!rec.equals(child(rn, "NAME")))
				continue;
			l = new Layout();
			for (int j = 0; j < rn.getLength(); j++) {
				if (!rn.item(j).getNodeName().equals("FIELD"))
					continue;
				NodeList fn = rn.item(j).getChildNodes();
				if (VideoFieldScope.getScopeByString(child(fn, "SCOPE")) != VideoFieldScope.CONSTANT)
					l.add(child(fn, "NAME"), Integer.parseInt(child(fn, "LEN")), child(fn, "DEC"));
			}
		}
		if (l == null)
			throw new IllegalArgumentException("Record " + rec + " non trovato in " + f);
		layouts.put(file + "/" + rec, l);
		return l;
	}

	private static String child(NodeList nl, String name) {
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeName().equals(name))
				return n.getTextContent().trim();
		}
		return null;
	}

	/** Splits on blanks outside apostrophes. */
	static List<String> tokens(String s) {
		List<String> r = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		boolean q = false;
		for (char c : s.toCharArray()) {
			if (c == '\'')
				q = !q;
			if (Character.isWhitespace(c) && !q) {
				if (b.length() > 0)
					r.add(b.toString());
				b.setLength(0);
			} else
				b.append(c);
		}
		if (b.length() > 0)
			r.add(b.toString());
		return r;
	}
}
