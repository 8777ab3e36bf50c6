package com.pelladex.common.business;

import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.Messages;
import com.pelladex.print.DialogLoop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Gestione delle proprieta' della suite: connessione all'IBM i (sistema, utente,
 * password), chiave di licenza e parametri del server di stampa e della posta.
 * <p>
 * Le proprieta' sono memorizzate nel file {@value #PROPS_FILE} della directory
 * {@value #BASE_DIR} della home dell'utente; la password e' memorizzata codificata
 * con {@link TextEncoder}.
 * </p>
 */
public class PropertyManager {

	/** directory base memorizzazione file **/
	public static final String BASE_DIR = ".vela"; //$NON-NLS-1$

	/** nome del file delle proprieta' **/
	public static final String PROPS_FILE = "vela.properties"; //$NON-NLS-1$

	private final Shell shell;

	private String sysname = null;

	private String user = null;

	private String password = null;

	private String keyPrint = null;

	private int printPort = 5555;

	private int retryNbr = 3;

	private int retryTime = 30;

	private int mailTimeout = 0;

	private String signature = ""; //$NON-NLS-1$

	private boolean honorDsn = false;

	/**
	 * Costruttore
	 * @param shell	shell padre della finestra delle proprieta' (null per i servizi senza interfaccia)
	 */
	public PropertyManager(Shell shell) {
		// With a null shell the properties dialog is opened on the default display.
		this.shell = shell;
	}

	/**
	 * Carica le proprieta' di connessione; con edit true apre la finestra per modificarle.
	 * @param edit	true apre la finestra delle proprieta'
	 * @throws IOException	errore di lettura o scrittura del file
	 */
	public void loadProperty(boolean edit) throws IOException {
		// Same as loadProperty(edit, false, false): a missing file is not an error and only the
		// connection fields are shown.
		loadProperty(edit, false, false);
	}

	/**
	 * Carica le proprieta'.
	 * @param edit		true apre la finestra delle proprieta' e memorizza i valori confermati
	 * @param mustExist	true se il file delle proprieta' deve esistere (servizi senza interfaccia)
	 * @param server	true mostra nella finestra anche i parametri del server di stampa e della posta
	 * @throws IOException	file mancante (con mustExist) o errore di lettura o scrittura
	 */
	public void loadProperty(boolean edit, boolean mustExist, boolean server) throws IOException {
		Path file = getFile();
		// Without a file, and mustExist false, the fields keep their current values (port 5555, 3
		// retries, 30, timeout 0).
		if (Files.exists(file)) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				p.load(in);
			}
			sysname = p.getProperty("system.name"); //$NON-NLS-1$
			user = p.getProperty("system.user"); //$NON-NLS-1$
			password = TextEncoder.decode(p.getProperty("system.password")); //$NON-NLS-1$
			keyPrint = p.getProperty("key.print"); //$NON-NLS-1$
			// A missing or non-numeric value keeps the current one.
			printPort = toInt(p.getProperty("print.port"), printPort); //$NON-NLS-1$
			retryNbr = toInt(p.getProperty("mail.retry.nbr"), retryNbr); //$NON-NLS-1$
			retryTime = toInt(p.getProperty("mail.retry.time"), retryTime); //$NON-NLS-1$
			mailTimeout = toInt(p.getProperty("mail.timeout"), mailTimeout); //$NON-NLS-1$
			// Missing text and boolean keys also keep the current values.
			signature = p.getProperty("mail.signature", signature); //$NON-NLS-1$
			honorDsn = Boolean.parseBoolean(p.getProperty("mail.honor.dsn", Boolean.toString(honorDsn))); //$NON-NLS-1$
		} else if (mustExist) {
			throw new FileNotFoundException(String.format(Messages.getString("default.error.filenotfound"), file)); //$NON-NLS-1$
		}
		// The file is written only when the dialog is confirmed. With edit false it is never
		// written.
		if (edit && openDialog(server))
			store();
	}

	/**
	 * Memorizza le proprieta' nel file.
	 * @throws IOException	errore di scrittura
	 */
	public void store() throws IOException {
		Properties p = new Properties();
		// Null fields are skipped, since Properties rejects null values.
		put(p, "system.name", sysname); //$NON-NLS-1$
		put(p, "system.user", user); //$NON-NLS-1$
		put(p, "system.password", TextEncoder.encode(password)); //$NON-NLS-1$
		put(p, "key.print", keyPrint); //$NON-NLS-1$
		p.setProperty("print.port", Integer.toString(printPort)); //$NON-NLS-1$
		p.setProperty("mail.retry.nbr", Integer.toString(retryNbr)); //$NON-NLS-1$
		p.setProperty("mail.retry.time", Integer.toString(retryTime)); //$NON-NLS-1$
		p.setProperty("mail.timeout", Integer.toString(mailTimeout)); //$NON-NLS-1$
		put(p, "mail.signature", signature); //$NON-NLS-1$
		p.setProperty("mail.honor.dsn", Boolean.toString(honorDsn)); //$NON-NLS-1$
		Path file = getFile();
		// Creates the .vela directory the first time.
		Files.createDirectories(file.getParent());
		// Every store rewrites the whole file from these fields only. Keys this class doesn't know
		// are dropped.
		try (OutputStream out = Files.newOutputStream(file)) {
			p.store(out, "Vela"); //$NON-NLS-1$
		}
	}

	/**
	 * @return Path - file delle proprieta' (home dell'utente/.vela/vela.properties)
	 */
	public static Path getFile() {
		return Paths.get(System.getProperty("user.home"), BASE_DIR, PROPS_FILE); //$NON-NLS-1$
	}

	/**
	 * Finestra di modifica delle proprieta'.
	 * @param server	true mostra i parametri del server di stampa e della posta
	 * @return boolean - true se confermata
	 */
	private boolean openDialog(boolean server) {
		Shell dlg = shell != null ? new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)
				: new Shell(Display.getDefault(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setText(Messages.getString("default.property")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(2, false));
		Text tSys = field(dlg, "text.prop.system", sysname, SWT.NONE); //$NON-NLS-1$
		Text tUser = field(dlg, "text.prop.user", user, SWT.NONE); //$NON-NLS-1$
		Text tPwd = field(dlg, "text.prop.password", password, SWT.PASSWORD); //$NON-NLS-1$
		Text tKey = field(dlg, "text.prop.key", keyPrint, SWT.NONE); //$NON-NLS-1$
		// The server fields exist only with server true, and are read back only under the same
		// flag.
		Text tPort = null, tRetry = null, tRetryTime = null, tTimeout = null, tSign = null;
		Button bDsn = null;
		if (server) {
			tPort = field(dlg, "text.prop.port", Integer.toString(printPort), SWT.NONE); //$NON-NLS-1$
			tRetry = field(dlg, "text.prop.retrynbr", Integer.toString(retryNbr), SWT.NONE); //$NON-NLS-1$
			tRetryTime = field(dlg, "text.prop.retrytime", Integer.toString(retryTime), SWT.NONE); //$NON-NLS-1$
			tTimeout = field(dlg, "text.prop.mailtimeout", Integer.toString(mailTimeout), SWT.NONE); //$NON-NLS-1$
			tSign = field(dlg, "text.prop.signature", signature, SWT.NONE); //$NON-NLS-1$
			new Label(dlg, SWT.NONE);
			bDsn = new Button(dlg, SWT.CHECK);
			bDsn.setText(Messages.getString("text.prop.dsn")); //$NON-NLS-1$
			bDsn.setSelection(honorDsn);
		}
		boolean ok = DialogLoop.open(dlg, 2);
		// Fields are updated only on confirmation. Cancelling keeps the previous values.
		if (ok) {
			sysname = tSys.getText().trim();
			user = tUser.getText().trim();
			// The password is not trimmed, so leading and trailing spaces are kept.
			password = tPwd.getText();
			keyPrint = tKey.getText().trim();
			if (server) {
				// A value that isn't a number keeps the previous one, e.g. "abc" leaves the port
				// as it was.
				printPort = toInt(tPort.getText(), printPort);
				retryNbr = toInt(tRetry.getText(), retryNbr);
				retryTime = toInt(tRetryTime.getText(), retryTime);
				mailTimeout = toInt(tTimeout.getText(), mailTimeout);
				signature = tSign.getText();
				honorDsn = bDsn.getSelection();
			}
		}
		// The dialog may already be disposed when it returns.
		if (!dlg.isDisposed())
			dlg.dispose();
		return ok;
	}

	private static Text field(Shell dlg, String label, String value, int style) {
		new Label(dlg, SWT.NONE).setText(Messages.getString(label));
		Text t = new Text(dlg, SWT.BORDER | style);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Fixed width so the dialog does not shrink to the longest value.
		gd.widthHint = 250;
		t.setLayoutData(gd);
		t.setText(value != null ? value : ""); //$NON-NLS-1$
		return t;
	}

	private static void put(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	private static int toInt(String s, int def) {
		try {
			// Spaces are ignored (" 80 " gives 80). A null or non-numeric string returns def.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String getSysname() {
		return sysname;
	}

	public void setSysname(String sysname) {
		this.sysname = sysname;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getKeyPrint() {
		return keyPrint;
	}

	public void setKeyPrint(String keyPrint) {
		this.keyPrint = keyPrint;
	}

	public int getPrintPort() {
		return printPort;
	}

	public void setPrintPort(int printPort) {
		this.printPort = printPort;
	}

	public int getRetryNbr() {
		return retryNbr;
	}

	public void setRetryNbr(int retryNbr) {
		this.retryNbr = retryNbr;
	}

	public int getRetryTime() {
		return retryTime;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	public int getMailTimeout() {
		return mailTimeout;
	}

	public void setMailTimeout(int mailTimeout) {
		this.mailTimeout = mailTimeout;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isHonorDsn() {
		return honorDsn;
	}

	public void setHonorDsn(boolean honorDsn) {
		this.honorDsn = honorDsn;
	}
}
