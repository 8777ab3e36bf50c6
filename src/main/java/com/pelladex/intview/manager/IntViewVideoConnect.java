/*
 * Shows a modal login dialog whose fields are filled from the model's project properties and
 * written back to them when the user confirms, after which the model is asked to open the
 * connection. open() first tries autoOpen() when autologin is requested, and only if that fails
 * does it build the shell with loadUI() and run a nested event loop until the shell is disposed.
 * handleEvent() is reached from the OK tool item and from Enter on the password field. It checks
 * the system name, stores the properties and calls openConnection(), then either closes the shell
 * with isConnected set or shows an error or a change-password dialog. loadUI(), handleEvent() and
 * autoOpen() all read the model field, so open() must set it first.
 */
package com.pelladex.intview.manager;

import com.ibm.as400.access.AS400SecurityException;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.dialogs.ChangePasswordDialog;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.ConnectionException;
import com.pelladex.intview.video.IntViewEnvironment;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Implements Listener so that one instance handles both the OK tool item's Selection events and
 * the password field's KeyUp events in handleEvent().
 */
public class IntViewVideoConnect extends Dialog implements Listener {
	/* Dialog shell */
	private Shell shell = null;

	/* Text System */
	private Text tSystemName = null;
	private Text tSystemUser = null;
	private Text tSystemPassword = null;
	private Text tSystemLogonPort = null;

	/* Text Repository */
	private Text tRepositoryName = null;
	private Text tRepositoryPort = null;

	/* Combo-Box */
	private Combo cLocale = null;

	/* Check-Box */
	private Button bSavePassword = null;

	/**
	 * Set to true by loadUI() only after the shell has been sized explicitly, to the logo or to
	 * the parent's bounds. open() then skips pack(), which would otherwise replace that size with
	 * the preferred size.
	 */
	boolean haveBackground = false;

	/* Objects */
	private IntView model = null;

	/* Connection succeed */
	private boolean isConnected = false;

	/**
	 * Locale keys returned by LocaleUtils.loadLocaleCombo() alongside the combo items.
	 * handleEvent() reads the entry at the combo's selection index, so the two must stay aligned.
	 */
	private String[] localeStrings = null;

	/**
	 * Initialize the connection dialog
	 * 
	 * @param shlParent
	 *            shell to be attached
	 */
	public IntViewVideoConnect(Shell shlParent) {
		super(shlParent);
		isConnected = false;
	}

