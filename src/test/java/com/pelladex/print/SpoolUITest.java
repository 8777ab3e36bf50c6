package com.pelladex.print;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.common.business.KManager;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.common.exceptions.KeyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SpoolUI's licence check and the settings and key rules it rests on. */
class SpoolUITest {

	@TempDir
	Path tmp;

	/** Second JVM: starts SpoolUI.main, prints the text of each message and dialog it shows and closes them. */
	public static void main(String[] args) throws Exception {
		Thread ui = Thread.currentThread();
		Thread t = new Thread(() -> {
			Display d;
			while ((d = Display.findDisplay(ui)) == null)
				sleep();
			Display display = d;
			Runnable answer = new Runnable() {
				public void run() {
					for (long l = GTK.gtk_window_list_toplevels(); l != 0; l = OS.g_list_next(l)) {
						long w = OS.g_list_data(l);
						if (str(OS.G_OBJECT_TYPE_NAME(w)).equals("GtkMessageDialog")) {
							long[] text = new long[1];
							OS.g_object_get(w, "secondary-text\0".getBytes(), text, 0);
							System.out.println("MSG " + str(text[0]));
							OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_OK);
						}
					}
					for (Shell s : display.getShells())
						if (s.isVisible() && (s.getStyle() & SWT.APPLICATION_MODAL) != 0) {
							System.out.println("DLG " + s.getText());
							s.dispose();
						}
					display.timerExec(200, this);
				}
			};
			while (true)
				try { // the Display is found before it is ready
					display.asyncExec(answer);
					return;
				} catch (NullPointerException e) {
					sleep();
				}
		});
		t.setDaemon(true);
		t.start();
		SpoolUI.main(args);
	}

	static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}

	static String str(long p) {
		byte[] b = new byte[C.strlen(p)];
		C.memmove(b, p, b.length);
		return new String(b, StandardCharsets.UTF_8);
	}

	PropertyManager settings() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.toString());
		try {
			PropertyManager pm = new PropertyManager(null);
			pm.setSysname("localhost");
			pm.setUser("QPGMR");
			pm.setPassword("Se£gr§eto");
			pm.store();
			pm = new PropertyManager(null);
			pm.loadProperty(false);
			return pm;
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void endsWithTheLicenceMessageWithoutAKey() throws Exception {
		settings();
		Path sys = Files.createDirectories(tmp.resolve("standin/localhost/QSYS.LIB/QGPL.LIB/PRT01.OUTQ")).resolve("../../..").normalize();
		Files.writeString(sys.resolve("users.txt"), "QPGMR Se£gr§eto\n");
		Files.writeString(sys.resolve("system.properties"), "QSRLNBR=1234567\n");
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (getClass().getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) getClass().getClassLoader()).getURLs())
				cp.append(File.pathSeparator).append(new File(u.toURI()));
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + tmp,
				"-Dibmi.standin.dir=" + tmp.resolve("standin"), "-cp", cp.toString(), getClass().getName()).redirectErrorStream(true).start();
		assertTrue(p.waitFor(90, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.exitValue(), out);
		int first = out.indexOf("MSG Chiave scaduta o non valida! cliccare su Ok pdr reimpostarla");
		int dialog = out.indexOf("DLG Propriet\u00e0");
		int last = out.indexOf("MSG Chiave scaduta o non valida! Impossibile continuare");
		assertTrue(first >= 0 && dialog > first && last > dialog, out);
	}

	@Test
	void storesThePasswordEncoded() throws Exception {
		assertEquals("Se£gr§eto", settings().getPassword());
		String file = Files.readString(tmp.resolve(".vela/vela.properties"), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("system.user=QPGMR") && !file.contains("eto"), file);
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.resolve("none").toString());
		try {
			assertThrows(FileNotFoundException.class, () -> new PropertyManager(null).loadProperty(false, true, true));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void refusesKeysNotSignedByTheMaker() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		byte[] payload = "S1234567;1;29991231".getBytes(StandardCharsets.UTF_8);
		Signature s = Signature.getInstance("Ed25519");
		s.initSign(kp.getPrivate());
		s.update(payload);
		Base64.Encoder b = Base64.getUrlEncoder();
		String forged = b.encodeToString(payload) + "." + b.encodeToString(s.sign());
		for (String key : new String[] { null, "", "ABCD-EFGH", "a.b.c", forged, b.encodeToString(payload) + ".AAAA" })
			assertThrows(KeyException.class, () -> KManager.kCheck(key, "S1234567", 1), key);
	}
}
