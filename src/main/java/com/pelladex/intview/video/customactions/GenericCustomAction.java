package com.pelladex.intview.video.customactions;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Azione personalizzata di un campo, scelta dal menu del tasto destro (CustomActionVideo).<br>
 * Le classi delle azioni stanno in questo pacchetto e hanno un costruttore con il VideoField,
 * e i metodi statici <code>getSymbolicName()</code> (descrizione) e <code>getEditor()</code>
 * (editor dei parametri, {@link GenericCustomActionEditor}) chiamati dall'editor delle azioni.<br>
 * Nelle istruzioni sql dei parametri si riconoscono i macrovalori $FIELD$ (contenuto del campo)
 * e $LIBFILE$ (libreria del file video).
 */
public abstract class GenericCustomAction {

	/**
	 * Campo su cui agisce l'azione
	 */
	protected VideoField videoField = null;

	/**
	 * Each instance acts on a single field, given at construction.
	 */
	public GenericCustomAction(VideoField videoField) {
		this.videoField = videoField;
	}

	/**
	 * Carica i parametri dell'azione, nel formato scritto dal suo editor
	 * @param parms String parametri
	 * @throws IntViewException
	 */
	public abstract void loadParameters(String parms) throws IntViewException;

	/**
	 * Esegue l'azione
	 * @return false se l'azione non ha avuto esito e va eseguita l'azione alternativa
	 * @throws IntViewException
	 */
	public abstract boolean startAction() throws IntViewException;

	public VideoField getVideoField() {
		return videoField;
	}

	/**
	 * Controllo del campo
	 * @return Control
	 */
	protected Control getControl() {
		// Every helper below goes through this control, so the field needs an attached custom
		// widget.
		return videoField.getCustomWidgetAttached().getInternalWidget();
	}

	protected Shell getShell() {
		return getControl().getShell();
	}

	/**
	 * Testo presente nel controllo del campo
	 * @return String
	 */
	protected String getFieldText() {
		// The widget text is read first, so an edit not yet stored in the field counts. Only other
		// kinds of control fall back to the field value.
		Control c = getControl();
		if (c instanceof Text)
			return ((Text) c).getText();
		if (c instanceof Label)
			return ((Label) c).getText();
		if (c instanceof Combo)
			return ((Combo) c).getText();
		return videoField.getFieldValue();
	}

	/**
	 * Sostituisce i macrovalori $LIBFILE$ e $FIELD$ (con gli apici raddoppiati)
	 * @param sql String istruzione
	 * @return String
	 */
	protected String replaceMacros(String sql) {
		// $LIBFILE$ is replaced first, so a field value containing "$LIBFILE$" is left as typed.
		sql = sql.replace("$LIBFILE$", videoField.getFather().getFather().getFileLibName());
		// The value is trimmed and its quotes are doubled so it fits inside a quoted sql literal:
		// O'Hara becomes O''Hara.
		return sql.replace("$FIELD$", getFieldText().trim().replace("'", "''"));
	}

	/**
	 * Agente sql del sistema, su cui girano le istruzioni delle azioni
	 * @return SqlAgent
	 * @throws IntViewException
	 */
	protected SqlAgent getSqlAgent() throws IntViewException {
		// This is the system database; ADocu overrides it with the extensions database.
		return videoField.getFather().getFather().getManager().getManager().getManager().getSqlSystemAgent();
	}
}
