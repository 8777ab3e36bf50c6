package com.pelladex.calculator;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.video.IntViewEnvironment;

import java.util.Arrays;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class CalculatorUITest {

	/**
	 * Each key fires Selection on every direct child button with that exact text. A key with no
	 * such button is skipped silently, and buttons nested in composites are never reached.
	 */
	private static void press(Shell s, String... keys) {
		for (String k : keys)
			for (Control c : s.getChildren())
				if (c instanceof Button && ((Button) c).getText().equals(k))
					c.notifyListeners(SWT.Selection, null);
	}

	/** The adding machine's total goes to its listener, with the focus back on the screen's field. */
	@Test
	void totalReachesListener() {
		// Italian locale: amounts use a comma for decimals and a dot for thousands, as in
		// "1.502,00" below.
		IntViewEnvironment.setClientLocale(Locale.ITALY);
		Display d = Display.getDefault();
		Shell main = new Shell(d);
		main.setLayout(new FillLayout());
		Text field = new Text(main, SWT.BORDER);
		main.open();
		// The field has focus before the calculator opens, so the listener can check that focus
		// returns there.
		field.setFocus();
		try {
			CalculatorUI cal = new CalculatorUI(main);
			String[] got = new String[1];
			boolean[] focused = new boolean[1];
			cal.addCalculatorListener(ce -> {
				got[0] = ce.getValueStr();
				focused[0] = field.isFocusControl();
			});
			cal.open();
			// Index 1 works only while the calculator's shell is the single shell opened after
			// main.
			Shell s = d.getShells()[1];
			press(s, "1", "2", "0", "0", "<", ",", "5", "+", "7", "=", "*", "1", "0", "%");
			assertEquals(Arrays.asList("120,50 +", "7,00 =", "127,50 T", "0,00 *", "10,00% =", "12,75 T"), Arrays.asList(((List) s.getChildren()[0]).getItems()));
			// a number typed and not yet closed is added before the total is sent
			press(s, "CL", "1", "5", "0", "0", "+", "2");
			assertEquals("2", ((Text) s.getChildren()[1]).getText());
			press(s, "Scrivi il totale nel campo");
			// 1500 was closed with "+" and the pending 2 is added: 1500 + 2 = "1.502,00".
			assertEquals("1.502,00", got[0]);
			assertTrue(s.isDisposed());
			assertTrue(focused[0]);
		} finally {
			main.dispose();
		}
	}
}
