package com.pelladex.intview.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.customactions.CustomActionsTest;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Editor delle azioni del campo sulle tabelle ivn*: aggiunta di un'azione, legame al campo e
 * memorizzazione, riletti con ActionsManager.
 */
class ActionsMgrEditorTest {

	@Test
	void addsLinksAndSavesAction() throws Exception {
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		SqlAgent a = CustomActionsTest.agent();
		// All three tables are emptied, so the action added below is the only one read back.
		a.executeUpdate("delete from ivnfieldactions");
		a.executeUpdate("delete from ivnuseractions");
		a.executeUpdate("delete from ivnactions");
		Shell shell = new Shell(Display.getDefault());
		// enabled[0] records Add while the panel is open; enabled[1] records user management after
		// the panel closes.
		boolean[] enabled = new boolean[2];
		CustomActionsTest.when(Messages.getString("text.actions.modactfld"), s -> {
			CustomActionsTest.click(s, Messages.getString("default.add"));
			List<Text> t = CustomActionsTest.find(s, Text.class);
			t.get(0).setText("Articoli");
			// senza istruzione l'editor dell'azione rifiuta l'OK: il pannello resta aperto, i bottoni spenti
			escNotice(s.getDisplay());
			CustomActionsTest.click(s, Messages.getString("default.ok"));
			enabled[0] = button(s, "default.add").isEnabled();
			// The statement is stored with a trailing ";": "select 1" becomes "select 1;".
			t.get(3).setText("select 1");
			CustomActionsTest.click(s, Messages.getString("default.ok"));
			enabled[1] = button(s, "tooltip.action.utegest").isEnabled();
			CustomActionsTest.find(s, Table.class).get(0).setSelection(0);
			CustomActionsTest.click(s, Messages.getString("tooltip.action.asso"));
			CustomActionsTest.click(s, Messages.getString("default.memo"));
		});
		// open returns true after memorizing.
		assertTrue(new ActionsMgrEditor(shell, a, new String[] { "ROSSI" }).open("ROSSI", "FLD1", "REC1", "FILE1"));
		shell.dispose();
		assertFalse(enabled[0], "Aggiungi spento finche' il pannello e' aperto");
		assertTrue(enabled[1], "Gestione utenti di nuovo attivo a pannello chiuso");

		ActionsManager m = new ActionsManager();
		m.loadActions(a, "ROSSI", "FLD1", "REC1", "FILE1");
		Action[] acs = m.getActions();
		assertEquals(1, acs.length);
		assertEquals("ASql", acs[0].getActionClass());
		assertEquals("Articoli", acs[0].getActionDescr());
		assertEquals("select 1;", acs[0].getActionParms());
		assertEquals(1, acs[0].getActionSeq());
		assertTrue(acs[0].isAssociato());
		m = new ActionsManager();
		m.loadActions(a, "ROSSI", "FLD2", "REC1", "FILE1");
		// FLD2 still lists the action, but it is not linked there.
		assertFalse(m.getActions()[0].isAssociato(), "legata solo al suo campo");
		// la lettura chiude la sua transazione: l'agente accetta di nuovo istruzioni con parametri
		assertNotNull(a.executeSelect("select id from ivnactions where ivadescr = ?", false, null, List.of("Articoli")));
		a.closeConnection();
	}

	static Button button(Shell s, String key) {
		return CustomActionsTest.find(s, Button.class).stream().filter(b -> b.getText().equals(Messages.getString(key))).findFirst().get();
	}

	/** Chiude con Esc l'avviso nativo appena compare; gli eventi sono posti da un altro thread, il video e' fermo nell'avviso */
	static void escNotice(Display d) {
		new Thread(() -> {
			try {
				Field f = Display.class.getDeclaredField("modalDialog");
				f.setAccessible(true);
				for (int i = 0; i < 200 && f.get(d) == null; i++)
					Thread.sleep(100);
				for (int i = 0; i < 10; i++) {
					Thread.sleep(1000);
					if (f.get(d) == null)
						break;
					Event e = new Event();
					e.type = SWT.KeyDown;
					// keyCode and character are both ESC, and the same Event is reused for KeyUp.
					e.keyCode = e.character = SWT.ESC;
					d.post(e);
					e.type = SWT.KeyUp;
					d.post(e);
				}
			} catch (Exception e) {
			}
		}).start();
	}
}
