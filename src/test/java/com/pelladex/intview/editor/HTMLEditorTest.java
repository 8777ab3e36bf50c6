package com.pelladex.intview.editor;

import static org.junit.jupiter.api.Assertions.*;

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
			String t = "";
			for (long end = System.currentTimeMillis() + 10000; t.isEmpty() && System.currentTimeMillis() < end;) {
				if (!d.readAndDispatch())
					Thread.sleep(20);
				try {
					t = ed.getText();
				} catch (Exception e) {
					// pagina non ancora caricata
				}
			}
			assertEquals("<p><b>Nota</b> dell'ordine</p>", t);
		} finally {
			s.dispose();
		}
	}
}
