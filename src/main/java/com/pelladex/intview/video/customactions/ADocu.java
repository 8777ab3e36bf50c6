package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Azione. Elenca i documenti del gestore documentale legati al valore del campo (un attributo
 * del documento, in ivdjoinda, uguale al contenuto del campo); il doppio click apre il file del
 * documento.<br>
 * Parametri: il codice dell'attributo (se manca vale qualsiasi attributo).
 * Senza documenti l'azione non ha esito (si esegue l'azione alternativa).
 */
public class ADocu extends GenericCustomAction {

	private String attr = "";

	public ADocu(VideoField videoField) {
		super(videoField);
	}

	@Override
	/**{@inheritDoc}*/
	public void loadParameters(String parms) throws IntViewException {
		// Only the first ";" piece is the attribute code. Null or blank means any attribute.
		attr = (parms == null) ? "" : parms.split(";")[0].trim();
	}

	@Override
	/**{@inheritDoc}*/
	public boolean startAction() throws IntViewException {
		List<String[]> docs = loadDocs();
		// Returning false with no documents lets the caller run the alternative action.
		if (docs.isEmpty())
			return false;
		Shell shell = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(getSymbolicName());
		shell.setLayout(new FillLayout());
		Table table = new Table(shell, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		for (String k : new String[] { "text.video.docname", "text.video.docdescr", "text.video.docdate" })
			new TableColumn(table, SWT.NONE).setText(Messages.getString(k));
		for (String[] d : docs) {
			TableItem ti = new TableItem(table, SWT.NONE);
			// The columns show name, description and date (indexes 1 to 3). The whole row, id
			// included, is kept as item data for the double click.
			ti.setText(Arrays.copyOfRange(d, 1, 4));
			ti.setData(d);
		}
		for (TableColumn tc : table.getColumns())
			tc.pack();
		// DefaultSelection comes from a double click or Enter on a row. Errors are shown over the
		// dialog instead of thrown, so the list stays open.
		table.addListener(SWT.DefaultSelection, (e) -> {
			try {
				openDoc((String[]) e.item.getData());
			} catch (Exception ex) {
				new IntViewErrorMessage(shell).open(ex);
			}
		});
		shell.setSize(600, 300);
		shell.open();
		Display display = shell.getDisplay();
		// This is a local event loop, so startAction returns only after the dialog is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	/**
	 * Documenti legati al valore del campo
	 * @return righe id, nome, descrizione, data di creazione
	 * @throws IntViewException
	 */
	List<String[]> loadDocs() throws IntViewException {
		SqlAgent agent = getSqlAgent();
		List<Object> parms = new ArrayList<Object>();
		// The subquery is left open so the attribute condition can be appended; the closing ")" is
		// added when the statement runs.
		String sql = "select did, dname, ddescr, dcrtdate from ivddocs where did in (select ddocid from ivdjoinda where dattrval = ?";
		parms.add(getFieldText().trim());
		if (!attr.isEmpty()) {
			sql += " and dattrid = ?";
			parms.add(attr);
		}
		ResultSet rs = agent.executeSelect(sql + ") order by dname", false, null, parms);
		try {
			List<String[]> l = new ArrayList<String[]>();
			while (rs.next()) {
				String[] d = new String[4];
				for (int i = 0; i < 4; i++)
					d[i] = (rs.getObject(i + 1) == null) ? "" : rs.getObject(i + 1).toString().trim();
				l.add(d);
			}
			return l;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Scrive il file del documento in una cartella temporanea e lo apre con il programma associato
	 * @param doc riga del documento
	 * @return File scritto
	 * @throws Exception
	 */
	File openDoc(String[] doc) throws Exception {
		SqlAgent agent = getSqlAgent();
		// doc[0] is the did read by loadDocs; it must be numeric for Long.valueOf.
		ResultSet rs = agent.executeSelect("select ddata from ivddocs where did = ?", false, null, Arrays.asList(Long.valueOf(doc[0])));
		try {
			// A missing row or empty data becomes a warning that names the document.
			if (!rs.next() || rs.getBytes(1) == null)
				throw new ActionException(ExceptionType.WARNING, String.format(Messages.getString("default.error.filenotfound"), doc[1]), null);
			// Each opening gets a fresh temporary directory, so the stored name is kept without
			// clashing with earlier copies. getName drops any path held in dname.
			File f = new File(Files.createTempDirectory("ivdoc").toFile(), new File(doc[1]).getName());
			Files.write(f.toPath(), rs.getBytes(1));
			// Deletion at exit runs in reverse order of registration, so the file is registered
			// before its directory and is removed first.
			f.deleteOnExit();
			f.getParentFile().deleteOnExit();
			VideoBuilder.openFile(f.getAbsolutePath());
			return f;
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Agente sql del database delle estensioni, che contiene i documenti
	 * @return SqlAgent
	 * @throws IntViewException
	 */
	@Override
	protected SqlAgent getSqlAgent() throws IntViewException {
		// Documents live in the extensions database, not in the system database used by the other
		// actions.
		return videoField.getFather().getFather().getManager().getManager().getManager().getExtensionMgr().getAgent();
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.docshow");
	}

	public synchronized static GenericCustomActionEditor getEditor() {
		return new AParmsEditor(new String[] { "text.video.docattr" }, new boolean[] { false });
	}
}
