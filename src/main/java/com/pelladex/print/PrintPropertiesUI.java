package com.pelladex.print;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra di modifica delle proprieta' di uno spool. I valori confermati sono
 * scritti nell'oggetto PrintProperties ricevuto.
 */
public class PrintPropertiesUI {

	private final PrintProperties pp;

	private final Shell parent;

	/**
	 * Costruttore
	 * @param pp		proprieta' dello spool (modificate in caso di conferma)
	 * @param parent	shell padre
	 */
	public PrintPropertiesUI(PrintProperties pp, Shell parent) {
		this.pp = pp;
		this.parent = parent;
	}

	/**
	 * Apre la finestra e attende la scelta dell'utente.
	 */
	public void open() {
		Shell dlg = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setText(Messages.getString("text.print.properties")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(2, false));
		// Shared upper bound for the page spinners, so a current start or end above the page count
		// stays in range. With 0 pages, start 1 and end 0, max is 1.
		int max = Math.max(pp.getPages(), Math.max(pp.getStartPage(), pp.getEndPage()));
		Spinner sCopies = spinner(dlg, "text.print.copies", 1, 255, pp.getCopies()); //$NON-NLS-1$
		// Raised to at least 1 so the range stays valid when every page value is 0.
		Spinner sStart = spinner(dlg, "text.print.startpage", 1, Math.max(max, 1), pp.getStartPage()); //$NON-NLS-1$
		Spinner sEnd = spinner(dlg, "text.print.endpage", 0, max, pp.getEndPage()); //$NON-NLS-1$
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.print.pages")); //$NON-NLS-1$
		new Label(dlg, SWT.NONE).setText(Integer.toString(pp.getPages()));
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.print.save")); //$NON-NLS-1$
		Combo cSave = new Combo(dlg, SWT.READ_ONLY);
		cSave.setItems("*YES", "*NO"); //$NON-NLS-1$ //$NON-NLS-2$
		// Exact, case-sensitive match. Anything else, null included, selects *NO.
		cSave.select("*YES".equals(pp.getSave()) ? 0 : 1); //$NON-NLS-1$
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.print.userdata")); //$NON-NLS-1$
		Text tData = new Text(dlg, SWT.BORDER);
		tData.setTextLimit(10);
		// The stored value is trimmed before display, so confirming without edits still drops its
		// padding.
		tData.setText(pp.getUserData() != null ? pp.getUserData().trim() : ""); //$NON-NLS-1$
		tData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Values are written back only on confirmation. On cancel, pp is left unchanged.
		if (DialogLoop.open(dlg, 2)) {
			pp.setCopies(sCopies.getSelection());
			pp.setStartPage(sStart.getSelection());
			pp.setEndPage(sEnd.getSelection());
			// For a read-only combo, getText is the selected item, so *YES or *NO.
			pp.setSave(cSave.getText());
			pp.setUserData(tData.getText());
		}
		// Widgets are read above, before this dispose, because they cannot be queried afterwards.
		if (!dlg.isDisposed())
			dlg.dispose();
	}

	private static Spinner spinner(Shell dlg, String label, int min, int max, int value) {
		new Label(dlg, SWT.NONE).setText(Messages.getString(label));
		Spinner s = new Spinner(dlg, SWT.BORDER);
		// Argument order is selection, min, max, digits, increment, page increment.
		s.setValues(value, min, max, 0, 1, 10);
		return s;
	}
}
