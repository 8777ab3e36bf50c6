package com.pelladex.intview.commons.as400;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.enums.VideoBufferType;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import standin.IntViewHostProgram;

class AS400ProtocolTest {

	/** A record with the indicator area, a text field CODE(6) and a packed field QTY(7,2). */
	private static AS400GenericRecordBuffer buffer() {
		AS400GenericRecordBuffer b = new AS400GenericRecordBuffer(VideoBufferType.GENERIC);
		// Adding CODE then QTY fixes the byte layout after the indicator area.
		b.aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(6, 1144), "CODE"));
		b.aSRecord.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(7, 2), "QTY"));
		return b;
	}

	@Test
	void binaryMessagesPassWholeOverASocket() throws Exception {
		byte[] bin = new byte[70000];
		for (int i = 0; i < bin.length; i++)
			bin[i] = (byte) i; // every byte value, line ends and zeros included
		try (ServerSocket ss = new ServerSocket(0); Socket c = new Socket("localhost", ss.getLocalPort()); Socket s = ss.accept()) {
			AS400ByteWriter out = new AS400ByteWriter(c.getOutputStream());
			out.writeLine(bin);
			// An empty message and one made only of CR LF must come back unchanged, so the framing
			// does not rely on line ends.
			out.writeLine(new byte[0]);
			out.writeLine(new byte[] { 0x0D, 0x0A });
			// Closing the writer ends the stream, which readLine reports as null.
			out.close();
			AS400ByteReader in = new AS400ByteReader(s.getInputStream());
			assertArrayEquals(bin, in.readLine());
			assertEquals(0, in.readLine().length);
			assertArrayEquals(new byte[] { 0x0D, 0x0A }, in.readLine());
			assertNull(in.readLine(), "end of the channel");
		}
	}

	@Test
	void hostMessageFieldsRoundTrip() throws Exception {
		AS400GenericRecordBuffer rb = buffer();
		rb.setFieldValue("CODE", "A'1", 12);
		rb.setFieldValue("QTY", new BigDecimal("-123.45"), 12);
		// Written at rrn 12 and loaded back at rrn 3: the record bytes do not depend on the rrn.
		byte[] data = rb.getData(12);
		AS400GenericBuffer gb = new AS400GenericBuffer();
		gb.loadData(IntViewHostProgram.message("INPUTWAIT", "DSPCLI", "SFLCLI", "IVLIB", 12, data));
		assertEquals(OperationBufferType.INPUTWAIT, gb.getBType());
		assertEquals("DSPCLI", gb.getFileVideoName());
		assertEquals("SFLCLI", gb.getRecordVideoName());
		assertEquals("IVLIB", gb.getFileLibName());
		assertEquals(12, gb.getRrn());
		assertArrayEquals(data, gb.getRecordData());
		AS400GenericRecordBuffer back = buffer();
		back.loadData(gb.getRecordData(), 3);
		// An apostrophe survives the round trip, and the text is padded to 6 with blanks.
		assertEquals("A'1   ", back.getFieldValue("CODE", 3));
		assertEquals(new BigDecimal("-123.45"), back.getFieldValue("QTY", 3));

		gb.loadData(IntViewHostProgram.message("SHUTDOWN", "", "", "", 0, new byte[0]));
		assertEquals(OperationBufferType.SHUTDOWN, gb.getBType());
		assertEquals("", gb.getFileVideoName());
		assertEquals(0, gb.getRecordData().length);
	}

	@Test
	void indicatorAreaRules() throws Exception {
		AS400GenericRecordBuffer rb = buffer();
		// A record never loaded has all indicators off and default values
		assertEquals(String.valueOf(new char[99]).replace('\0', '0'), new String(rb.getInd0199(5).getInds()));
		assertEquals(BigDecimal.ZERO.setScale(2), rb.getFieldValue("QTY", 5));
		Ind in = new Ind(IndType.NORMAL);
		in.setInd('1', "03");
		in.setInd('1', "99");
		rb.setInd0199(in, 2);
		rb.setFieldValue("QTY", "7.5", 2); // text for a numeric field becomes a number
		rb.setFieldValue("IV$$RECMOD", "1", 2); // a field the record lacks is ignored
		byte[] data = rb.getData(2);
		// 99 indicator bytes + CODE 6 + QTY(7,2) packed in (7 + 1) / 2 = 4 bytes = 109.
		assertEquals(99 + 6 + 4, data.length, "indicator area first, then the fields");
		// rrn 1 was never set, so 03 and 99 are off there.
		assertTrue(rb.getInd0199(1).evaluate("N03N99"), "other rrns keep their own indicators");
		// The generic buffer reads the indicator area of any record; both names give the same
		AS400GenericRecordBuffer gen = new AS400GenericRecordBuffer(VideoBufferType.GENERIC);
		gen.loadData(data, 0);
		// A blank prefix means on and N means off: 03 and 99 on, 01 off.
		assertTrue(gen.getInd0199(0).evaluate(" 03 99N01"));
		assertArrayEquals(gen.getInd0199(0).getInds(), gen.getInds0199(0).getInds());
		// "7.5" is stored with the field's scale 2: 7.50.
		assertEquals(new BigDecimal("7.50"), rb.getFieldValue("QTY", 2));
	}
}
