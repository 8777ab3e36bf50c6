package com.pelladex.docs.login;

import com.pelladex.docs.VelaDocs;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.SqlServerType;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra di connessione di VelaDocs al database di IntView.<br>
 * Mostra le proprieta' di connessione (sql.type, sql.server, sql.user,
 * sql.password) di VelaDocs, apre il database con quelle confermate e, se la
 * connessione riesce, le memorizza per le connessioni successive.
 */
public class VelaDocsConnect extends Dialog {

	private Shell shell = null;
	private Combo cType = null;
	private Text tServer = null;
	private Text tUser = null;
	private Text tPassword = null;
	private VelaDocs model = null;
	/* Connection succeed */
	private boolean isConnected = false;

	/**
	 * Costruttore
	 * @param parent shell padre
	 */
	public VelaDocsConnect(Shell parent) {
		super(parent);
	}

	/**
	 * Apre la finestra e attende la connessione o l'annullamento
	 * @param model applicazione che apre il database
	 * @return true se il database e' stato aperto
	 */
	public boolean open(VelaDocs model) {
		this.model = model;
		Shell parent = getParent();
		// Application modal: other windows of the application get no input until this one closes.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("text.docs.connection")); //$NON-NLS-1$
		shell.setImage(parent.getImage());
		shell.setLayout(new GridLayout(2, false));
		Properties props = model.getConnectProps();

		new Label(shell, SWT.NONE).setText(Messages.getString("text.docs.sqltype")); //$NON-NLS-1$
		cType = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Every SqlServerType is listed; the stored sql.type selects the matching entry.
		for (SqlServerType st : SqlServerType.values()) {
			cType.add(st.getServerName());
			if (st.getServerName().equals(props.getProperty("sql.type"))) //$NON-NLS-1$
				cType.select(cType.getItemCount() - 1);
		}
		// A missing or unknown sql.type falls back to the first server type.
		if (cType.getSelectionIndex() < 0)
			cType.select(0);
		tServer = field("text.docs.sqlserver", props.getProperty("sql.server"), SWT.NONE); //$NON-NLS-1$ //$NON-NLS-2$
		tUser = field("text.manager.user", props.getProperty("sql.user"), SWT.NONE); //$NON-NLS-1$ //$NON-NLS-2$
		tPassword = field("text.manager.password", props.getProperty("sql.password"), SWT.PASSWORD); //$NON-NLS-1$ //$NON-NLS-2$
		// Enter in the password field connects, like the OK button.
		tPassword.addListener(SWT.DefaultSelection, e -> connect());

		Button bOk = new Button(shell, SWT.PUSH);
		bOk.setText(Messages.getString("default.ok")); //$NON-NLS-1$
		bOk.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		bOk.addListener(SWT.Selection, e -> connect());
		Button bCancel = new Button(shell, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
		bCancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(bOk);

		shell.pack();
		shell.open();
		(tUser.getText().isEmpty() ? tUser : tPassword).setFocus();
		// Local event loop: open returns only once the shell is disposed, by Cancel, the close box
		// or a successful connect.
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Stays false when the window was closed before a connection succeeded.
		return isConnected;
	}

	/**
	 * Adds a label and a text field that fills the second column; a null value shows as empty.
	 */
	private Text field(String label, String value, int style) {
		new Label(shell, SWT.NONE).setText(Messages.getString(label));
		Text t = new Text(shell, SWT.BORDER | style);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 200;
		t.setLayoutData(gd);
		t.setText(value == null ? "" : value); //$NON-NLS-1$
		return t;
	}

	/**
	 * Apre il database con le proprieta' della finestra e, se riesce, le memorizza
	 */
	private void connect() {
		// The values are written into the Properties returned by getConnectProps before opening;
		// server and user are trimmed, the password is kept as typed.
		Properties props = model.getConnectProps();
		props.setProperty("sql.type", cType.getText()); //$NON-NLS-1$
		props.setProperty("sql.server", tServer.getText().trim()); //$NON-NLS-1$
		props.setProperty("sql.user", tUser.getText().trim()); //$NON-NLS-1$
		props.setProperty("sql.password", tPassword.getText()); //$NON-NLS-1$
		try {
			// When openDB returns false the dialog stays open with no message, and nothing is
			// saved.
			if (!model.openDB(props))
				return;
			model.saveConnectProps(props);
		} catch (Exception ex) {
			// Errors from opening or saving are shown, and the dialog stays open for another try.
			new IntViewErrorMessage(shell).open(ex);
			return;
		}
		// Set only after the database opened and the properties were saved.
		isConnected = true;
		shell.close();
	}
}
