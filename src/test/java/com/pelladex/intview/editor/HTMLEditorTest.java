package com.pelladex.intview.editor;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class HTMLEditorTest {

	/** Text set before the page is loaded reaches www/index.html and comes back from it. */
	@Test
	void textThroughPage() throws Exception {
		Display d = Display.getDefault();
		Shell s = new Shell(d);
		try {
			HTMLEditor ed = new HTMLEditor(s, 0);
			ed.setText("<p><b>Nota</b> dell'ordine\n</p>");
			// The newline before </p> is dropped.
			assertEquals("<p><b>Nota</b> dell'ordine</p>", text(d, ed::getText));
			// Windows line ends and backslashes, in the desktop editor and in its web twin
			ed.setText("<p>C:\\ordini\\</p>\r\n");
			assertEquals("<p>C:\\ordini\\</p>", text(d, ed::getText));
			// HTMLEditorWeb is built with client type CLIENT, which stays set after this test.
			IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
			HTMLEditorWeb web = new HTMLEditorWeb(s, 0);
			web.setText("<p>riga\r\n</p><p>C:\\ordini\\</p>");
			assertEquals("<p>riga</p><p>C:\\ordini\\</p>", text(d, web::getText));
		} finally {
			s.dispose();
		}
	}

	/**
	 * Pumps events for up to 10 s until get returns non-empty text; exceptions count as not loaded
	 * yet. Returns "" on timeout.
	 */
	static String text(Display d, Callable<String> get) throws Exception {
		String t = "";
		for (long end = System.currentTimeMillis() + 10000; t.isEmpty() && System.currentTimeMillis() < end;) {
			if (!d.readAndDispatch())
				Thread.sleep(20);
			try {
				t = get.call();
			} catch (Exception e) {
				// pagina non ancora caricata
			}
		}
		return t;
	}
}
