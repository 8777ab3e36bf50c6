package com.pelladex.intview.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.customactions.CustomActionsTest;

import java.util.List;

import org.eclipse.swt.widgets.Display;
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
		a.executeUpdate("delete from ivnfieldactions");
		a.executeUpdate("delete from ivnuseractions");
		a.executeUpdate("delete from ivnactions");
		Shell shell = new Shell(Display.getDefault());
		CustomActionsTest.when(Messages.getString("text.actions.modactfld"), s -> {
			CustomActionsTest.click(s, Messages.getString("default.add"));
			List<Text> t = CustomActionsTest.find(s, Text.class);
			t.get(0).setText("Articoli");
			t.get(3).setText("select 1");
			CustomActionsTest.click(s, Messages.getString("default.ok"));
			CustomActionsTest.find(s, Table.class).get(0).setSelection(0);
			CustomActionsTest.click(s, Messages.getString("tooltip.action.asso"));
			CustomActionsTest.click(s, Messages.getString("default.memo"));
		});
		assertTrue(new ActionsMgrEditor(shell, a, new String[] { "ROSSI" }).open("ROSSI", "FLD1", "REC1", "FILE1"));
		shell.dispose();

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
		assertFalse(m.getActions()[0].isAssociato(), "legata solo al suo campo");
		// la lettura chiude la sua transazione: l'agente accetta di nuovo istruzioni con parametri
		assertNotNull(a.executeSelect("select id from ivnactions where ivadescr = ?", false, null, List.of("Articoli")));
		a.closeConnection();
	}
}
