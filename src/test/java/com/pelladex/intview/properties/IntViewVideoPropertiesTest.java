package com.pelladex.intview.properties;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Modify &gt; Property: what is typed reaches the properties only with OK, and the stored
 * properties load back with the same areas and managers.
 */
class IntViewVideoPropertiesTest {

	/**
	 * Depth-first walk that collects every control of the given type, the starting control
	 * included, so list positions follow the order getChildren returns.
	 */
	static <T> void find(Control c, Class<T> type, List<T> out) {
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				find(k, type, out);
	}

	/** Opens the dialog, types the COMMAND area's manager and presses the button with that text. */
	boolean edit(Shell parent, PropertiesManager pm, String manager, String button) {
		Display d = parent.getDisplay();
		// Queued before open(), so it runs inside the dialog's event loop once the dialog exists.
		// The newest shell is taken to be the dialog.
		d.asyncExec(() -> {
			Shell dlg = d.getShells()[d.getShells().length - 1];
			List<Text> texts = new ArrayList<>();
			find(dlg, Text.class, texts);
			texts.get(1).setText(manager); // 0 is the background image of the video tab
			List<Button> buttons = new ArrayList<>();
			find(dlg, Button.class, buttons);
			for (Button b : buttons)
				if (b.getText().equals(button)) {
					// Selection goes straight to the listeners instead of a real click, and only
					// the first button with a matching text is pressed.
					b.notifyListeners(SWT.Selection, null);
					return;
				}
		});
		return new IntViewVideoProperties(parent).open(pm);
	}

	@Test
	void managerIsSavedOnlyWithOkAndAreaFollowsVideoSize() throws Exception {
		// CLIENT_TYPE is a static shared by every test in the JVM, so it is set before any dialog
		// is built.
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		Shell parent = new Shell(Display.getDefault());
		try {
			PropertiesManager pm = new PropertiesManager();
			EnvironmentProperty cmd = pm.getEnvironmentProperties().get(EnvironmentPropertyType.COMMAND);
			// Cancel must return false and leave the manager unset, even though the text was
			// typed.
			assertFalse(edit(parent, pm, "CIOSqlTt:select 1", "Annulla"));
			assertNull(cmd.getCustomManager());
			assertTrue(edit(parent, pm, "CIOSqlTt:select 1", "OK"));
			assertEquals("CIOSqlTt:select 1", cmd.getCustomManager());

			Properties p = new Properties();
			pm.storeToProperties(p);
			PropertiesManager pm2 = new PropertiesManager();
			pm2.loadFromProperties(p, parent.getDisplay());
			EnvironmentProperty cmd2 = pm2.getEnvironmentProperties().get(EnvironmentPropertyType.COMMAND);
			assertEquals("CIOSqlTt:select 1", cmd2.getCustomManager());
			// The command keys area is the row above the last one, on every video size
			cmd2.initVideo(27, 132);
			assertTrue(cmd2.contains(new VideoCoordinate(26, 2, 1, 30)));
			assertFalse(cmd2.contains(new VideoCoordinate(23, 2, 1, 30)));
		} finally {
			parent.dispose();
		}
	}
}
