package com.pelladex.print.server;

import com.pelladex.intview.commons.Messages;
import com.pelladex.print.DialogLoop;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra che chiede il nome (o l'indirizzo) del server di stampa da seguire.
 */
public class SpoolServerChoser {

	/** server proposto **/
	public static final String DEFAULT_SERVER = "localhost"; //$NON-NLS-1$

	private Shell parent = null;

	/**
	 * Costruttore
	 * @param parent	shell padre
	 */
	public SpoolServerChoser(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Apre la finestra e attende la scelta
	 * @return String - nome del server, null se annullata o vuota
	 */
	public String open() {
		Shell dlg = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setText(Messages.getString("text.print.server.choose")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(2, false));
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.print.server.name")); //$NON-NLS-1$
		Text name = new Text(dlg, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 200;
		name.setLayoutData(gd);
		name.setText(DEFAULT_SERVER);
		String res = DialogLoop.open(dlg, 2) ? name.getText().trim() : null;
		if (!dlg.isDisposed())
			dlg.dispose();
		return res == null || res.isEmpty() ? null : res;
	}
}
