package com.pelladex.intview.control;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.events.CtrlMessagelEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IntViewHostProgram;

class ControlManagerTest {

	@Test
	void firesTheControlMessagesPutOnTheSessionQueue(@TempDir Path dir) throws Exception {
		// These properties must be set before the manager connects. users.txt holds the user and
		// password accepted for host localhost.
		System.setProperty("ibmi.standin.dir", dir.toString());
		Files.createDirectories(dir.resolve("localhost"));
		Files.writeString(dir.resolve("localhost/users.txt"), "MARIO SEGRETO\n");
		System.setProperty("intview.host.log", dir.resolve("host.log").toString());
		String que = "/QSYS.LIB/QGPL.LIB/QPADEV0001.DTAQ";
		ControlManager cm = new ControlManager("localhost", "MARIO", "SEGRETO", que);
		LinkedBlockingQueue<CtrlMessagelEvent> got = new LinkedBlockingQueue<>();
		cm.addCtrlMessageListener(got::add);
		cm.start();
		// The host program puts them on the queue as its script says; an unknown type is dropped
		new IntViewHostProgram(null, null, new AS400("localhost", "MARIO", "SEGRETO"), "MARIO", que)
				.run(List.of("MSG WARNING Magazzino in chiusura", "MSG BOH ignorato", "MSG ERROR Errore grave"));
		// Each poll waits at most 10 s; a null event then fails on getBType.
		CtrlMessagelEvent e = got.poll(10, TimeUnit.SECONDS);
		assertEquals(ControlBufferType.MSG_WARNING, e.getBType());
		assertEquals("Magazzino in chiusura", e.getMessag());
		// "MSG BOH" was dropped, so the next event is the ERROR.
		e = got.poll(10, TimeUnit.SECONDS);
		assertEquals(ControlBufferType.MSG_ERROR, e.getBType());
		assertEquals("Errore grave", e.getMessag());
		// The daemon must end within 5 s of closeDaemon.
		cm.closeDaemon();
		cm.join(5000);
		assertFalse(cm.isAlive());
	}
}
