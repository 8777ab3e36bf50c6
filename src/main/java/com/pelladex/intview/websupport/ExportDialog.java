package com.pelladex.intview.websupport;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exports.ExportHandlerWeb;

import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Finestra dello scarico di un'esportazione nel client web: mette l'esportazione nella sessione
 * (attributo "iwexport") e offre il collegamento a ExportServlet, che la esegue sulla risposta.
 */
public class ExportDialog {

	/* Percorso di ExportServlet, accanto al punto di ingresso /iw */
	public static final String SERVLET_PATH = "export"; //$NON-NLS-1$

	private Shell parent = null;

	public ExportDialog(Shell shell) {
		this.parent = shell;
	}

	/**
	 * Apre la finestra (modale) con il collegamento allo scarico
	 * 
	 * @param expHand esportazione da scaricare
	 * @throws IntViewException
	 */
	public void openExportDialog(ExportHandlerWeb expHand) throws IntViewException {
		try {
			// Stored before the dialog opens, so the link finds it; a later export replaces the
			// attribute in the same session.
			RWT.getUISession().getHttpSession().setAttribute("iwexport", expHand); //$NON-NLS-1$
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.export"), e); //$NON-NLS-1$
		}
		final Shell dlg = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setText(Messages.getString("text.export.title")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(1, false));
		Label l = new Label(dlg, SWT.NONE);
		// Markup lets the label render the link; the relative href resolves next to the /iw entry
		// point.
		l.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		// il parametro cambia ad ogni scarico: il browser non riusa il file precedente
		l.setText(Messages.getString("text.export.ready") + " <a href=\"" + SERVLET_PATH + "?t=" + System.currentTimeMillis() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "\" target=\"_blank\">" + Messages.getString("text.export.download") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Button ok = new Button(dlg, SWT.PUSH);
		ok.setText(Messages.getString("default.ok")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		ok.addListener(SWT.Selection, e -> dlg.close());
		dlg.setDefaultButton(ok);
		dlg.pack();
		// Centred on the parent; without a parent the default location is kept.
		if (parent != null)
			dlg.setLocation(parent.getBounds().x + (parent.getBounds().width - dlg.getSize().x) / 2,
					parent.getBounds().y + (parent.getBounds().height - dlg.getSize().y) / 2);
		dlg.open();
		Display d = dlg.getDisplay();
		// Blocks until OK or closing the window disposes the dialog.
		while (!dlg.isDisposed())
			if (!d.readAndDispatch())
				d.sleep();
	}
}
