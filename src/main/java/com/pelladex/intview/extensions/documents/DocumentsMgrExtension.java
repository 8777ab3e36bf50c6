package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager.DocAttribute;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.print.DialogLoop;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Estensione di gestione dei documenti, in una linguetta di IntView o nella
 * finestra di VelaDocs.<br>
 * Elenca e cerca i documenti per nome, descrizione e attributo, aggiunge un file
 * come documento, apre o salva il file di un documento, elimina un documento.
 * Gli avvisi del gestore dei documenti sono chiesti all'utente.
 */
public class DocumentsMgrExtension extends GenericExtension implements DocSaveCntrl {

	/** nome dell'estensione (proprieta' extension.documents) */
	public static final String NAME = "documents"; //$NON-NLS-1$

	private EnvironmentManager env = null;
	private DocsManager docs = null;

	private Composite main = null;
	private Text tName = null;
	private Text tDescr = null;
	private Combo cAttr = null;
	private Text tValue = null;
	private Table table = null;
	/** comandi aggiunti alla barra e al menu all'attivazione */
	private Vector<Widget> commands = new Vector<Widget>();

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.docs.title"); //$NON-NLS-1$
	}

	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView intView, boolean standAlone) throws IntViewException {
		// The superclass is initialised first. The environment and the document manager then share
		// the same agent and user.
		super.extensionInit(asName, asUser, agent, intView, standAlone);
		env = new EnvironmentManager(agent, asUser);
		docs = new DocsManager(agent, env, asUser);
		// The two managers refer to each other, so the link can only be set once both exist.
		env.setDocsManager(docs);
	}

	@Override
	public Control getVideoControl(Composite father) {
		main = new Composite(father, SWT.NONE);
		// GridData is set only when the parent lays out with a GridLayout, because layout data of
		// another type does not fit the parent's layout.
		if (father.getLayout() instanceof GridLayout)
			main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setLayout(new GridLayout(1, false));
		Composite c = new Composite(main, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The first row holds five cells: name label and text, description label and text, and the
		// search button. The attribute label, combo, value label and text wrap to a second row.
		c.setLayout(new GridLayout(5, false));
		tName = searchField(c, "text.docs.name"); //$NON-NLS-1$
		tDescr = searchField(c, "text.docs.descr"); //$NON-NLS-1$
		Button b = new Button(c, SWT.PUSH);
		b.setText(Messages.getString("text.docs.search")); //$NON-NLS-1$
		b.addListener(SWT.Selection, e -> refresh());
		new Label(c, SWT.NONE).setText(Messages.getString("text.docs.attr")); //$NON-NLS-1$
		cAttr = new Combo(c, SWT.DROP_DOWN);
		cAttr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tValue = searchField(c, "text.docs.value"); //$NON-NLS-1$
		table = new Table(main, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String k : new String[] { "name", "descr", "attrs", "crtdate", "crtuser", "moddate", "moduser" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText(Messages.getString("text.docs." + k)); //$NON-NLS-1$
			// Keys starting with "d" or "a" ("descr", "attrs") get 180 pixels. All others,
			// including both dates, get 110.
			tc.setWidth(k.startsWith("d") || k.startsWith("a") ? 180 : 110); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A double click or Enter on a row opens that document.
		table.addListener(SWT.DefaultSelection, e -> command("open")); //$NON-NLS-1$
		refresh();
		return main;
	}

	private Text searchField(Composite c, String label) {
		new Label(c, SWT.NONE).setText(Messages.getString(label));
		Text t = new Text(c, SWT.BORDER);
		t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		t.addListener(SWT.DefaultSelection, e -> refresh());
		return t;
	}

	@Override
	public void activateExtension(ToolBar topButtons, Menu menu) throws IntViewException {
		super.activateExtension(topButtons, menu);
		MenuItem mi = new MenuItem(menu, SWT.CASCADE);
		mi.setText(getDescription());
		Menu dm = new Menu(menu.getShell(), SWT.DROP_DOWN);
		mi.setMenu(dm);
		commands.add(mi);
		// The tool item and the menu item of each command share one listener. Only the tool items
		// and the cascade item are recorded in commands.
		for (String k : new String[] { "add", "open", "save", "delete" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Listener l = e -> command(k);
			ToolItem ti = new ToolItem(topButtons, SWT.PUSH);
			ti.setText(Messages.getString("text.docs." + k)); //$NON-NLS-1$
			ti.setData(k);
			ti.addListener(SWT.Selection, l);
			commands.add(ti);
			MenuItem m = new MenuItem(dm, SWT.PUSH);
			m.setText(Messages.getString("text.docs." + k)); //$NON-NLS-1$
			m.addListener(SWT.Selection, l);
		}
		// The parent is laid out again so the new tool items appear.
		topButtons.getParent().layout();
		refresh();
	}

	@Override
	public void deactivateExtension(ToolBar topButtons, Menu menu) {
		super.deactivateExtension(topButtons, menu);
		for (Widget w : commands)
			w.dispose();
		// The list is cleared so a later activation starts from an empty list.
		commands.clear();
	}

	@Override
	public void close() {
		if (docs != null)
			docs.close();
		if (env != null)
			env.close();
	}

	/**
	 * Esegue un comando sul documento selezionato (o, per add, su un file da scegliere)
	 * @param cmd add, open, save o delete
	 */
	private void command(String cmd) {
		// Every failure, including a missing selection, is shown in an error dialog and is not
		// passed on.
		Shell shell = main.getShell();
		try {
			if (cmd.equals("add")) { //$NON-NLS-1$
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String f = fd.open();
				// A cancelled file dialog gives null, and a cancelled data dialog gives null.
				// Either way nothing is added.
				String[] data = f == null ? null : askData(new File(f).getName());
				if (data != null)
					addDocument(new File(f), data[0], data[1], data[2]);
				return;
			}
			Document d = getSelected();
			if (d == null) {
				throw new DocumentException(ExceptionType.WARNING, Messages.getString("message.docs.select"), null); //$NON-NLS-1$
			} else if (cmd.equals("open")) { //$NON-NLS-1$
				openDocument(d);
			} else if (cmd.equals("save")) { //$NON-NLS-1$
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				// The proposed name is only the last path element of the document name.
				fd.setFileName(new File(d.getDocName()).getName());
				// The dialog asks for confirmation before it overwrites an existing file.
				fd.setOverwrite(true);
				String f = fd.open();
				if (f != null)
					saveDocument(d, new File(f));
			} else if (cmd.equals("delete")) { //$NON-NLS-1$
				deleteDocument(d);
			}
		} catch (Exception e) {
			new IntViewErrorMessage(shell).open(e);
		}
	}

	/**
	 * Chiede descrizione, attributo e valore del documento da aggiungere
	 * @param name nome del documento
	 * @return descrizione, codice e valore dell'attributo; null se annullato
	 */
	private String[] askData(String name) {
		Shell dlg = new Shell(main.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setText(name);
		dlg.setLayout(new GridLayout(2, false));
		Text d = searchField(dlg, "text.docs.descr"); //$NON-NLS-1$
		((GridData) d.getLayoutData()).widthHint = 250;
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.docs.attr")); //$NON-NLS-1$
		Combo a = new Combo(dlg, SWT.DROP_DOWN);
		// The choices include the leading empty entry. The combo is editable, so a code not in the
		// list can also be typed.
		a.setItems(cAttr.getItems());
		a.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Text v = searchField(dlg, "text.docs.value"); //$NON-NLS-1$
		// The texts are read before the shell is disposed. Only the attribute code is trimmed.
		String[] res = DialogLoop.open(dlg, 2) ? new String[] { d.getText(), a.getText().trim(), v.getText() } : null;
		if (!dlg.isDisposed())
			dlg.dispose();
		return res;
	}

	/**
	 * Rilegge l'elenco con i criteri di ricerca della linguetta
	 */
	private void refresh() {
		if (main == null || main.isDisposed())
			return;
		try {
			// removeAll clears the combo text, so the current choice is saved first and restored
			// after the list is reloaded. The empty first entry means no attribute filter.
			String attr = cAttr.getText();
			cAttr.removeAll();
			cAttr.add(""); //$NON-NLS-1$
			for (DocAttribute a : env.getAttributes())
				cAttr.add(a.id);
			cAttr.setText(attr);
			search(tName.getText(), tDescr.getText(), attr, tValue.getText());
		} catch (Exception e) {
			new IntViewErrorMessage(main.getShell()).open(e);
		}
	}

	/**
	 * Cerca i documenti e li mostra nell'elenco; i criteri vuoti non filtrano
	 * @param name parte del nome
	 * @param descr parte della descrizione
	 * @param attrId codice dell'attributo
	 * @param attrValue parte del valore dell'attributo
	 * @return documenti mostrati
	 * @throws IntViewException
	 */
	public List<Document> search(String name, String descr, String attrId, String attrValue) throws IntViewException {
		List<Document> l = docs.findDocuments(name, descr, attrId, attrValue);
		// The search also works without the table. The rows are filled only when the table exists
		// and is not disposed.
		if (table != null && !table.isDisposed()) {
			table.removeAll();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			for (Document d : l) {
				StringBuilder attrs = new StringBuilder();
				for (Map.Entry<String, String> a : d.getAttributes().entrySet())
					attrs.append(attrs.length() == 0 ? "" : "; ").append(a.getKey()).append('=').append(a.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
				TableItem ti = new TableItem(table, SWT.NONE);
				ti.setText(new String[] { d.getDocName(), str(d.getDescription()), attrs.toString(), date(df, d.getCreationDate()),
						str(d.getCrtUser()), date(df, d.getModifyDate()), str(d.getModUser()) });
				// The row keeps the Document itself, which getSelected reads back.
				ti.setData(d);
			}
		}
		return l;
	}

	/**
	 * @return documento selezionato nell'elenco (null se nessuno)
	 */
	public Document getSelected() {
		// The table allows a single selection, so only the first selected item matters.
		return table == null || table.getSelectionCount() == 0 ? null : (Document) table.getSelection()[0].getData();
	}

	/**
	 * Aggiunge un file come documento, con il nome del file
	 * @param f file
	 * @param descr descrizione
	 * @param attrId codice dell'attributo (vuoto o null: nessuno)
	 * @param attrValue valore dell'attributo
	 * @return documento inserito, null se un avviso e' stato rifiutato
	 * @throws IntViewException
	 */
	public Document addDocument(File f, String descr, String attrId, String attrValue) throws IntViewException {
		Document d = new Document();
		d.setDocName(f.getName());
		d.setDescription(descr);
		try {
			// The whole file is read into memory. Any read failure is reported as "file not
			// found", together with the path.
			d.setFileData(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("default.error.filenotfound"), f), e); //$NON-NLS-1$
		}
		// A blank code means no attribute. The code is trimmed, but the value is kept as given.
		if (attrId != null && !attrId.trim().isEmpty())
			d.setAttribute(attrId.trim(), attrValue);
		d.setCreationDate(new Date());
		// This object receives the manager's warnings through confirm. False means a warning was
		// refused, and the list is not refreshed.
		if (!docs.insertDocument(d, this))
			return null;
		refresh();
		return d;
	}

	/**
	 * Scrive il file del documento in una cartella temporanea e lo apre con il programma associato
	 * @param d documento
	 * @return file scritto
	 * @throws IntViewException
	 */
	public File openDocument(Document d) throws IntViewException {
		// Each document id gets its own folder, <tmp>/intviewdocs/<id>/, so two documents with the
		// same name do not overwrite each other.
		File dir = new File(System.getProperty("java.io.tmpdir"), "intviewdocs" + File.separator + d.getId()); //$NON-NLS-1$ //$NON-NLS-2$
		dir.mkdirs();
		// Only the last path element of the document name is used.
		File f = new File(dir, new File(d.getDocName()).getName());
		saveDocument(d, f);
		// The file is written before it is opened. It stays there even when no program can open
		// it.
		if (!VideoBuilder.openFile(f.getAbsolutePath()))
			throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.docs.noprogram"), f), null); //$NON-NLS-1$
		return f;
	}

	/**
	 * Salva il file del documento
	 * @param d documento
	 * @param target file di destinazione
	 * @throws IntViewException
	 */
	public void saveDocument(Document d, File target) throws IntViewException {
		// A null content is written as an empty file. The finally block drops the bytes, on
		// failure too, so the Document kept in the table does not hold them.
		docs.loadData(d);
		try {
			Files.write(target.toPath(), d.getFileData() == null ? new byte[0] : d.getFileData());
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.docs.write"), target), e); //$NON-NLS-1$
		} finally {
			d.setFileData(null);
		}
	}

	/**
	 * Elimina il documento, dopo la conferma
	 * @param d documento
	 * @return true se eliminato
	 * @throws IntViewException
	 */
	public boolean deleteDocument(Document d) throws IntViewException {
		// This object receives the manager's warnings. False means nothing was deleted, and the
		// list is not refreshed.
		if (!docs.deleteDocument(d, this))
			return false;
		refresh();
		return true;
	}

	@Override
	public boolean addWarning(String message) {
		return confirm(message);
	}

	@Override
	public boolean delWarning(String message) {
		return confirm(message);
	}

	@Override
	public boolean loadWarning(String message) {
		return confirm(message);
	}

	private boolean confirm(String message) {
		// Only OK lets the operation go on. Closing the box counts as cancel. The shell comes from
		// main, so getVideoControl must have been called first.
		MessageBox mb = new MessageBox(main.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
		mb.setMessage(message);
		return mb.open() == SWT.OK;
	}

	private static String str(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}

	private static String date(DateFormat df, Date d) {
		return d == null ? "" : df.format(d); //$NON-NLS-1$
	}
}