	/**
	 * Open IntView connection window
	 * 
	 * @param model
	 *            model used to open the connection
	 * @param autologin
	 *            try to connect without showing the dialog
	 * @return true if the connection was opened
	 */
	public boolean open(IntView model, boolean autologin) {
		this.model = model;
		// The && short-circuits, so autoOpen() runs only when autologin is requested. On success
		// no shell is created at all.
		if (autologin && autoOpen()) {
			isConnected = true;
			return true;
		}
		setText(Messages.getString("text.manager.connection"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());

		shell.setImage(parent.getImage());

		loadUI();
		// pack() sets the shell to its preferred size. It is needed only when no background branch
		// ran in loadUI(), for example when the logo was not found.
		if (!haveBackground) {
			shell.pack();
		}
		shell.open();

		Display display = parent.getDisplay();
		// Nested event loop that ends only when the shell is disposed: by Cancel, by handleEvent()
		// after a successful connection, or by the window being closed. isConnected then tells the
		// caller which of these happened.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return isConnected;
	}

	private void loadUI() {
		FileSystemFinder fsf = new FileSystemFinder();

		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);

		try {
			/* -------------- Load backgroud image -------------- */
			String imgPath = "resources/logo.jpg";
			URL url = fsf.getURL(imgPath);
			/* Image found */
			if (url != null) {
				// Web clients whose parent is narrower than 600 px get a coloured background with
				// a text banner instead of the logo. The shell is sized to the parent minus 50 px
				// per axis, so an 500x800 parent gives a 450x750 shell.
				if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB && shell.getParent().getBounds().width < 600) {
					Color sfondo = new Color(shell.getDisplay(), 173, 216, 230);
					shell.setBackground(sfondo);
					shell.setSize(shell.getParent().getBounds().width - 50, shell.getParent().getBounds().height - 50);
					shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
					Label label = new Label(shell, SWT.CENTER);
					label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					label.setText("Sample Software");
					label.setBounds(shell.getClientArea());
					Color testoColor = new Color(shell.getDisplay(), 37, 32, 64);
					label.setForeground(testoColor);
					FontData[] fD = label.getFont().getFontData();
					fD[0].setHeight(32);
					Font font = new Font(shell.getDisplay(), new FontData(fD[0].getName(), fD[0].getHeight(), SWT.BOLD));
					label.setFont(font);
					// Colours and fonts hold native resources, so they are released when the shell
					// is disposed.
					shell.addListener(SWT.Dispose, e -> { sfondo.dispose(); testoColor.dispose(); font.dispose(); });
				} else {
					Image i = VideoBuilder.loadImage(shell.getDisplay(), url, imgPath);
					int h = i.getBounds().height;
					int w = i.getBounds().width;
					/* Compute trim's borders */
					h += shell.getBorderWidth() * 2;
					w += shell.getBounds().width - shell.getClientArea().width;
					shell.setBackgroundImage(i);
					shell.addListener(SWT.Dispose, e -> i.dispose());
					shell.setSize(w, h);
					shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
				}
				Monitor primaryMonitor = shell.getDisplay().getPrimaryMonitor();
				Rectangle bounds = primaryMonitor.getBounds();
				Rectangle rect = shell.getBounds();

				// Centres the shell on the primary monitor. With a monitor at x=0 that is 1920
				// wide and a shell 416 wide, x = 0 + (1920 - 416) / 2 = 752.
				int x = bounds.x + (bounds.width - rect.width) / 2;
				int y = bounds.y + (bounds.height - rect.height) / 2;

				shell.setLocation(x, y);

				// Reached only when the logo URL exists and no exception occurred. Otherwise the
				// flag stays false and open() packs the shell.
				haveBackground = true;
			}
		} catch (Exception e1) {

		}

		GridData gd;

		// Right-aligned two-column grid in which each label is followed by its field on one row,
		// with the toolbar spanning both columns.
		Canvas canvas = new Canvas(shell, SWT.NONE);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.RIGHT;
		canvas.setLayoutData(gd);
		canvas.setLayout(new GridLayout(2, false));

		/* ----------------- TopToolBar ----------------- */
		ToolBar toolBar = new ToolBar(canvas, SWT.FLAT);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(gd);

		ToolItem bOk = new ToolItem(toolBar, SWT.PUSH);
		try {
			String imgPath = "resources/ok.png";
			URL url = fsf.getURL(imgPath);
			if (url != null) {
				bOk.setImage(VideoBuilder.loadImage(shell.getDisplay(), url, imgPath));
			}
		} catch (Exception e1) {

		}
		bOk.setToolTipText(Messages.getString("tooltip.manager.connect"));
		// OK is routed to handleEvent() as a Selection event, so the Enter-key filter there does
		// not apply to it.
		bOk.addListener(SWT.Selection, this);

