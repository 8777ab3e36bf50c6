package com.pelladex.print;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra di risposta al messaggio in attesa su uno spool.
 */
public class PrintMessaggeUI {

	private final Shell parent;

	/**
	 * Costruttore
	 * @param parent	shell padre
	 */
	public PrintMessaggeUI(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Mostra il messaggio e chiede la risposta.
	 * @param message	testo del messaggio
	 * @return String - risposta, null se la finestra e' stata annullata
	 */
	public String open(String message) {
		Shell dlg = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setText(Messages.getString("text.print.reply")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(1, false));
		// A null message shows an empty label.
		new Label(dlg, SWT.WRAP).setText(message != null ? message : ""); //$NON-NLS-1$
		Text tAns = new Text(dlg, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 300;
		tAns.setLayoutData(gd);
		String ans = null;
		// The text is read before dispose, because a disposed widget can no longer be read. An
		// empty answer returns "", while cancel returns null.
		if (DialogLoop.open(dlg, 1))
			ans = tAns.getText();
		if (!dlg.isDisposed())
			dlg.dispose();
		return ans;
	}
}
