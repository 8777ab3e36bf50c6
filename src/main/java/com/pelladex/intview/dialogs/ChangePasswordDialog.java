package com.pelladex.intview.dialogs;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ConnectionException;
import com.pelladex.intview.manager.IntView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Cambio della password scaduta al collegamento: la nuova password, scritta due volte, viene
 * impostata sul sistema.
 */
public class ChangePasswordDialog extends Dialog {

	private Shell shell = null;
	private Text tOld = null, tNew = null, tConfirm = null;
	private String newPassword = null;

	public ChangePasswordDialog(Shell parent) {
		super(parent, SWT.NONE);
	}

	/**
	 * Apre la finestra
	 * 
	 * @param model IntView gestore che cambia la password sul sistema
	 * @param user String utente
	 * @param oldPwd String password scaduta
	 * @return String nuova password, null se annullato
	 */
	public String open(final IntView model, final String user, String oldPwd) {
		// Reset, so a reused dialog returns null when it is closed without a successful change.
		newPassword = null;
		// Application modal: the other windows of the application get no input until this one
		// closes.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("text.dialogs.chgpwd"));
		shell.setLayout(new GridLayout(2, false));
		Label l = new Label(shell, SWT.WRAP);
		l.setText(String.format(Messages.getString("text.dialogs.pwdexpired"), user));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);
		tOld = field("text.dialogs.oldpwd");
		// Prefilled with the expired password, which is why focus goes to the new password.
		tOld.setText(oldPwd == null ? "" : oldPwd);
		tNew = field("text.dialogs.newpwd");
		tConfirm = field("text.dialogs.confpwd");
		tNew.setFocus();
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("default.ok"));
		ok.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		ok.addListener(SWT.Selection, e -> {
			try {
				// An empty or mismatched new password is refused as a warning before the system is
				// contacted, and the dialog stays open.
				if (tNew.getText().isEmpty() || !tNew.getText().equals(tConfirm.getText()))
					throw new ConnectionException(ExceptionType.WARNING, Messages.getString("error.dialogs.pwdnomatch"), null);
				// newPassword is set only if the change succeeds. On any failure the error is
				// shown and the user can try again.
				newPassword = model.changePassword(user, tOld.getText(), tNew.getText());
				shell.close();
			} catch (Exception ex) {
				new IntViewErrorMessage(shell).open(ex);
			}
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(Messages.getString("default.cancel"));
		// Cancel leaves newPassword null.
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display d = shell.getDisplay();
		// Local event loop: open returns only once the shell is disposed, by OK, Cancel or the
		// close button.
		while (!shell.isDisposed())
			if (!d.readAndDispatch())
				d.sleep();
		return newPassword;
	}

	private Text field(String key) {
		new Label(shell, SWT.NONE).setText(Messages.getString(key));
		Text t = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		// Input stops at 10 characters.
		t.setTextLimit(10);
		GridData gd = new GridData();
		gd.widthHint = 100;
		t.setLayoutData(gd);
		return t;
	}
}
