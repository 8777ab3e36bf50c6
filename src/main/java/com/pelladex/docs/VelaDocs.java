/*
 * Runs the document manager as a desktop SWT application. The constructor builds the main window,
 * then loads connection settings and the document-management extension, and then the toolbar, menu
 * and extension controls. It runs the SWT event loop until the window is disposed, then closes the
 * extension and the database connection and ends the JVM. Connection properties are read from an
 * XML file under the user's home directory and written back to the same file by saveConnectProps.
 * The SqlAgent field is assigned only in openDB, and loadBusiness hands whatever agent is current
 * to the extension. initShell must come before init, and loadBusiness before loadUI, because the
 * UI step uses both the shell and the manager.
 */
package com.pelladex.docs;

import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.docs.login.VelaDocsConnect;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.DocumentsMgrExtension;
import com.pelladex.intview.pccmd.PcCmdExecutor;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;
import com.pelladex.intview.video.IntViewEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Launcher dell'applicazione.<br>
 * Crea un nuovo display grafico e tutto cio'
 * che necessita.<br>
 */
public class VelaDocs {
	public static int WIDTH 	= 700;
	public static int HEIGHT	= 450;
	private static final String version = "1.0.2";
	private ToolBar toolBar 	= null;
	private Shell shell 		= null;
	/**
	 * Created in initShell and disposed by the constructor once the event loop ends.
	 */
	private Display display 	= null;
	/**
	 * Single-column canvas that holds the toolbar and the extension's controls, stacked top to
	 * bottom in the order they are created.
	 */
	private Canvas father 		= null;
	/** sql agent for default database */
	private SqlAgent agent		= null;
	/**
	 * Built in loadBusiness and closed after the event loop; it stays null if loadBusiness failed
	 * before creating it.
	 */
	private DocumentsMgrExtension manager = null;
	/** proprietà di connessione al db estratte dal file di properties */
	private Properties connectProps = null;

	/**
	 * Blocks in the event loop until the shell is disposed and never returns normally, because it
	 * ends with System.exit(0).
	 */
	public VelaDocs() {
		super();
		initShell();
		init();
		// Laid out after init has added every child, so the grid sizes them before the shell is
		// first shown.
		father.layout();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();

		if (manager != null)
			manager.close();

		if (agent != null) {
			try {
				// Failures while closing are ignored, since the process exits right after.
				agent.closeConnection();
			} catch (IntViewException e) { }
		}

		System.exit(0);
	}

