package com.pelladex.intview.extensions;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Finestra di un'estensione scollegata dalla sua linguetta.<br>
 * Il controllo dell'estensione passa nella finestra, che ha barra dei comandi e menu propri;
 * alla chiusura torna nella linguetta e l'estensione risulta di nuovo collegata.
 */
public class GenericExtensionVideo {

	private GenericExtension extension = null;
	private CTabItem item = null;
	private Shell shell = null;
	private ToolBar toolBar = null;
	private Menu menu = null;
	private Control control = null;

	/**
	 * Apre la finestra dell'estensione
	 * @param extension estensione da scollegare
	 * @param item linguetta dell'estensione
	 * @throws IntViewException
	 */
	public GenericExtensionVideo(GenericExtension extension, CTabItem item) throws IntViewException {
		this.extension = extension;
		this.item = item;
		Shell parent = item.getParent().getShell();
		shell = new Shell(parent.getDisplay(), SWT.SHELL_TRIM);
		shell.setText(extension.getDescription());
		shell.setImage(parent.getImage());
		shell.setLayout(new GridLayout(1, false));
		menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		toolBar = new ToolBar(shell, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Il controllo della linguetta passa nella finestra; se non si puo' se ne costruisce uno nuovo
		control = item.getControl();
		// setParent returns false where the platform cannot reparent; the tab then keeps its
		// control and the window gets a new one.
		if (control != null && !control.isDisposed() && control.setParent(shell)) {
			// Clearing the tab's control is what close() checks before giving the control back.
			item.setControl(null);
		} else {
			control = extension.getVideoControl(shell);
		}
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		shell.addListener(SWT.Close, (e) -> close());
		// Marked detached before activation, so the extension already sees itself in its own
		// window.
		extension.setAttached(false);
		// The window is three quarters of the main one, e.g. 1200x800 gives 900x600.
		shell.setSize(parent.getSize().x * 3 / 4, parent.getSize().y * 3 / 4);
		shell.open();
		extension.activateExtension(toolBar, menu);
	}

	/**
	 * Chiusura della finestra: l'estensione torna nella sua linguetta
	 */
	private void close() {
		try {
			if (extension.isActive())
				extension.deactivateExtension(toolBar, menu);
			// The control goes back only if tab and control still exist, the tab has no other
			// control, and reparenting succeeds.
			if (!item.isDisposed() && !control.isDisposed() && item.getControl() == null
					&& control.setParent(item.getParent())) {
				item.setControl(control);
			}
		} catch (Exception e) {
			new IntViewErrorMessage(shell).open(e);
		}
		// Runs even after an error, so the extension always counts as attached again.
		extension.setAttached(true);
	}
}
