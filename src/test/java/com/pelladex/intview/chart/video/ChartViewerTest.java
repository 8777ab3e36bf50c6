package com.pelladex.intview.chart.video;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.chart.AS400Chart;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.ChartType;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.exceptions.ChartException;
import com.pelladex.intview.manager.ChartManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import standin.IntViewHostProgram;

class ChartViewerTest {

	/** The host's chart script goes through the stand-in, the client's ChartManager and ChartViewer. */
	@Test
	void hostChartShownAsImage() throws Exception {
		// Only the SPCCHART lines of the script are run.
		List<String> script = Files.readAllLines(Paths.get("stubs/resources/standin/intview/chart.script")).stream()
				.filter(l -> l.startsWith("SPCCHART")).collect(Collectors.toList());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The reader gets no input; only what goes to the writer is used.
		new IntViewHostProgram(new AS400ByteReader(new ByteArrayInputStream(new byte[0])), new AS400ByteWriter(sent),
				new AS400("localhost"), "TEST", "/QSYS.LIB/QGPL.LIB/TEST.DTAQ").run(script);
		ChartManager cm = new ChartManager();
		AS400Chart[] shown = new AS400Chart[1];
		cm.addChartListener(ce -> shown[0] = ce.getChart());
		AS400ByteReader in = new AS400ByteReader(new ByteArrayInputStream(sent.toByteArray()));
		AS400GenericBuffer gb = new AS400GenericBuffer();
		// Messages of other types are skipped, and null from readLine ends the loop.
		for (byte[] m; (m = in.readLine()) != null;) {
			gb.loadData(m);
			if (gb.getBType() == OperationBufferType.SPCCHART)
				cm.loadChartData(gb.getRecordData());
		}
		assertNotNull(shown[0]);
		assertEquals(ChartType.BAR, shown[0].getType());
		Display d = Display.getDefault();
		Shell parent = new Shell(d);
		try {
			Shell s = new ChartViewer(shown[0], parent).open();
			assertEquals("Fatturato per trimestre", s.getText());
			ImageData id = ((Label) s.getChildren()[0]).getImage().getImageData();
			assertEquals(ChartViewer.WIDTH, id.width);
			assertEquals(ChartViewer.HEIGHT, id.height);
			int colours = 0, last = -1;
			// Samples every 4th pixel of the middle row and counts colour changes. More than 10
			// means a chart was drawn rather than a blank image.
			for (int x = 0; x < id.width; x += 4) {
				int p = id.getPixel(x, id.height / 2);
				if (p != last)
					colours++;
				last = p;
			}
			assertTrue(colours > 10, "chart drawn across the middle line");
		} finally {
			parent.dispose();
		}
	}

	/** Messages out of order or of unknown type are chart errors, not silently dropped. */
	@Test
	void badMessagesRejected() throws Exception {
		ChartManager cm = new ChartManager();
		// A message before INIT is rejected.
		assertThrows(ChartException.class, () -> cm.loadChartData(AS400TextConverter.toBytes("LEGEND", 6)));
		cm.loadChartData(AS400TextConverter.toBytes("INIT", 4));
		// series names before the header: the buffers are sized by the header
		assertThrows(ChartException.class, () -> cm.loadChartData(AS400TextConverter.toBytes("SERIES         A", 16)));
		// Fixed-width header: 15 + 10 + 50 + 30 + 30 + 3 + 3 = 141 characters, text padded on the
		// right; the first 001 makes a one-serie chart.
		String h = String.format("%-15s%-10s%-50s%-30s%-30s%03d%03d", "HEADER", "PIE", "Quote", "", "", 1, 2);
		cm.loadChartData(AS400TextConverter.toBytes(h, h.length()));
		// serie 1 does not exist in a one-serie chart
		String v = String.format("%-15s%03d%15s%15s", "SERIEVALUES", 1, "1", "2");
		assertThrows(ChartException.class, () -> cm.loadChartData(AS400TextConverter.toBytes(v, v.length())));
	}
}
