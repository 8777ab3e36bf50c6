package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customactions.parms.SqlParams;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Azione. Esegue un'istruzione sql e ne mostra le righe in una tabella (TableSqlView, con filtri,
 * ordinamento ed esportazione in Excel); un'istruzione di aggiornamento mostra le righe elaborate.<br>
 * Parametri: <code>sql;parametri</code>. L'istruzione (fino al primo ";") riconosce i macrovalori
 * $FIELD$ e $LIBFILE$ e ha un "?" per ogni parametro chiesto all'utente prima dell'esecuzione.
 * I parametri (facoltativi) sono uno per riga nel formato di {@link SqlParams}:
 * <code>tipo%descrizione%default%...</code> (S: testo con lunghezza, N: numero con precisione e
 * decimali, D: data con formato facoltativo, C: lista di valori separati da virgola).
 */
public class ASql extends GenericCustomAction implements ISqlViewManager {

	private String sql = null;
	private String parms = "";
	private ExportManager exportManager = null;
	private Shell parent = null;

	public ASql(VideoField videoField) {
		super(videoField);
	}

	@Override
	/**{@inheritDoc}*/
	public void loadParameters(String parms) throws IntViewException {
		if (parms == null || parms.trim().isEmpty())
			throw new ActionException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), null);
		// Only the first ";" splits: the statement comes before it, and the whole parameter
		// definition, which may hold more ";", comes after.
		String[] s = parms.split(";", 2);
		sql = s[0];
		// Trimmed, so blank text means no parameters and no prompt.
		this.parms = (s.length > 1) ? s[1].trim() : "";
	}

	@Override
	/**{@inheritDoc}*/
	public boolean startAction() throws IntViewException {
		// Kept for later use by the parameter prompt, the export manager and the update message.
		parent = getShell();
		List<?> values = null;
		if (!parms.isEmpty()) {
			SqlParams sp = new SqlParams(parms);
			// Richiesta annullata: nessuna esecuzione
			if (!sp.fill(parent))
				return true;
			values = sp.getParmsValues();
		}
		// Macros are replaced at every run, so $FIELD$ takes the current field text. The user
		// values travel separately, for the "?" markers; without parameters values stays null.
		buildView(new SqlToken[] { new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, replaceMacros(sql), values) });
		// Always true, even when cancelled, so no alternative action follows.
		return true;
	}

	/**
	 * Mostra la vista in una finestra e ne attende la chiusura
	 */
	@Override
	public void buildView(SqlToken[] sqlToken) throws IntViewException {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
		shell.setText(getSymbolicName());
		shell.setLayout(new GridLayout(1, false));
		TableSqlView view = new TableSqlView(getSqlAgent(), this, null);
		try {
			view.setSqlToken(sqlToken);
			Composite c = view.startSql(shell);
			// Istruzione di aggiornamento: il messaggio e' gia' stato dato
			if (c == null)
				return;
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			shell.setSize(700, 400);
			Display display = shell.getDisplay();
			shell.open();
			// This is a local event loop, so buildView returns only after the window is closed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} finally {
			// This runs on every path, including the update case and errors, where the shell was
			// never opened; the view is closed and the shell disposed either way.
			view.close();
			if (!shell.isDisposed())
				shell.dispose();
		}
	}

	/**
	 * This is a one-shot dialog: no dashboard mode, no automatic refresh and no pre-sql.
	 */
	@Override
	public boolean isDashboardMode() {
		return false;
	}

	@Override
	public int getRefreshTime() {
		return 0;
	}

	@Override
	public String getPreSql() {
		return null;
	}

	@Override
	public ExportManager getExportManager() {
		// Created lazily over parent, so it is only valid after startAction has set parent.
		if (exportManager == null)
			exportManager = new ExportManager(parent);
		return exportManager;
	}

	/**
	 * Selections are ignored; only the update result reaches the user.
	 */
	@Override
	public void sqlSelection(SqlSelectionEvent event) {
	}

	@Override
	public void sqlDefaultSelection(SqlSelectionEvent event) {
	}

	@Override
	public void sqlUpdate(SqlUpdateEvent event) {
		MessageBox mb = new MessageBox(parent, SWT.ICON_INFORMATION | SWT.OK);
		mb.setText(getSymbolicName());
		mb.setMessage(event.getMessag());
		mb.open();
	}

	@Override
	public void sqlRefresh(SqlRefreshEvent event) {
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.sqlshow");
	}

	public synchronized static GenericCustomActionEditor getEditor() {
		return new AParmsEditor(new String[] { "text.video.sql", "text.video.sqlparms" }, new boolean[] { true, true });
	}
}
