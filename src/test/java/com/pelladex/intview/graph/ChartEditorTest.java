package com.pelladex.intview.graph;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.sql.MySqlAgent;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ChartEditorTest {

	/**
	 * Fraction of canvas pixels with non-zero alpha. It is 0.25 if a quarter of the canvas is
	 * drawn.
	 */
	private static final String COVERED = "var c = document.getElementById('c'), d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data, n = 0;"
			+ "for (var i = 3; i < d.length; i += 4) if (d[i]) n++; return n / (c.width * c.height);";

	/**
	 * ChartTest runs the query on MariaDB and its HTMLEditorChart draws the pie from the JSON; a mouse click
	 * on the "Barre" radio button and Visualizza Grafico then draw the bars.
	 */
	@Test
	void pieThenChosenBarsDrawnFromQuery() throws Exception {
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
		ct.passaDati("select 2024 as anno, 10 as valore union all select 2025, 30", "pie", a);
		Object[] res = new Object[2];
		long end = System.currentTimeMillis() + 15000;
		d.asyncExec(() -> {
			// Relies on the chart window being the second shell, after parent.
			Shell s = d.getShells()[1];
			Button show = button(s, "Visualizza Grafico"), bars = button(s, "Barre");
			show.notifyListeners(SWT.Selection, null);
			// The last child is the HTMLEditorChart, and its first child is the Browser.
			Browser b = (Browser) ((HTMLEditorChart) s.getChildren()[s.getChildren().length - 1]).getChildren()[0];
			Runnable poll = new Runnable() {
				int step;

				public void run() {
					try {
						// drawn holds "<kind>:<count>" for what the page last drew; evaluate
						// throws while the page is loading.
						res[0] = b.evaluate("return drawn;");
					} catch (org.eclipse.swt.SWTException e) {
						// the page is still loading
					}
					if (step == 0 && "pie:2".equals(res[0])) {
						res[1] = b.evaluate(COVERED);
						// the user's click on the radio button, through the display
						Point p = bars.toDisplay(bars.getSize().x / 2, bars.getSize().y / 2);
						Event e = new Event();
						e.type = SWT.MouseMove;
						e.x = p.x;
						e.y = p.y;
						d.post(e);
						e = new Event();
						e.button = 1;
						e.type = SWT.MouseDown;
						d.post(e);
						e.type = SWT.MouseUp;
						d.post(e);
						step = 1;
					} else if (step == 1 && bars.getSelection()) {
						show.notifyListeners(SWT.Selection, null);
						step = 2;
					}
					// Disposing the chart shell ends ct.open(); the 15 s deadline stops a hung
					// page.
					if ("barre:2".equals(res[0]) || System.currentTimeMillis() > end)
						s.dispose();
					else
						d.timerExec(100, this);
				}
			};
			d.timerExec(100, poll);
		});
		try {
			// Runs the event loop until the chart shell is disposed.
			ct.open();
		} finally {
			parent.dispose();
			a.closeConnection();
		}
		assertEquals("barre:2", res[0]);
		assertTrue(((Number) res[1]).doubleValue() > 0.1, "pie covers the canvas: " + res[1]);
	}

	/**
	 * Depth-first search of all descendants for a button with this text; returns null if there is
	 * none.
	 */
	static Button button(Composite c, String text) {
		for (Control x : c.getChildren()) {
			if (x instanceof Button && text.equals(((Button) x).getText()))
				return (Button) x;
			Button b = x instanceof Composite ? button((Composite) x, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}
}
