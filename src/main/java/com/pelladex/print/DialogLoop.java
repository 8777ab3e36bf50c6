package com.pelladex.print;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Pulsanti OK / Annulla e ciclo modale delle finestre di dialogo della gestione stampe.
 */
public final class DialogLoop {

	private DialogLoop() {
	}

	/**
	 * Aggiunge i pulsanti in fondo alla finestra (GridLayout), la apre e attende la scelta.
	 * La finestra resta aperta: chi chiama legge i valori e poi la chiude.
	 * @param dlg		finestra con GridLayout
	 * @param columns	numero di colonne del GridLayout
	 * @return boolean - true se e' stato premuto OK
	 */
	public static boolean open(Shell dlg, int columns) {
		// res[0] means OK was pressed and res[1] ends the loop; Cancel sets only res[1]. This must
		// run on the display thread, as SWT requires for widgets.
		boolean[] res = new boolean[2];
		Composite c = new Composite(dlg, SWT.NONE);
		// The button row spans all the columns of the dialog's GridLayout.
		c.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, columns, 1));
		c.setLayout(new GridLayout(2, true));
		Button bOk = new Button(c, SWT.PUSH);
		bOk.setText(Messages.getString("default.ok")); //$NON-NLS-1$
		bOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bOk.addListener(SWT.Selection, e -> { res[0] = true; res[1] = true; });
		Button bCancel = new Button(c, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
		bCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bCancel.addListener(SWT.Selection, e -> res[1] = true);
		dlg.setDefaultButton(bOk);
		dlg.pack();
		dlg.open();
		Display display = dlg.getDisplay();
		// Closing from the title bar disposes the shell and ends the loop. The result is then
		// false even if OK was pressed.
		while (!dlg.isDisposed() && !res[1]) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return res[0] && !dlg.isDisposed();
	}
}
