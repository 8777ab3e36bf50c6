package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.video.VideoField;

import java.sql.ResultSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Azione. Visualizza un testo letto con un'istruzione sql: le righe della prima colonna, una dopo
 * l'altra.<br>
 * Parametri: l'istruzione sql (fino al primo ";"), con i macrovalori $FIELD$ e $LIBFILE$.
 * Senza testo l'azione non ha esito (si esegue l'azione alternativa).
 */
public class ATxt extends GenericCustomAction {

	private String sql = null;

	public ATxt(VideoField videoField) {
		super(videoField);
	}

	@Override
	/**{@inheritDoc}*/
	public void loadParameters(String parms) throws IntViewException {
		if (parms == null || parms.trim().isEmpty())
			throw new ActionException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), null);
		// Only the text before the first ";" is used.
		sql = parms.split(";")[0];
	}

	@Override
	/**{@inheritDoc}*/
	public boolean startAction() throws IntViewException {
		String txt = loadText();
		// Blank text, including when no rows are found, returns false so the alternative action
		// runs.
		if (txt.trim().isEmpty())
			return false;
		Shell shell = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(getSymbolicName());
		shell.setLayout(new FillLayout());
		Text t = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		t.setText(txt);
		shell.setSize(500, 300);
		shell.open();
		Display display = shell.getDisplay();
		// This is a local event loop, so startAction returns only after the window is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	/**
	 * Legge il testo
	 * @return String
	 * @throws IntViewException
	 */
	String loadText() throws IntViewException {
		SqlAgent agent = getSqlAgent();
		// Macros are replaced just before the statement runs, so $FIELD$ is the current field
		// text.
		ResultSet rs = agent.executeSelect(SqlUtilities.fixNewLine(replaceMacros(sql)), false);
		try {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				String s = rs.getString(1);
				// Null rows are skipped. Each other row is right-trimmed and followed by a
				// newline, so rows keep their leading spaces and show as separate lines.
				if (s != null)
					sb.append(SqlUtilities.rightTrim(s)).append('\n');
			}
			return sb.toString();
		} catch (Exception e) {
			// Any read failure becomes a read error; the result set is closed on every path.
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.txtshow");
	}

	public synchronized static GenericCustomActionEditor getEditor() {
		return new AParmsEditor(new String[] { "text.video.sql" }, new boolean[] { true });
	}
}
