package com.pelladex.common.SWTUI;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemValue;
import com.pelladex.common.business.KManager;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.common.exceptions.KeyException;
import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Finestra dello stato della licenza di un prodotto della suite.<br>
 * Mostra la chiave registrata nelle proprieta' della suite ({@link PropertyManager})
 * e l'esito della sua verifica ({@link KManager#kCheck}) sul numero di serie del
 * sistema; non crea ne' accetta chiavi.
 */
public class LicenseDialog extends Dialog {

	/**
	 * Prodotti della suite con il loro codice di licenza
	 */
	public enum ProductName {
		INTVIEW("IntView", 2), //$NON-NLS-1$
		VELADOC("Vela Documents Manager", 3), //$NON-NLS-1$
		VELAPRINT("Vela Print Manager", 1); //$NON-NLS-1$

		private final String title;
		private final int code;

		private ProductName(String title, int code) {
			this.title = title;
			this.code = code;
		}

		public String getTitle() {
			return title;
		}

		public int getCode() {
			return code;
		}

		/**
		 * @param pm proprieta' della suite
		 * @return chiave registrata per il prodotto (null se le proprieta' non ne hanno)
		 */
		String getKey(PropertyManager pm) {
			// Only VELAPRINT has a key in the properties. The others get null, which kCheck
			// reports as a missing key.
			return this == VELAPRINT ? pm.getKeyPrint() : null;
		}
	}

	private ProductName product = null;

	/**
	 * Costruttore
	 * @param parent shell padre
	 * @param product prodotto di cui mostrare la licenza
	 */
	public LicenseDialog(Shell parent, ProductName product) {
		super(parent);
		this.product = product;
	}

	/**
	 * Apre la finestra e attende la sua chiusura
	 */
	public void open() {
		PropertyManager pm = new PropertyManager(getParent());
		String serial = null;
		String key = null;
		String state;
		try {
			pm.loadProperty(false);
			key = product.getKey(pm);
			// il numero di serie serve solo se c'e' una chiave da verificare
			if (key != null && !key.trim().isEmpty())
				serial = "S" + new SystemValue(new AS400(pm.getSysname(), pm.getUser(), pm.getPassword()), "QSRLNBR").getValue().toString().trim(); //$NON-NLS-1$ //$NON-NLS-2$
			// kCheck also runs without a key, so a missing key shows up as the state message.
			KManager.kCheck(key, serial, product.getCode());
			state = Messages.getString("text.license.valid"); //$NON-NLS-1$
		} catch (KeyException e) {
			// A key error shows its own message as the state. Other failures, such as reading the
			// properties or connecting to the system, also become state text, so the window always
			// opens.
			state = e.getMessage();
		} catch (Exception e) {
			// Some exceptions have no message; toString() at least gives their class.
			state = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(String.format(Messages.getString("text.license.title"), product.getTitle())); //$NON-NLS-1$
		shell.setImage(getParent().getImage());
		shell.setLayout(new GridLayout(2, false));
		row(shell, "text.license.product", product.getTitle()); //$NON-NLS-1$
		// Without a properties file the system name is null and the row stays empty.
		row(shell, "text.license.system", pm.getSysname()); //$NON-NLS-1$
		row(shell, "text.license.serial", serial); //$NON-NLS-1$
		row(shell, "text.license.key", key); //$NON-NLS-1$
		row(shell, "text.license.state", state); //$NON-NLS-1$
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("default.ok")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		ok.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		// Blocks the caller until the window is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private static void row(Shell shell, String label, String value) {
		new Label(shell, SWT.NONE).setText(Messages.getString(label));
		// A null value shows as an empty label.
		new Label(shell, SWT.NONE).setText(value == null ? "" : value); //$NON-NLS-1$
	}
}
