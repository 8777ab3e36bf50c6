package com.pelladex.email;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** EmailSender's command (its main in its own process) and its events, against GreenMail. */
class EmailSenderTest {

	@TempDir
	static Path tmp;
	static GreenMail mail;
	static int smtp;

	@BeforeAll
	static void start() throws Exception {
		// GreenMail listens on a port that was free a moment earlier.
		mail = new GreenMail(new ServerSetup(smtp = free(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	@Test
	void mainSendsTheMailWithAttachmentAndRefusesBadArguments() throws Exception {
		Path att = Files.writeString(tmp.resolve("ordine.txt"), "ORDINE 42");
		// ":" separates the two recipients, and "&n" in the text becomes a line break.
		assertEquals(0, run("-m", "ufficio@pelladex.test", "-d", "a@pelladex.test:b@pelladex.test", "-s", "Ordine", "-t", "Riga 1&nRiga 2",
				"-a", att.toString(), "--smtp", "127.0.0.1:" + smtp, "--auth", "NONE"));
		// Two recipients give two received messages.
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		MimeMessage m = mail.getReceivedMessagesForDomain("b@pelladex.test")[0];
		assertEquals("Ordine", m.getSubject());
		Multipart mp = (Multipart) m.getContent();
		// "\r" is stripped because the MIME text arrives with CRLF line ends; the body ends with a
		// newline.
		assertEquals("Riga 1\nRiga 2\n", mp.getBodyPart(0).getContent().toString().replace("\r", ""));
		assertEquals("ordine.txt", mp.getBodyPart(1).getFileName());
		assertEquals("ORDINE 42", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));

		// "-d" without a value makes the program exit with 1 and report the error in out.txt; no
		// third mail is sent.
		assertEquals(1, run("-m", "ufficio@pelladex.test", "-d"));
		assertTrue(Files.readString(tmp.resolve("out.txt")).contains("I parametri passati non sono corretti"));
		assertEquals(2, mail.getReceivedMessages().length);
	}

	@Test
	void eventsTellMissingFilesAndRefusedSending() throws Exception {
		List<String> events = new ArrayList<>();
		// The port comes from free() and nothing listens on it, so the sending is refused.
		EmailSender es = new EmailSender("ufficio@pelladex.test", "a@pelladex.test", null, "Prova", "testo", tmp.resolve("manca.pdf").toString(),
				false, "127.0.0.1:" + free(), "NONE", null, null, false, false, null, null, ";", 0, 0, null, EmailSender.Verbosity.NONE, false);
		es.addMailEventListener(e -> events.add(e.getSource().toString()));
		es.sendMail();
		assertEquals(2, events.size(), events.toString());
		assertTrue(events.get(0).startsWith("MERR - Il file ") && events.get(0).endsWith("manca.pdf non esiste"));
		// The second event is the summary line of the attempt, and it must not report success.
		assertTrue(events.get(1).startsWith("Destinatario:a@pelladex.test;Mittente:ufficio@pelladex.test;Soggetto:Prova;"));
		assertFalse(events.get(1).contains("Messaggio inviato correttamente"));
	}

	/** Runs EmailSender's main in a new JVM (it ends by System.exit); its output goes to out.txt. */
	static int run(String... args) throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		// Adds the URLs of every URLClassLoader up the chain, since java.class.path may not list
		// everything the test runner loaded.
		for (ClassLoader cl = EmailSenderTest.class.getClassLoader(); cl != null; cl = cl.getParent())
			if (cl instanceof URLClassLoader)
				for (URL url : ((URLClassLoader) cl).getURLs())
					cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", cp.toString(), EmailSender.class.getName()));
		cmd.addAll(List.of(args));
		// stdout and stderr both go to out.txt, which is overwritten on each run; the exit code is
		// returned.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start().waitFor();
	}

	/**
	 * The port is free when the socket closes, but another process may take it before it is used.
	 */
	static int free() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