	/**
	 * Creazione della shell dell'applicazione.<br>
	 */
	private void initShell() {
		// The application name is set before the Display is created, and the same string is used
		// as the window title.
		Display.setAppName("Vela Documents Manager V." + version);
		display = new Display();
		// These style flags give a resizable window with close, minimize and maximize controls.
		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		shell.setText("Vela Documents Manager V." + version);
		shell.setSize(WIDTH, HEIGHT);
		// Installs ShellHandler, which asks for confirmation when the user closes the window.
		shell.addShellListener(new ShellHandler());
		shell.setImage(new Image(display, getImageData("images/logo.png")));

		// The menu bar starts empty; loadMenu fills it later through shell.getMenuBar().
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		// FillLayout makes the single canvas cover the whole client area of the shell.
		shell.setLayout(new FillLayout());
		father = new Canvas(shell, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		father.setLayout(layout);
	}

	/**
	 * Inizializzazione dell'applicazione.<br>
	 */
	private void init() {
		// An IntViewException shows the application's error dialog, after which the constructor
		// goes on to open a partly built window. Any other exception shows its toString in a
		// message box and ends the process with status 1.
		try	{
			// carica la business logic
			loadBusiness();

			// carica la UI
			loadUI();
		}

		catch (IntViewException e) {
			//errore noto dell'applicazione
			IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
			ivm.open(e);
		}

		catch (Exception e)	{
			MessageBox mb = new MessageBox(father.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(e.toString());
			mb.setText(Messages.getString("default.error"));
			mb.open();
			System.exit(1);
		}
	}

	/**
	 * Caricamento della logica di business dell'applicazione.<br>
	 */
	private void loadBusiness() throws Exception { 
		// The client type is set first, before any connection or extension code runs.
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;

		// determina il percorso del file contenente le impostazioni di default
		// della connessione al DB
		String fProps = System.getProperty("user.home")
				+ File.separator + "intview"
				+ File.separator + "intviewexts.xml";

		// carica le properties di connessione
		connectProps = new Properties();
		// If the file is missing, connectProps stays empty, and the connection dialog still opens.
		File propsFile = new File(fProps);
		if (propsFile.exists())
			connectProps.loadFromXML(new FileInputStream(propsFile));
		VelaDocsConnect vdc = new VelaDocsConnect(shell);
		// The dialog receives this instance. If it returns false, the process exits with status 0
		// before the locale, startup script or manager are set up.
		if (! vdc.open(this))
			System.exit(0);

		// The locale and the startup command are read only after the dialog returns.
		IntViewEnvironment.setClientLocale(LocaleUtils.stringToLocale(
				connectProps.getProperty("env.locale.server")));

		// The startup command runs only when the property exists and is non-empty.
		String cmd = connectProps.getProperty("env.startup.script");
		if (cmd != null && !cmd.isEmpty())
			PcCmdExecutor.runCmd(cmd);

		// costruisce il tool di gestione dei documenti
		manager = new DocumentsMgrExtension();
		// The extension gets the sql.user property and the agent held at this moment, which is the
		// one last set by openDB, or null if openDB was never called.
		manager.extensionInit(null, connectProps.getProperty("sql.user"), agent,
				null, true);
	}

	/**
	 * Apre la connessione a DB con le proprietà specificate, tenendo
	 * conto di eventuali connessioni esistenti.<br>
	 */
	public boolean openDB(Properties props) throws IntViewException {
		// chiude eventuali connessioni esistenti
		if (agent != null) {
			try { agent.closeConnection(); }
			catch (Exception e) {}
		}
		// determina il tipo del DB
		String sqlType = props.getProperty("sql.type");
		// Cleared so that an agent from an earlier connection is never reused.
		agent = null;
		// Compares sql.type with each enum constant's server name. For example, a value equal to
		// the MYSQL constant's server name produces a MySqlAgent. Constants without a case fall to
		// default and create no agent.
		for (SqlServerType st : SqlServerType.values()) {
			if (sqlType.equals(st.getServerName())) {
				switch (st) {
				case MYSQL:
					agent = new MySqlAgent();
					break;
				case POSTGRESQL:
					agent = new PostgreSqlAgent();
					break;
				case DB2400:
					agent = new DB2400SqlAgent();
					break;
				case SQLSERVER:
					agent = new SqlServerAgent();
					break;
				default:
					break;
				}
			}
		}
		// The new agent is configured with the same properties before connecting, and the result
		// of openConnection(true) is returned to the caller unchanged.
		agent.loadProperties(props);
		return agent.openConnection(true);
	}

	/**
	 * The menu and toolbar are created before activateExtension, which receives both of them.
	 */
	private void loadUI() throws Exception {
		loadMenu(father.getShell().getMenuBar());
		loadToolBar();
		manager.getVideoControl(father);
		manager.activateExtension(toolBar, father.getShell().getMenuBar());
	}

	/**
	 * Caricamento della barra dei comandi.<br>
	 */
	private void loadToolBar() {
		// As the first child of the one-column canvas, the toolbar takes the top row.
		toolBar = new ToolBar(father, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(gridData);

	}

	/**
	 * Caricamento del menu dell'applicazione.<br>
	 * @param menu menu a barra dell'applicazione
	 */
	private void loadMenu(Menu menu) {
		// file menu
		MenuItem file = new MenuItem(menu, SWT.CASCADE);
		file.setText(Messages.getString("default.file"));
		Menu fm = new Menu(menu.getShell(), SWT.DROP_DOWN);
		file.setMenu(fm);
		MenuItem mi = new MenuItem(fm, SWT.PUSH);
		// The leading "&" marks the first letter of the label as the keyboard mnemonic.
		mi.setText("&" + Messages.getString("text.manager.license"));
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				LicenseDialog ld = new LicenseDialog(shell,
						LicenseDialog.ProductName.VELADOC);
				ld.open();
			}
		});
		mi = new MenuItem(fm, SWT.PUSH);
		// The tab-separated "Alt+F4" is only display text; setAccelerator on the next line binds
		// the actual key combination.
		mi.setText("&" + Messages.getString("default.exit") + "\tAlt+F4");
		mi.setAccelerator(SWT.ALT | SWT.F4);
		mi.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Disposing the shell directly does not raise the close event, so no confirmation
				// is asked. The constructor's event loop then ends and runs its cleanup.
				if (!shell.isDisposed())
					shell.dispose();
			}
		});
	}

	/**
	 * Chiusura forzosa dell'applicazione.<br>
	 */
	public void finalize() throws Throwable {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	/**
	 * Carica una risorsa immagine dal classpath dell'applicazione.<br>
	 * @param filename nome del file da individuare.
	 * @return ImageData che rappresenta l'immagine
	 */
	private ImageData getImageData(String filename) {
		try {
			// The name is resolved from the classpath root, so "images/logo.png" is looked up as a
			// resource with that exact path.
			ClassLoader loader = VelaDocs.class.getClassLoader();
			URL url = loader.getResource(filename);
			// A missing resource gives a null URL, and the resulting exception is printed and
			// turned into a null return.
			return new ImageData(url.openStream());
		}
		catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
 	}

	/**
	 * Gestore della shell.<br>
	 */
	class ShellHandler implements ShellListener {
		public void shellActivated(ShellEvent event) {}
		/**
		 * OK ends the process at once with status 0. Cancel sets doit to false, which keeps the
		 * shell open.
		 */
		public void shellClosed(ShellEvent event) {
			//conferma dell'uscita
			MessageBox mb = new MessageBox(father.getShell(),
					SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION
					);
			mb.setText(Messages.getString("text.docs.confexit"));
			mb.setMessage(Messages.getString("text.docs.exitmsg"));
			int res = mb.open();
			// Any result other than CANCEL is treated as confirmation.
			if (res == SWT.CANCEL)
				event.doit = false;
			else
				System.exit(0);
		}
		public void shellDeactivated(ShellEvent event) {}
		public void shellDeiconified(ShellEvent event) {}
		public void shellIconified(ShellEvent event) {}
	}

	/**
	 * Avvia l'applicazione.<br>
	 * @param args parametri in entrata (non usati)
	 */
	public static void main(String[] args) {
		// The object is created only for the side effects of its constructor, which does not
		// return.
		@SuppressWarnings("unused")
		VelaDocs vibb = new VelaDocs();
	}

	/**
	 * Returns the same Properties instance loaded in loadBusiness, not a copy; it is null before
	 * loadBusiness runs.
	 */
	public Properties getConnectProps() {
		return connectProps;
	}

	/**
	 * Salva le proprieta' di connessione correnti per ogni successiva
	 * connessione standard.<br>
	 * 
	 * @param newProps nuove proprietà di connessione
	 * @throws IntViewException
	 */
	public void saveConnectProps(Properties newProps) throws IntViewException {
		// The settings directory is created if it is missing. If that path exists as a plain file,
		// a DocumentException reporting the path is thrown.
		try {
			// crea la directory di base delle impostazioni
			// e salva le proprieta' di connessione
			String fProps = System.getProperty("user.home")
					+ File.separator + "intview";
			File f = new File(fProps);
			if (!f.exists())
				f.mkdirs();
			else {
				if (!f.isDirectory())
					throw new DocumentException(ExceptionType.ERROR,
							Messages.getString("text.docs.dirnotfound")
							+ fProps, null);
			}
			// This is the same file loadBusiness reads, so the saved values apply at the next
			// start.
			fProps += File.separator + "intviewexts.xml";
			// Any existing file is overwritten, and try-with-resources closes the stream even if
			// storeToXML fails.
			try (FileOutputStream fos = new FileOutputStream(new File(fProps))) {
				newProps.storeToXML(fos, Messages.getString("text.docs.connprops"));
			}
		}
		catch (IntViewException e) {
			// Application exceptions are passed on unchanged; any other failure is wrapped in a
			// DocumentException with the save-error message.
			throw e;
		}
		catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR,
					Messages.getString("text.docs.saveerr"), e);
		}
	}

}
