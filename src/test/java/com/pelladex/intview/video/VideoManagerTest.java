package com.pelladex.intview.video;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.properties.PropertiesManager;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.IntViewHost;

/**
 * Display file fetched from the repository stand-in, records sent as the host sends them, drawn
 * into a shell, keys pressed and the posted record read back as the host reads it.
 */
class VideoManagerTest {
	/**
	 * Directory the repository serves display files from; it reaches the repository through the
	 * system property set in setUp.
	 */
	static final String DIR = "src/test/resources/com/pelladex/intview/video";
	Shell shell;
	Canvas canvas;
	VideoManager vm;
	VideoFile host;
	ServerSocket repo;
	final List<PostEvent> posts = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		// Client type and Italian locale are set before any widget is built. The locale gives the
		// decimal comma and thousands dot expected for IMPORTO, e.g. 1234.50 shown as "1.234,50".
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		IntViewEnvironment.setClientLocale(Locale.ITALY);
		shell = new Shell(Display.getDefault());
		shell.setSize(900, 600);
		canvas = new Canvas(shell, SWT.NONE);
		canvas.setSize(900, 600);
		Properties p = new Properties();
		p.loadFromXML(getClass().getResourceAsStream("/resources/dft.xml"));
		PropertiesManager pm = new PropertiesManager();
		pm.loadFromProperties(p, shell.getDisplay());
		IntViewEnvironment.setProperties(pm.getVideoProperties(), pm.getEnvironmentProperties(), pm.getMultiSessProperties().get(1));
		// Set before the repository starts. Port 0 lets it take any free port, read back with
		// getLocalPort.
		System.setProperty("intview.repository.dir", DIR);
		repo = IntViewHost.startRepository(0);
		URL local = Files.createTempDirectory("ivrepo").toUri().toURL();
		vm = new VideoManager(null, canvas);
		// addVideo leaves IVTEST.xml in the temporary directory, and the host model below is
		// loaded from that same copy.
		vm.addVideo(Locale.ITALY, "localhost", repo.getLocalPort(), local, "IVTEST", "ENTRY", "TESTLIB");
		host = VideoFile.loadFromXML(new URL(local, "IVTEST.xml"), null, "TESTLIB");
	}

	@AfterEach
	void tearDown() throws Exception {
		// Closing the repository frees its socket, so each test starts its own on a new port.
		repo.close();
		shell.dispose();
	}

	/** Sends a record as the host does: header, then indicators and fields of the host's buffer. */
	boolean send(String op, String rec, int rrn, String inds, Object... fv) throws Exception {
		// Values go into the host's own buffer, so they are encoded with the host's layout and not
		// the client's.
		AS400RecordBuffer hb = host.getRecord(rec).getAsRecBuf(false);
		Ind in = new Ind(IndType.NORMAL);
		// Indicators are space separated numbers, e.g. "40" or "31"; the empty pieces that split
		// gives for "" are skipped.
		for (String i : inds.split(" "))
			if (!i.isEmpty())
				in.setInd('1', i);
		hb.setInd0199(in, rrn);
		// fv holds name and value pairs; an odd count fails on fv[i + 1].
		for (int i = 0; i < fv.length; i += 2)
			hb.setFieldValue((String) fv[i], fv[i + 1], rrn);
		// Header: operation, file, record and library each padded to 10 characters, then rrn as 5
		// digits (e.g. 4 becomes "00004"), 45 characters in all before conversion to HEADER_LEN
		// bytes.
		byte[] h = AS400TextConverter.toBytes(String.format("%-10s%-10s%-10s%-10s%05d", op, "IVTEST", rec, "TESTLIB", rrn), AS400GenericBuffer.HEADER_LEN);
		byte[] d = hb.getData(rrn), m = new byte[h.length + d.length];
		System.arraycopy(h, 0, m, 0, h.length);
		System.arraycopy(d, 0, m, h.length, d.length);
		AS400GenericBuffer gb = new AS400GenericBuffer();
		gb.loadData(m);
		if (!op.equals("READC"))
			return vm.loadRecord(gb);
		// READC gives an empty array when no changed record is left; otherwise the returned data
		// goes into the host buffer and send answers true.
		byte[] r = vm.readcRecord(gb);
		return r.length > 0 && load(rec, r, rrn);
	}

	/**
	 * Always true, so send can chain it after the length check.
	 */
	boolean load(String rec, byte[] data, int rrn) throws Exception {
		host.getRecord(rec).getAsRecBuf(false).loadData(data, rrn);
		return true;
	}

	VideoRecord show() throws Exception {
		// Controls of the previous screen are disposed so the canvas holds only the record being
		// built.
		for (Control c : canvas.getChildren())
			c.dispose();
		VideoRecord vr = vm.getActiveRecord();
		IntViewEnvironment.buildVideo(canvas, vr, null, false);
		canvas.layout(true, true);
		// Each shown record gets the listener, while posts keeps growing across shows, so later
		// posts are read at later indexes.
		vr.addPostListener(posts::add);
		return vr;
	}

	/**
	 * Null when no field has that name at that rrn, e.g. a subfile record that is not on the page
	 * shown.
	 */
	Control widget(String name, int rrn) {
		for (VideoField[] row : vm.getVideoFields())
			for (VideoField f : row)
				if (f != null && f.getFieldName().equals(name) && f.getNumRrn() == rrn)
					return f.getCustomWidgetAttached().getInternalWidget();
		return null;
	}

	/**
	 * The key goes straight to the record's handler, not through the widget's own listeners.
	 */
	void key(VideoRecord vr, Control w, int keyCode) {
		Event e = new Event();
		e.type = SWT.KeyDown;
		e.keyCode = keyCode;
		e.widget = w;
		vr.handleEvent(e);
	}

	Object hostValue(String rec, String field, int rrn) throws Exception {
		return host.getRecord(rec).getAsRecBuf(false).getFieldValue(field, rrn);
	}

	@Test
	void entryScreenShowsHostValuesAndPostsInputWithFunctionKey() throws Exception {
		assertFalse(send("INPUTWAIT", "ENTRY", 0, "", "CODCLI", "C00001", "IMPORTO", new BigDecimal("1234.50"), "SCONTO", new BigDecimal("0.25")));
		VideoRecord vr = show();
		Text cod = (Text) widget("CODCLI", 0);
		assertEquals("C00001", cod.getText().trim());
		assertEquals("1.234,50", ((Label) widget("IMPORTO", 0)).getText().trim());
		assertEquals(",25", ((Label) widget("SCONTO", 0)).getText().trim(), "all decimals, no edit code");
		assertEquals("Cliente", ((Label) widget("Cliente", 0)).getText());
		cod.setText("c00009");
		assertEquals("C00009", cod.getText(), "input is upper case without CHECK(LC)");
		key(vr, cod, SWT.F7);
		assertTrue(posts.isEmpty(), "F7 is not enabled");
		key(vr, cod, SWT.F5);
		assertEquals(AS400PostType.NORMAL_POST, posts.get(0).getPostType());
		// The client buffer (getAsRecBuf(true)) is copied into the host's, as the host reads it
		// after a post.
		load("ENTRY", vr.getAsRecBuf(true).getData(0), 0);
		assertEquals("C00009", hostValue("ENTRY", "CODCLI", 0));
		char[] in = host.getRecord("ENTRY").getAsRecBuf(false).getInd0199(0).getInds();
		// F5 sets position 4 of the 01-99 array and F3 sets position 2; each also leaves the other
		// off.
		assertEquals('1', in[4]);
		assertEquals('0', in[2]);

		// CA03 (file level) returns the indicator but not the typed data
		send("INPUTWAIT", "ENTRY", 0, "", "CODCLI", "C00001");
		vr = show();
		((Text) widget("CODCLI", 0)).setText("ZZZ");
		key(vr, widget("CODCLI", 0), SWT.F3);
		load("ENTRY", vr.getAsRecBuf(true).getData(0), 0);
		assertEquals("C00001", hostValue("ENTRY", "CODCLI", 0));
		in = host.getRecord("ENTRY").getAsRecBuf(false).getInd0199(0).getInds();
		assertEquals('1', in[2]);
		assertEquals('0', in[4]);
	}

	@Test
	void attributeFollowsIndicator() throws Exception {
		send("INPUTWAIT", "ENTRY", 0, "40");
		show();
		assertEquals(0, widget("NOTE", 0).getBackground().getRed(), "RI on with *IN40");
		assertTrue(((IntViewLayoutData) widget("NOTE", 0).getLayoutData()).isForcedFont(), "HI's font on with *IN40");
		send("INPUTWAIT", "ENTRY", 0, "");
		show();
		assertEquals(255, widget("NOTE", 0).getBackground().getRed(), "RI off without *IN40");
		assertFalse(((IntViewLayoutData) widget("NOTE", 0).getLayoutData()).isForcedFont());
	}

	@Test
	void subfilePagesAndReadcReturnsChangedRecord() throws Exception {
		send("OUTPUT", "CTL01", 0, "50");
		for (int i = 1; i <= 5; i++)
			send("OUTPUT", "SFL01", i, "", "ARTICO", "ART" + i);
		send("INPUTWAIT", "CTL01", 0, "31");
		VideoRecord vr = show();
		// The first page holds records 1 to 3, so record 4 has no widget yet.
		assertEquals("ART3", ((Label) widget("ARTICO", 3)).getText().trim());
		assertNull(widget("ARTICO", 4));
		key(vr, widget("OPZ", 1), SWT.PAGE_DOWN);
		assertEquals(AS400PostType.SUBFILE_POST, posts.get(0).getPostType());
		// After a SUBFILE_POST the next page is redrawn on the client, with no message to the
		// host.
		vm.reloadRecord();
		vr = show();
		assertNull(widget("ARTICO", 3));
		assertEquals("ART5", ((Label) widget("ARTICO", 5)).getText().trim());
		((Text) widget("OPZ", 4)).setText("x");
		key(vr, widget("OPZ", 4), SWT.PAGE_DOWN);
		assertEquals(AS400PostType.NORMAL_POST, posts.get(1).getPostType(), "past the last page ROLLUP goes to the host");
		load("CTL01", vr.getAsRecBuf(true).getData(0), 0);
		assertEquals('1', host.getRecord("CTL01").getAsRecBuf(false).getInd0199(0).getInds()[24]);
		assertTrue(send("READC", "SFL01", 4, ""));
		assertEquals("X", hostValue("SFL01", "OPZ", 4));
		assertEquals("ART4", hostValue("SFL01", "ARTICO", 4).toString().trim());
		// The first READC clears the changed state of record 4.
		assertFalse(send("READC", "SFL01", 4, ""), "only record 4 was changed");
	}
}
