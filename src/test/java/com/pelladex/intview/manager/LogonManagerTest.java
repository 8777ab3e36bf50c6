package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400GenericRecordBuffer;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.exceptions.ConnectionException;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IntViewHost;

class LogonManagerTest {

	@Test
	void logsOnAndTalksWithTheSessionProgram(@TempDir Path dir) throws Exception {
		System.setProperty("ibmi.standin.dir", dir.toString());
		Files.createDirectories(dir.resolve("localhost"));
		// The second user is marked *EXPIRED, so even its right password is refused.
		Files.writeString(dir.resolve("localhost/users.txt"), "MARIO SEGRETO\nLUIGI VECCHIA *EXPIRED\n");
		Files.writeString(dir.resolve("DSPT.xml"), "<FILE><NAME>DSPT</NAME><RECORD><NAME>REC</NAME>"
				+ "<FIELD><NAME>Codice</NAME><SCOPE>C</SCOPE><ROW>1</ROW><COLUMN>2</COLUMN></FIELD>"
				+ "<FIELD><NAME>CODE</NAME><SCOPE>B</SCOPE><LEN>4</LEN></FIELD></RECORD></FILE>");
		Files.writeString(dir.resolve("t.script"), "STARTUP\nINIT DSPT\nINPUTWAIT DSPT REC *IN30=1 CODE='A B'\nSHUTDOWN\n");
		System.setProperty("intview.repository.dir", dir.toString());
		System.setProperty("intview.host.script", dir.resolve("t.script").toString());
		System.setProperty("intview.host.log", dir.resolve("host.log").toString());
		try (ServerSocket ss = IntViewHost.startLogon("localhost", 0)) {
			int port = ss.getLocalPort();
			// A wrong password and an expired one both throw, and both refusals must reach the
			// host log.
			for (String pwd : new String[] { "SBAGLIATA", "VECCHIA" })
				try (Socket s = LogonManager.getSocket("localhost", port)) {
					assertThrows(ConnectionException.class, () -> LogonManager.getQueue(s, pwd.equals("VECCHIA") ? "LUIGI" : "MARIO", pwd));
				}
			Socket s = LogonManager.getSocket("localhost", port);
			String que = LogonManager.getQueue(s, "MARIO", "SEGRETO");
			// The queue is a data-queue path in QGPL with a four-digit device number.
			assertTrue(que.matches("/QSYS\\.LIB/QGPL\\.LIB/QPADEV\\d{4}\\.DTAQ"), que);
			// The same channel then carries the program's messages, as IntView.waitLoop reads them
			AS400ByteReader in = new AS400ByteReader(s.getInputStream());
			AS400ByteWriter out = new AS400ByteWriter(s.getOutputStream());
			AS400GenericBuffer gb = new AS400GenericBuffer();
			gb.loadData(in.readLine());
			assertEquals(OperationBufferType.STARTUP, gb.getBType());
			gb.loadData(in.readLine());
			assertEquals(OperationBufferType.INIT, gb.getBType());
			assertEquals("DSPT", gb.getFileVideoName());
			gb.loadData(in.readLine());
			assertEquals(OperationBufferType.INPUTWAIT, gb.getBType());
			AS400GenericRecordBuffer rb = new AS400GenericRecordBuffer(VideoBufferType.GENERIC) {
				{
					// CODE is 4 characters in CCSID 1144, matching LEN 4 in DSPT.xml, so 'A B'
					// reads back padded to "A B ".
					aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(4, 1144), "CODE"));
				}
			};
			rb.loadData(gb.getRecordData(), 0);
			assertEquals("A B ", rb.getFieldValue("CODE", 0));
			// The script sets 30 on and leaves 03 off.
			assertTrue(rb.getInd0199(0).evaluate("N03 30"));
			// The user types a value and presses F3
			Ind ind = rb.getInd0199(0);
			// Setting 03 on sends F3. The host logs the indicators 03 30 with CODE 'XY', then
			// shuts down.
			ind.setInd('1', "03");
			rb.setInd0199(ind, 0);
			rb.setFieldValue("CODE", "XY", 0);
			out.writeLine(rb.getData(0));
			gb.loadData(in.readLine());
			assertEquals(OperationBufferType.SHUTDOWN, gb.getBType());
			s.close();
		}
		String log = Files.readString(dir.resolve("host.log"));
		assertTrue(log.contains("LOGON MARIO rifiutato"), log);
		assertTrue(log.contains("LOGON LUIGI rifiutato"), log);
		assertTrue(log.contains("INPUTWAIT DSPT/REC indicatori 03 30 CODE='XY'"), log);
	}
}
