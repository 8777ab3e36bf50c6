package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.editor.SqlEditorMgr;
import com.pelladex.intview.sql.editor.SqlEditorView;
import com.pelladex.intview.video.VideoField;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;

/**
 * Azione. Modifica il testo legato al valore del campo con l'editor di testi sql
 * ({@link SqlEditorView}): il testo e' diviso in righe di una tabella con il campo chiave uguale
 * al valore del campo.<br>
 * Parametri: <code>sql;campo chiave;campo testo;campo contatore;altri campi</code>, dove sql e'
 * la select aggiornabile (con $LIBFILE$), il contatore e' facoltativo e gli altri campi
 * (facoltativi, <code>campo=valore,campo=valore</code>) sono valori fissi scritti su ogni riga.
 */
public class AEdit extends GenericCustomAction {

	private String sql = null;
	private String keyFld = null;
	private String valueFld = null;
	private String counterFld = "";
	private Map<String, String> addFields = new LinkedHashMap<String, String>();

	public AEdit(VideoField videoField) {
		super(videoField);
	}

	@Override
	/**{@inheritDoc}*/
	public void loadParameters(String parms) throws IntViewException {
		// Loading fails with the malformed-parameters error unless sql, key field and text field
		// are all non-blank.
		String[] s = (parms == null) ? new String[0] : parms.split(";");
		if (s.length < 3 || s[0].trim().isEmpty() || s[1].trim().isEmpty() || s[2].trim().isEmpty())
			throw new ActionException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), null);
		// The sql is kept as written; only the field names are trimmed.
		sql = s[0];
		keyFld = s[1].trim();
		valueFld = s[2].trim();
		if (s.length > 3)
			counterFld = s[3].trim();
		// Extra fields are "name=value" pairs separated by ",". Pairs with no "=" or an empty name
		// are skipped, and a repeated name keeps its last value. Insertion order is kept.
		if (s.length > 4) {
			for (String f : s[4].split(",")) {
				int i = f.indexOf('=');
				if (i > 0)
					addFields.put(f.substring(0, i).trim(), f.substring(i + 1).trim());
			}
		}
	}

	@Override
	/**{@inheritDoc}*/
	public boolean startAction() throws IntViewException {
		try {
			// The counter is used only when its field name is given. The key value is the trimmed
			// field text.
			SqlEditorMgr mgr = new SqlEditorMgr(getSqlAgent(), replaceMacros(sql), keyFld, valueFld, !counterFld.isEmpty(), counterFld,
					addFields, getFieldText().trim());
			SqlEditorView sev = new SqlEditorView(getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL, mgr);
			sev.setText(getSymbolicName());
			sev.open();
			return true;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.action"), e);
		}
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.txtedit");
	}

	public synchronized static GenericCustomActionEditor getEditor() {
		return new AParmsEditor(new String[] { "text.video.sql", "text.video.keyfld", "text.video.valuefld", "text.video.counterfld", "text.video.addflds" },
				new boolean[] { true, false, false, false, false });
	}
}
