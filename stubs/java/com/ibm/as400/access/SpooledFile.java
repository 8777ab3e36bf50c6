/*
 * Stand-in for the IBM i host (part of jt400's API): a spooled file. On the stand-in it is a text file
 * in an output queue's folder, QSYS.LIB/<LIB>.LIB/<QUEUE>.OUTQ/<any>.txt (UTF-8, pages split by form
 * feeds), with <any>.properties beside it: name, number, job, user, jobnumber (its identity), time
 * (HHMMSS), message (a message waiting for a reply, answered into reply) and the attributes listed in
 * PrintObject. Hold, release, delete, move and setAttributes change those files; the host print
 * transform draws the pages' text into TIFF or GIF images with java.awt and ImageIO.
 */
package com.ibm.as400.access;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class SpooledFile extends PrintObject {

	private final AS400 system;
	private final String name, jobName, jobUser, jobNumber;
	private final int number;
	private Path text;

	public SpooledFile(AS400 system, String name, int number, String jobName, String jobUser, String jobNumber) {
		this.system = system;
		this.name = name;
		this.number = number;
		this.jobName = jobName;
		this.jobUser = jobUser;
		this.jobNumber = jobNumber;
	}

	private SpooledFile(AS400 system, Path text, Properties p) {
		this(system, p.getProperty("name", base(text)).trim().toUpperCase(Locale.ROOT),
				Integer.parseInt(p.getProperty("number", "1").trim()), p.getProperty("job", "QPRTJOB").trim(),
				p.getProperty("user", "").trim().toUpperCase(Locale.ROOT), p.getProperty("jobnumber", "000000").trim());
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobUser() {
		return jobUser;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	/** The message the spooled file waits on, null when there is none. */
	public AS400Message getMessage() throws AS400SecurityException, IOException {
		Properties p = props(locate());
		String m = p.getProperty("message");
		return m == null ? null : new AS400Message(p.getProperty("messageid"), m);
	}

	public void answerMessage(String reply) throws AS400SecurityException, IOException {
		Path t = locate();
		Properties p = props(t);
		if (p.getProperty("message") == null) throw new IOException("CPF3330: No message to answer for file " + name + ".");
		p.remove("message");
		p.remove("messageid");
		p.setProperty("reply", reply);
		store(t, p);
	}

	/**
	 * This stub ignores the hold type and only sets hold to *YES. In jt400 the type chooses
	 * *IMMED, holding at once, or *PAGEEND, holding at the end of the current page.
	 */
	public void hold(String holdType) throws AS400SecurityException, IOException {
		set("hold", "*YES");
	}

	public void release() throws AS400SecurityException, IOException {
		set("hold", "*NO");
	}

	public void delete() throws AS400SecurityException, IOException {
		Path t = locate();
		Files.deleteIfExists(propsFile(t));
		Files.delete(t);
	}

	/** Moves the spooled file to another output queue, which must exist. */
	public void move(OutputQueue queue) throws AS400SecurityException, IOException {
		Path t = locate(), q = queue.dir();
		if (!Files.isDirectory(q))
			throw new IOException("CPF3357: Output queue " + base(q) + " in library " + base(q.getParent()) + " not found.");
		if (q.equals(t.getParent())) return;
		String b = base(t);
		for (int i = 1; Files.exists(q.resolve(b + ".txt")); i++) b = base(t) + "-" + i;
		if (Files.exists(propsFile(t))) Files.move(propsFile(t), q.resolve(b + ".properties"));
		text = Files.move(t, q.resolve(b + ".txt"));
	}

	public void setAttributes(PrintParameterList list) throws AS400SecurityException, IOException {
		Path t = locate();
		Properties p = props(t);
		list.values.forEach((id, v) -> p.setProperty(key(id), String.valueOf(v)));
		store(t, p);
	}

	public PrintObjectTransformedInputStream getTransformedInputStream(PrintParameterList list) throws AS400SecurityException, IOException {
		return new PrintObjectTransformedInputStream(encode(images(), format(list)));
	}

	public PrintObjectPageInputStream getPageInputStream(PrintParameterList list) throws AS400SecurityException, IOException {
		String f = format(list);
		List<byte[]> r = new ArrayList<>();
		for (BufferedImage i : images()) r.add(encode(List.of(i), f));
		return new PrintObjectPageInputStream(r);
	}

	@Override
	String attribute(int id) throws AS400SecurityException, IOException {
		Path t = locate();
		if (id == OUTPUT_QUEUE) return "/QSYS.LIB/" + t.getParent().getParent().getFileName() + "/" + t.getParent().getFileName();
		String v = props(t).getProperty(key(id));
		if (v != null) return v.trim();
		if (id == DATE) return stamp(t)[0];
		if (id == PAGES) return String.valueOf(pages(t).size());
		return ATTRS.get(id)[1];
	}

	// ---- stand-in plumbing ----

	/** All spooled files of the system, in the order they were made. */
	static List<SpooledFile> all(AS400 system) throws IOException {
		List<SpooledFile> r = new ArrayList<>();
		Map<SpooledFile, String> made = new HashMap<>();
		for (Path l : list(system.dir().resolve("QSYS.LIB"), "*.LIB"))
			for (Path q : list(l, "*.OUTQ"))
				for (Path t : list(q, "*.txt")) {
					Properties p = props(t);
					SpooledFile f = new SpooledFile(system, t, p);
					String[] s = stamp(t);
					r.add(f);
					made.put(f, p.getProperty("date", s[0]).trim() + p.getProperty("time", s[1]).trim()
							+ String.format("%10s%10d", f.jobNumber, f.number));
				}
		r.sort(Comparator.comparing(made::get));
		return r;
	}

	/** The pages of the spooled file, each a list of lines. */
	List<List<String>> pages() throws AS400SecurityException, IOException {
		return pages(locate());
	}

	boolean is(String file, String jobNbr, String user, String job, int splNbr) {
		return name.equalsIgnoreCase(file) && jobNumber.equalsIgnoreCase(jobNbr) && jobUser.equalsIgnoreCase(user)
				&& jobName.equalsIgnoreCase(job) && (splNbr < 0 || number == splNbr);
	}

	private Path locate() throws AS400SecurityException, IOException {
		system.signOn();
		if (text != null && Files.exists(text)) return text;
		for (SpooledFile f : all(system))
			if (f.is(name, jobNumber, jobUser, jobName, number)) return text = f.text;
		throw new IOException("CPF3344: File " + name + " number " + number + " no longer in the system.");
	}

	private void set(String key, String value) throws AS400SecurityException, IOException {
		Path t = locate();
		Properties p = props(t);
		p.setProperty(key, value);
		store(t, p);
	}

	private static List<Path> list(Path dir, String glob) throws IOException {
		List<Path> r = new ArrayList<>();
		if (Files.isDirectory(dir))
			try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, glob)) {
				s.forEach(r::add);
			}
		r.sort(null);
		return r;
	}

	private static String base(Path p) {
		String n = p.getFileName().toString();
		return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
	}

	private static Path propsFile(Path t) {
		return t.resolveSibling(base(t) + ".properties");
	}

	private static Properties props(Path t) throws IOException {
		Properties p = new Properties();
		Path f = propsFile(t);
		if (Files.exists(f))
			try (InputStream in = Files.newInputStream(f)) {
				p.load(in);
			}
		return p;
	}

	private static void store(Path t, Properties p) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.store(b, null);
		AS400.write(propsFile(t), b.toByteArray());
	}

	/** Date (CYYMMDD) and time (HHMMSS) of the text file, for spooled files whose .properties has none. */
	private static String[] stamp(Path t) throws IOException {
		LocalDateTime d = LocalDateTime.ofInstant(Files.getLastModifiedTime(t).toInstant(), ZoneId.systemDefault());
		return new String[] { String.format("%d%02d%02d%02d", (d.getYear() - 1900) / 100, d.getYear() % 100, d.getMonthValue(), d.getDayOfMonth()),
				String.format("%02d%02d%02d", d.getHour(), d.getMinute(), d.getSecond()) };
	}

	private static List<List<String>> pages(Path t) throws IOException {
		List<List<String>> r = new ArrayList<>();
		String[] pp = Files.readString(t, StandardCharsets.UTF_8).split("\f", -1);
		for (int i = 0; i < pp.length; i++) {
			List<String> lines = new ArrayList<>(Arrays.asList(pp[i].split("\r?\n", -1)));
			while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) lines.remove(lines.size() - 1);
			if (i < pp.length - 1 || !lines.isEmpty() || pp.length == 1 && !pp[0].isEmpty()) r.add(lines);
		}
		return r;
	}

	/** The workstation customizing object (-8) picks the image format. */
	private static String format(PrintParameterList list) throws IOException {
		String w = String.valueOf(list.values.get(-8)).toUpperCase(Locale.ROOT);
		if (w.contains("TIFF")) return "tiff";
		if (w.contains("GIF")) return "gif";
		throw new IOException("CPF6DF9: Workstation customizing object " + w + " not supported by the host print transform.");
	}

	/** The pages drawn on A4 at 150 dpi, turned when the page is wider than 100 columns. */
	private List<BufferedImage> images() throws AS400SecurityException, IOException {
		List<List<String>> pages = pages(locate());
		if (pages.isEmpty()) pages.add(List.of());
		int rows = getFloatAttribute(78).intValue(), cols = getFloatAttribute(81).intValue();
		for (List<String> p : pages) {
			rows = Math.max(rows, p.size());
			for (String l : p) cols = Math.max(cols, l.length());
		}
		boolean wide = cols > 100;
		int w = wide ? 1754 : 1240, h = wide ? 1240 : 1754, m = 40;
		float cw = (w - 2f * m) / cols, ch = (h - 2f * m) / rows;
		List<BufferedImage> r = new ArrayList<>();
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 100);
		for (List<String> p : pages) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = img.createGraphics();
			if (r.isEmpty()) {
				FontMetrics fm = g.getFontMetrics(font);
				font = font.deriveFont(Math.min(cw * 100 / fm.charWidth('M'), ch * 100 / fm.getHeight()));
			}
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.BLACK);
			g.setFont(font);
			int asc = g.getFontMetrics().getAscent();
			for (int i = 0; i < p.size(); i++) g.drawString(p.get(i), m, m + i * ch + asc);
			g.dispose();
			r.add(img);
		}
		return r;
	}

	private static byte[] encode(List<BufferedImage> images, String format) throws IOException {
		ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
		ImageWriteParam p = w.getDefaultWriteParam();
		if (format.equals("tiff")) {
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionType("CCITT T.6");
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(b)) {
			w.setOutput(out);
			if (images.size() > 1 && w.canWriteSequence()) {
				w.prepareWriteSequence(null);
				for (BufferedImage i : images) w.writeToSequence(new IIOImage(i, null, null), p);
				w.endWriteSequence();
			} else
				w.write(null, new IIOImage(images.get(0), null, null), p);
		} finally {
			w.dispose();
		}
		return b.toByteArray();
	}
}
