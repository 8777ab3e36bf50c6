package com.pelladex.intview.graph;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.sql.MySqlAgent;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ChartEditorTest {

	private static final String COVERED = "var c = document.getElementById('c'), d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data, n = 0;"
			+ "for (var i = 3; i < d.length; i += 4) if (d[i]) n++; return n / (c.width * c.height);";

	/** ChartTest runs the query on MariaDB and its HTMLEditorChart draws the pie from the JSON. */
	@Test
	void pieDrawnFromQuery() throws Exception {
		Properties p = new Properties();
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		MySqlAgent a = new MySqlAgent();
		a.loadProperties(p);
		a.createDataBase();
		Display d = Display.getDefault();
		Shell parent = new Shell(d);
		ChartTest ct = new ChartTest(parent);
		ct.passaDati("select 'Nord' as zona, 10 as valore union all select 'Sud', 30", "pie", a);
		Object[] res = new Object[2];
		long end = System.currentTimeMillis() + 15000;
		d.asyncExec(() -> {
			Shell s = d.getShells()[1];
			for (Control c : s.getChildren())
				if (c instanceof Button && "Visualizza Grafico".equals(((Button) c).getText()))
					c.notifyListeners(SWT.Selection, null);
			Browser b = (Browser) ((HTMLEditorChart) s.getChildren()[s.getChildren().length - 1]).getChildren()[0];
			Runnable poll = new Runnable() {
				public void run() {
					try {
						res[0] = b.evaluate("return drawn;");
					} catch (org.eclipse.swt.SWTException e) {
						// the page is still loading
					}
					if ("pie:2".equals(res[0]) || System.currentTimeMillis() > end) {
						res[1] = b.evaluate(COVERED);
						s.dispose();
					} else
						d.timerExec(100, this);
				}
			};
			d.timerExec(100, poll);
		});
		try {
			ct.open();
		} finally {
			parent.dispose();
			a.closeConnection();
		}
		assertEquals("pie:2", res[0]);
		assertTrue(((Number) res[1]).doubleValue() > 0.1, "pie covers the canvas: " + res[1]);
	}
}