		ToolItem bCancel = new ToolItem(toolBar, SWT.PUSH);
		try {
			String imgPath = "resources/exit.png";
			URL url = fsf.getURL(imgPath);
			if (url != null) {
				bCancel.setImage(VideoBuilder.loadImage(shell.getDisplay(), url, imgPath));
			}
		} catch (Exception e1) {

		}
		bCancel.setToolTipText(Messages.getString("default.cancel"));
		bCancel.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				/* Close dialog */
				shell.close();
			}
		});

		/* ----------------- System Name ----------------- */
		Label l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.sysname"));
		// In non-CLIENT modes the label and field are hidden but still created, and a hidden
		// control keeps its grid cell. handleEvent() still requires the field to be non-empty, so
		// its value then comes from the stored properties.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			l.setVisible(true);
		else
			l.setVisible(false);

		tSystemName = new Text(canvas, SWT.NONE);
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			tSystemName.setVisible(true);
		else
			tSystemName.setVisible(false);
		gd = new GridData();
		gd.widthHint = 100;
		tSystemName.setLayoutData(gd);

		/* ----------------- System User ----------------- */
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.user"));

		tSystemUser = new Text(canvas, SWT.NONE);
		// User name and password are limited to 10 characters.
		tSystemUser.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 75;
		tSystemUser.setLayoutData(gd);

		/* ----------------- System Password ----------------- */
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.password"));

		tSystemPassword = new Text(canvas, SWT.PASSWORD);
		tSystemPassword.setLayoutData(gd);
		tSystemPassword.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 75;
		tSystemPassword.setLayoutData(gd);

		/* Enter key on the password field starts the connection */
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			// Only CLIENT mode wires Enter on the password field; in other modes the connection
			// starts only from the OK tool item.
			tSystemPassword.addListener(SWT.KeyUp, this);
		}

		/* ----------------- Language ----------------- */
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.language"));

		cLocale = new Combo(canvas, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData();
		gd.widthHint = 100;
		cLocale.setLayoutData(gd);

		/* ----------------- System Logon Port ----------------- */
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.connport"));
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			l.setVisible(true);
		else
			l.setVisible(false);

		tSystemLogonPort = new Text(canvas, SWT.NONE);
		// Ports are limited to 5 characters, enough for any value up to 65535.
		tSystemLogonPort.setTextLimit(5);
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			tSystemLogonPort.setVisible(true);
		else
			tSystemLogonPort.setVisible(false);

		/* ----------------- Repository Name ----------------- */
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.reponame"));
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			l.setVisible(true);
		else
			l.setVisible(false);

		tRepositoryName = new Text(canvas, SWT.NONE);
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			tRepositoryName.setVisible(true);
		else
			tRepositoryName.setVisible(false);
		gd = new GridData();
		gd.widthHint = 100;
		tRepositoryName.setLayoutData(gd);

		/* ----------------- Repository Port ----------------- */
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.repoport"));
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			l.setVisible(true);
		else
			l.setVisible(false);

		tRepositoryPort = new Text(canvas, SWT.NONE);
		tRepositoryPort.setTextLimit(5);
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			tRepositoryPort.setVisible(true);
		else
			tRepositoryPort.setVisible(false);

		/* ----------------- Save password Button ----------------- */
		bSavePassword = new Button(canvas, SWT.CHECK);
		bSavePassword.setText(Messages.getString("text.manager.savepass"));
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			bSavePassword.setVisible(true);
		else
			bSavePassword.setVisible(false);

		// Fields are filled only after every widget exists, using the same property keys that
		// handleEvent() writes back.
		tSystemName.setText(model.getProjectProps().getProperty("system.name"));
		tSystemUser.setText(model.getProjectProps().getProperty("system.user"));
		// The password is stored encoded, decoded here for display, and encoded again by
		// handleEvent() before it is saved.
		tSystemPassword.setText(TextEncoder.decode(model.getProjectProps().getProperty("system.password")));
		tSystemLogonPort.setText(model.getProjectProps().getProperty("system.logon.port"));
		tRepositoryName.setText(model.getProjectProps().getProperty("repository.name"));
		tRepositoryPort.setText(model.getProjectProps().getProperty("repository.port"));
		bSavePassword.setSelection(Boolean.parseBoolean(model.getProjectProps().getProperty("system.save.password")));
		localeStrings = LocaleUtils.loadLocaleCombo(model.getProjectProps().getProperty("locale.name"), cLocale);

		/* Positioning cursor */
		if (tSystemUser.getText().isEmpty()) {
			tSystemUser.setFocus();
		} else {
			if (tSystemPassword.getText().isEmpty()) {
				tSystemPassword.setFocus();
			}
		}

	}

	/*****************************************************************
	 * Overrides
	 *****************************************************************
	 */

	/**
	 * Free allocated resources
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	/*****************************************************************
	 * Implementations
	 *****************************************************************
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Show an error message box
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		/* Open error messages */
		ivm.open(exerr);
	}

	/**
	 * Handles widget's events
	 */
	public void handleEvent(Event event) {
		/* Only the Enter key */
		if (event.type == SWT.KeyUp) {
			// Any key release other than Enter (CR) is ignored; Selection events fall through to
			// the connection attempt.
			if (event.keyCode != SWT.CR) {
				return;
			}
		}

		/* Check parameters */
		if (tSystemName.getText() == null || tSystemName.getText().isEmpty()) {
			showErrMsgBox(new ConnectionException(ExceptionType.WARNING, Messages.getString("text.manager.sysrequest"), null));
			tSystemName.setFocus();
			return;
		}

		/* Save properties in file */
		model.getProjectProps().setProperty("system.name", tSystemName.getText());
		model.getProjectProps().setProperty("system.user", tSystemUser.getText());
		model.getProjectProps().setProperty("system.password", TextEncoder.encode(tSystemPassword.getText()));
		model.getProjectProps().setProperty("system.logon.port", tSystemLogonPort.getText());
		model.getProjectProps().setProperty("repository.name", tRepositoryName.getText());
		model.getProjectProps().setProperty("repository.port", tRepositoryPort.getText());
		model.getProjectProps().setProperty("system.save.password", Boolean.toString(bSavePassword.getSelection()));
		// Uses the key aligned with the selected combo item, not the text the combo displays.
		model.getProjectProps().setProperty("locale.name", localeStrings[cLocale.getSelectionIndex()]);

		/* Try to open the connection */
		try {
			if (model.openConnection()) {
				/* Save connection properties */
				model.saveConnectionProperties();
			} else {
				// A false result leaves the dialog open without any message from this method.
				return;
			}
		} catch (Exception ex) {
			/* User must change password? */
			if (ex instanceof AS400SecurityException) {
				AS400SecurityException ase = (AS400SecurityException) ex;
				// For an expired password, the change-password dialog opens, and a non-null result
				// replaces the password field. The dialog then stays open, so the user must press
				// OK again to connect with the new password.
				if (ase.getReturnCode() == AS400SecurityException.PASSWORD_EXPIRED) {
					ChangePasswordDialog gpd = new ChangePasswordDialog(shell);
					/* Set the new password in the password field */
					String npwd = gpd.open(model, tSystemUser.getText(), tSystemPassword.getText());
					if (npwd != null) {
						tSystemPassword.setText(npwd);
					}
					return;
				}
			}
			// Every other failure is shown in an error box and the dialog stays open for another
			// attempt.
			showErrMsgBox(ex);
			return;
		}

		// Reached only after openConnection() returned true and the properties were saved. Closing
		// disposes the shell, which ends the loop in open().
		isConnected = true;

		/* Close dialog */
		shell.close();
	}

	/**
	 * Connects without showing any UI, using the properties already held by the model, and only
	 * when the session number is greater than 1. A false result makes open() fall back to the
	 * dialog.
	 */
	public boolean autoOpen() {
		/* Auto login only for sessions after the first */
		if (model.getSessionNo() <= 1) {
			return false;
		}

		/* Try to open the connection */
		try {
			if (model.openConnection()) {
				/* Save connection properties */
				model.saveConnectionProperties();
			} else {
				return false;
			}
		} catch (Exception ex) {
			showErrMsgBox(ex);
			return false;
		}

		return true;
	}

}
