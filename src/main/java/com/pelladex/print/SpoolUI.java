/*
 * Shows the spooled files of an IBM i system in an SWT table and acts on the selected rows. The
 * actions are preview, conversion to files, deletion, hold or release, moving to another output
 * queue, replying to messages and editing print properties. The code runs either standalone, with
 * its own shell and event loop, or inside a host through the VelaApps callbacks; the called flag
 * turns off the parts the host provides. Connection settings come from a PropertyManager, getAS400
 * caches one AS400 connection and rebuilds it when needed, and SpoolManager holds the loaded rows.
 * Table rows are built from SpoolManager rows in order, so selection indices are passed straight
 * to it.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.pelladex.common.OLE.OLEViewer;
import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.common.business.KManager;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.common.container.interfaces.VelaApps;
import com.pelladex.common.exceptions.KeyException;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * La classe rappresenta la gestione dei spool presenti all'interno dell'IBM i.
 */
public class SpoolUI implements VelaApps {

	/**
	 * Initial shell width in pixels, read only by initShell. Because it is a non-final static, a
	 * change affects every instance created afterwards.
	 */
	public static int WIDTH = 700;

	/**
	 * Initial shell height in pixels, read only by initShell, with the same static behaviour as
	 * WIDTH.
	 */
	public static int HEIGHT = 450;

	/**
	 * Created by loadTable on the first load and then kept; later reloads only clear and refill
	 * its rows.
	 */
	private Table table1 = null;

	/**
	 * Holds the spool rows that the table shows. It is built in loadUI, so every method that uses
	 * it needs loadUI to have run first.
	 */
	private SpoolManager sm = null;

	/**
	 * System name read from propMgr by loadProperty or propertyChanger; getAS400 builds the
	 * connection with it.
	 */
	private String asProp = null;

	/**
	 * User profile used for sign-on, and also used as the spool filter while the user selector
	 * shows *CURRENT.
	 */
	private String userProp = null;

	private String pwdProp = null;

	/**
	 * Cached connection. getAS400 reuses it while it answers and is connected, and replaces it
	 * otherwise; setting it to null forces a new sign-on on the next call.
	 */
	private AS400 as400 = null;

	/**
	 * Appears in the shell title and inside the name returned by getAppName.
	 */
	public static final String VERSION = "4.0.3";

	private ToolBar toolBar = null;

	/**
	 * Drop-down tool item for choosing whose spools are listed. Its tooltip text is the current
	 * filter, either *CURRENT or a user profile name, and reloadPrint reads it back from there.
	 */
	private ToolItem cbUtenti = null;

	/**
	 * Stays null until ComboHandler has loaded the user profiles into menuUtenti, which keeps the
	 * same users from being added twice.
	 */
	private UserList asUsers = null;

	/**
	 * Preferences button. It is only created when running standalone, so it is null when the code
	 * is embedded.
	 */
	private ToolItem bPref = null;

	private ToolItem bShow = null;

	private ToolItem bDel = null;

	private ToolItem bHold = null;

	private ToolItem bQueue = null;

	private ToolItem bReload = null;

	private ToolItem bReply = null;

	private ToolItem bProp = null;

	private ToolItem bPDF = null;

	private ToolItem bXLS = null;

	private ToolItem bXLSant = null;

	private ToolItem bDOC = null;

	private ToolItem bDOCant = null;

	private ToolItem bTif = null;

	private ToolItem bTifant = null;

	/**
	 * Pop-up menu listing *CURRENT followed by the user profiles read from the system;
	 * popupHandler handles every item.
	 */
	private Menu menuUtenti = null;

	/**
	 * Output queue manager built on first use by chgQueue and kept for later queue changes.
	 */
	private QueueManager qmgr = null;

	private Shell shell = null;

	private Display display = null;

	/**
	 * Shared listener for every user item in menuUtenti. It is created in loadUI before
	 * loadToolBar adds the first item.
	 */
	private PopupHandler popupHandler = null;

	/**
	 * Background of even-indexed rows (white); colorDispari gives odd-indexed rows a pale yellow.
	 * So rows 0, 2 and 4 are white, and rows 1, 3 and 5 are yellow.
	 */
	private Color colorPari = null;

	private Color colorDispari = null;

	/**
	 * Arrow and busy cursors, each created once and reused. The shell swaps between them around
	 * slow remote calls.
	 */
	private Cursor cNormal = null;

	private Cursor cWait = null;

	/**
	 * Source of the connection settings and the licence key. initShell creates it when standalone;
	 * appLoad or appRestart hand it in when embedded.
	 */
	private PropertyManager propMgr = null;

	/**
	 * Viewer created on first use and reused for later previews.
	 */
	private OLEViewer oleView = null;

	// Menu
	private MenuItem file1 = null;

	/**
	 * Cascade entries of the menu bar and their drop-downs, built by loadMenu. The File entry and
	 * its drop-down are only built when running standalone.
	 */
	private MenuItem file2 = null;

	private MenuItem file3 = null;

	private MenuItem file4 = null;

	private MenuItem file5 = null;

	private MenuItem file6 = null;

	private Menu filemenu1 = null;

	private Menu filemenu2 = null;

	private Menu filemenu3 = null;

	private Menu filemenu4 = null;

	private Menu filemenu5 = null;

	private Menu filemenu6 = null;

	/**
	 * Menu commands. ActionMenuHandler compares the clicked widget with each of these fields to
	 * pick the action, so a new item needs both a field here and a branch there.
	 */
	private MenuItem actionItem0 = null;

	private MenuItem actionItem1 = null;

	private MenuItem actionItem2 = null;

	private MenuItem actionItem3 = null;

	private MenuItem actionItem4 = null;

	private MenuItem actionItem5 = null;

	private MenuItem actionItem6 = null;

	private MenuItem actionItem7 = null;

	private MenuItem actionItem8 = null;

	private MenuItem actionItem9 = null;

	private MenuItem actionItem10 = null;

	private MenuItem actionItem11 = null;

	private MenuItem actionItem12 = null;

	private MenuItem actionItem13 = null;

	private MenuItem actionItem14 = null;

	private MenuItem actionItem15 = null;

	private MenuItem actionItem16 = null;

	private MenuItem actionItem17 = null;

	private MenuItem actionItem18 = null;

	private MenuItem actionItem19 = null;

	private MenuItem actionItem20 = null;

	private MenuItem actionItem21 = null;

	private MenuItem actionItem22 = null;

	private MenuItem actionItem23 = null;

	private MenuItem actionItem24 = null;

	private MenuItem actionItem25 = null;

	private MenuItem actionItem26 = null;

	private MenuItem actionItem27 = null;

	/**
	 * Root canvas of all widgets. Its shell is the parent of every dialog and the target of cursor
	 * changes.
	 */
	private Canvas father = null;

	/**
	 * True when a host loaded the code through appLoad. In that case the File menu, the
	 * preferences button and the first reading of the properties are left to the host.
	 */
	private boolean called = false;

	/**
	 * Il lancio del componente dalla linea di comando, passa per il
	 * costruttore SpoolUI(boolean).
	 */
	public static void main(String[] args) {
		// Runs standalone: the constructor creates its own display and blocks in the event loop
		// until the window is closed, then ends the process.
		new SpoolUI(true);
	}

	/**
	 * Il costruttore chiama il costruttore SpoolUI(boolean, Display) con
	 * parametri SpoolUI(boolean, null).
	 *
	 * @param directCall
	 *            - Se il sistema viene lanciato da chiamata esterna, attore
	 *            principale della nuova finestra dell'applicazione, in caso
	 *            contrario si puo' passare false
	 */
	public SpoolUI(boolean directCall) {
		this(directCall, null);
	}

	/**
	 * Con tale costruttore e' possibile indicare se il framework ha come
	 * parente un'istanza di Display o meno.
	 * <p>
	 * Se il valore di <b>display</b> e' <b>null</b> viene istanziato il nuovo
	 * <b>display</b> dell'applicazione. In questo caso se la finestra
	 * dell'applicazione viene chiusa, il programma termina.
	 * </p>
	 * @param directCall
	 *            - Se il sistema viene lanciato da chiamata esterna, attore
	 *            principale della nuova finestra dell'applicazione, in caso
	 *            contrario si puo' passare false
	 * @param display
	 *            - Indica se il framework ha come parente un'istanza di Display
	 *            o meno
	 */
	public SpoolUI(boolean directCall, Display display) {
		super();
		this.display = display;
		// When no display is passed in, initShell creates one, and this instance then owns the
		// event loop and the process exit.
		boolean closeAll = (display == null);
		if (directCall) {
			// Standalone mode, so the full UI is built, including the File menu and the
			// preferences button.
			this.called = false;
			// initShell must run before init, because init puts every widget inside the canvas
			// that initShell creates.
			initShell();
			init();
			// Lays out the toolbar and table added by init before the shell becomes visible.
			this.father.layout();
			this.shell.open();
			// When the display came from the caller, the shell is only opened here and the
			// caller's own event loop drives it.
			if (closeAll) {
				// Dispatches events until ShellHandler disposes the shell after the user confirms
				// closing.
				while (!shell.isDisposed()) {
					if (!this.display.readAndDispatch()) {
						this.display.sleep();
					}
				}
				// Releases the display created in initShell and then ends the process.
				this.display.dispose();
				System.exit(0);
			}
		}
	}

	/**
	 * Crea la shell principale dell'applicazione e il Canvas padre dei
	 * componenti.
	 */
	private void initShell() {
		// create a new Shell as my father
		if (display == null) {
			// The application name is set before the display is created.
			Display.setAppName("Vela Print Manager V." + VERSION);
			display = new Display();
		}
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setText("Vela Print Manager V." + VERSION);
		shell.setSize(WIDTH, HEIGHT);
		// ShellHandler asks for confirmation before the window closes.
		shell.addShellListener(new ShellHandler());
		shell.setImage(new Image(display, getImageData("images/pdf.gif")));
		// Empty menu bar; init fills it through loadMenu because called is false here.
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		// Inserisco i vari settaggi dell'applicazione all'interno
		// dell'applicazione
		this.propMgr = new PropertyManager(shell);
		// Inserisco il layout
		shell.setLayout(new FillLayout());
		// Inserisco il grid layout
		father = new Canvas(shell, SWT.NONE);
		// A single column: the toolbar takes the first row and the table, created later, fills the
		// rest.
		GridLayout layout = new GridLayout(1, false);
		father.setLayout(layout);
	}

	/**
	 * Inizializzo i dati all'interno dell'applicazione. Per prima viene
	 * caricata la parte grafica e di seguito vengono recuperate le stampe
	 * all'interno dell'IBM i.
	 */
	private void init() {
		// The order matters. loadUI creates sm and bPDF, which the next steps use; loadProperty
		// fills the fields that loadAS checks; reloadPrint then builds the table from the loaded
		// spools.
		this.loadUI();
		this.loadProperty();
		this.loadAS();
		this.reloadPrint();
	}

	/**
	 * Carica le proprieta' di connessione (sistema, utente e password)
	 */
	private void loadProperty() {
		try {
			this.bPDF.setEnabled(true);
			// When embedded, the host has already loaded the properties into propMgr, so only the
			// getters below are read.
			if (!this.called)
				this.propMgr.loadProperty(false);
			this.asProp = this.propMgr.getSysname();
			this.userProp = this.propMgr.getUser();
			this.pwdProp = this.propMgr.getPassword();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				mb.setMessage(e.getMessage());
			} else {
				mb.setMessage(e.toString());
			}
			mb.open();
			e.printStackTrace();
		}
	}

	/**
	 * Collegamento al sistema IBM i, caricamento delle stampe e verifica della
	 * chiave di licenza.
	 */
	private void loadAS() {
		String serial = null;
		try {
			// Missing settings open the properties dialog through propertyChanger before going on.
			// Only the system name is also checked for the empty string; user and password are
			// checked only for null.
			if (this.asProp == null || this.userProp == null
					|| this.pwdProp == null || this.asProp.equals("")) {
				MessageBox mb = new MessageBox(this.father.getShell(),
						SWT.ICON_INFORMATION | SWT.OK);
				mb
						.setMessage("Non sono state settate in modo corretto le propriet\u00e0\n cliccare su Ok per impostarle");
				mb.open();
				this.propertyChanger();
			}
			// Lists the configured user's spools here; reloadPrint later applies the filter chosen
			// in the selector.
			this.sm.setUser(this.userProp);
			// Drops the old connection so that the next getAS400 signs on with the settings just
			// read, for example after appRestart.
			if (this.as400 != null) {
				this.as400.disconnectAllServices();
				this.as400 = null;
			}
			this.sm.loadSpools(getAS400());
			// Reads the QSRLNBR system value, which is the system serial number, trims its padding
			// and prefixes it with S. The licence key is then checked against that string.
			SystemValue sv = new SystemValue(getAS400(), "QSRLNBR");
			serial = "S" + sv.getValue().toString().trim();
			KManager.kCheck(propMgr.getKeyPrint(), serial, 1);
		} catch (KeyException ke) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			mb
					.setMessage("Chiave scaduta o non valida! cliccare su Ok pdr reimpostarla");
			mb.open();
			this.propertyChanger();
			try {
				KManager.kCheck(propMgr.getKeyPrint(), serial, 1);
			} catch (Exception e) {
				mb
						.setMessage("Chiave scaduta o non valida! Impossibile continuare");
				mb.open();
				System.exit(0);
			}
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				mb.setMessage(e.getMessage());
			} else {
				mb.setMessage(e.toString());
			}
			mb.open();
			e.printStackTrace();
		}
	}

	/**
	 * Crea menu, toolbar, cursori e colori dell'interfaccia SWT
	 */
	private void loadUI() {
		// Created before loadToolBar, which registers it on the *CURRENT item.
		this.popupHandler = new PopupHandler();
		// When embedded, the host supplies its own menu bar through setMenu instead.
		if (!this.called)
			this.loadMenu(this.father.getShell().getMenuBar());
		this.loadToolBar();
		// The cursors are built only once, so a repeated call keeps the existing ones.
		if (this.cNormal == null)
			this.cNormal = new Cursor(this.father.getShell().getDisplay(),
					SWT.CURSOR_ARROW);
		if (this.cWait == null)
			this.cWait = new Cursor(this.father.getShell()
					.getDisplay(), SWT.CURSOR_WAIT);
		this.colorPari = new Color(this.father.getShell().getDisplay(), 255,
				255, 255);
		this.colorDispari = new Color(this.father.getShell().getDisplay(), 244,
				243, 171);
		// sm starts empty; loadAS and reloadPrint fill it.
		this.sm = new SpoolManager();
		// Runs last because it attaches listeners to the tool items created above.
		this.loadEvents();
	}

	/**
	 * Componente che contiene i pulsanti di azione sulle tabella
	 */
	private void loadToolBar() {
		this.toolBar = new ToolBar(this.father, SWT.FLAT);
		this.toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// utenti
		this.cbUtenti = new ToolItem(this.toolBar, SWT.DROP_DOWN);
		this.cbUtenti.setImage(new Image(this.father.getDisplay(),
				getImageData("images/access.gif")));
		// The tooltip starts as *CURRENT, the filter that reloadPrint maps to the configured user.
		this.cbUtenti.setToolTipText("*CURRENT");
		// preference
		if (!this.called) {
			this.bPref = new ToolItem(this.toolBar, SWT.PUSH);
			this.bPref
					.setImage(new Image(
							this.father.getDisplay(),
							getImageData("toolbarbuttongraphics/general/Preferences24.gif")));
			this.bPref.setToolTipText("Propriet\u00e0");
		}
		this.bShow = new ToolItem(this.toolBar, SWT.PUSH);
		this.bShow.setImage(new Image(this.father.getDisplay(),
				getImageData("images/acrobatant.gif")));
		this.bShow.setToolTipText("Visualizza");
		this.bXLSant = new ToolItem(this.toolBar, SWT.PUSH);
		this.bXLSant.setImage(new Image(this.father.getDisplay(),
				getImageData("images/excelant.gif")));
		this.bXLSant.setToolTipText("Anteprima excel");
		this.bDOCant = new ToolItem(this.toolBar, SWT.PUSH);
		this.bDOCant.setImage(new Image(this.father.getDisplay(),
				getImageData("images/wordant.gif")));
		this.bDOCant.setToolTipText("Anteprima word");
		this.bTifant = new ToolItem(this.toolBar, SWT.PUSH);
		this.bTifant.setImage(new Image(this.father.getDisplay(),
				getImageData("images/tiffant.gif")));
		this.bTifant.setToolTipText("Anteprima immagini Tiff");
		this.bDel = new ToolItem(this.toolBar, SWT.PUSH);
		this.bDel.setImage(new Image(this.father.getDisplay(),
				getImageData("toolbarbuttongraphics/general/Delete24.gif")));
		this.bDel.setToolTipText("Elimina");
		this.bHold = new ToolItem(this.toolBar, SWT.PUSH);
		this.bHold
				.setImage(new Image(
						this.father.getDisplay(),
						getImageData("toolbarbuttongraphics/general/Properties24.gif")));
		this.bHold.setToolTipText("Congela/Rilascia");
		this.bQueue = new ToolItem(this.toolBar, SWT.PUSH);
		this.bQueue.setImage(new Image(this.father.getDisplay(),
				getImageData("toolbarbuttongraphics/general/Print24.gif")));
		this.bQueue.setToolTipText("Cambia coda di stampa");
		this.bReload = new ToolItem(this.toolBar, SWT.PUSH);
		this.bReload
				.setImage(new Image(
						this.father.getDisplay(),
						getImageData("toolbarbuttongraphics/general/Refresh24.gif")));
		this.bReload.setToolTipText("Aggiorna");
		this.bReply = new ToolItem(this.toolBar, SWT.PUSH);
		this.bReply.setImage(new Image(this.father.getDisplay(),
				getImageData("toolbarbuttongraphics/general/Help24.gif")));
		this.bReply.setToolTipText("Rispondi al messaggio");
		this.bPDF = new ToolItem(this.toolBar, SWT.PUSH);
		this.bPDF.setImage(new Image(this.father.getDisplay(),
				getImageData("images/acrobat.gif")));
		this.bPDF.setToolTipText("Conversione in PDF");
		this.bXLS = new ToolItem(this.toolBar, SWT.PUSH);
		this.bXLS.setImage(new Image(this.father.getDisplay(),
				getImageData("images/excel.gif")));
		this.bXLS.setToolTipText("Conversione in formato Excel");
		this.bDOC = new ToolItem(this.toolBar, SWT.PUSH);
		this.bDOC.setImage(new Image(this.father.getDisplay(),
				getImageData("images/word.gif")));
		this.bDOC.setToolTipText("Conversione in formato Word");
		this.bTif = new ToolItem(this.toolBar, SWT.PUSH);
		this.bTif.setImage(new Image(this.father.getDisplay(),
				getImageData("images/tiff.gif")));
		this.bTif.setToolTipText("Conversione in formato Tiff");
		this.bProp = new ToolItem(this.toolBar, SWT.PUSH);
		this.bProp
				.setImage(new Image(
						this.father.getDisplay(),
						getImageData("toolbarbuttongraphics/general/PageSetup24.gif")));
		this.bProp.setToolTipText("Propriet\u00e0 della stampa");
		// menu utenti
		this.menuUtenti = new Menu(this.father.getShell(), SWT.POP_UP);
		MenuItem mnuItem = new MenuItem(this.menuUtenti, SWT.PUSH);
		mnuItem.setText("*CURRENT");
		mnuItem.addSelectionListener(this.popupHandler);
		// Replaces the layout data set at the top with one that also grabs the extra horizontal
		// space.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		this.toolBar.setLayoutData(gridData);
	}

	/**
	 * Carica il menu per visualizzare, modificare, ordinare uno spooled file
	 *
	 * @param menu
	 *            - E' l'oggetto Menu che rappresenta il menu dell'intera
	 *            applicazione
	 */
	private void loadMenu(Menu menu) {
		// One handler serves every item, telling them apart by comparing the event widget with the
		// fields.
		ActionMenuHandler actionMenuHandler = new ActionMenuHandler();
		// The File menu, with Properties and Exit, is added only when running standalone.
		if (!this.called) {
			this.file1 = new MenuItem(menu, SWT.CASCADE);
			this.file1.setText("File");
			this.filemenu1 = new Menu(menu.getShell(), SWT.DROP_DOWN);
			this.file1.setMenu(this.filemenu1);
			this.actionItem0 = new MenuItem(this.filemenu1, SWT.PUSH);
			this.actionItem0.setText("&Proprieta'\tAlt+F1");
			this.actionItem0.setAccelerator(SWT.ALT | SWT.F1);
			this.actionItem0.addSelectionListener(actionMenuHandler);
			this.actionItem15 = new MenuItem(this.filemenu1, SWT.PUSH);
			this.actionItem15.setText("&Esci\tALT+F4");
			this.actionItem15.setAccelerator(SWT.ALT | SWT.F4);
			this.actionItem15.addSelectionListener(actionMenuHandler);
		}
		// Preview menu: opens the selected spools in the viewer, one entry per format.
		this.file2 = new MenuItem(menu, SWT.CASCADE);
		this.file2.setText("Anteprima");
		this.filemenu2 = new Menu(menu.getShell(), SWT.DROP_DOWN);
		this.file2.setMenu(this.filemenu2);
		this.actionItem1 = new MenuItem(this.filemenu2, SWT.PUSH);
		this.actionItem1.setText("&Anteprima PDF\tAlt+p");
		this.actionItem1.setAccelerator(SWT.ALT | 'p');
		this.actionItem1.addSelectionListener(actionMenuHandler);
		this.actionItem2 = new MenuItem(this.filemenu2, SWT.PUSH);
		this.actionItem2.setText("&Anteprima Excel\tAlt+e");
		this.actionItem2.setAccelerator(SWT.ALT | 'e');
		this.actionItem2.addSelectionListener(actionMenuHandler);
		this.actionItem3 = new MenuItem(this.filemenu2, SWT.PUSH);
		this.actionItem3.setText("&Anteprima Word\tAlt+w");
		this.actionItem3.setAccelerator(SWT.ALT | 'w');
		this.actionItem3.addSelectionListener(actionMenuHandler);
		this.actionItem4 = new MenuItem(this.filemenu2, SWT.PUSH);
		this.actionItem4.setText("&Anteprima Tif\tAlt+t");
		this.actionItem4.setAccelerator(SWT.ALT | 't');
		this.actionItem4.addSelectionListener(actionMenuHandler);
		// Conversion menu: saves the selected spools to files picked in a save dialog.
		this.file3 = new MenuItem(menu, SWT.CASCADE);
		this.file3.setText("Conversione");
		this.filemenu3 = new Menu(menu.getShell(), SWT.DROP_DOWN);
		this.file3.setMenu(this.filemenu3);
		this.actionItem10 = new MenuItem(this.filemenu3, SWT.PUSH);
		this.actionItem10.setText("&Conversione in PDF\tCtrl+p");
		this.actionItem10.setAccelerator(SWT.CTRL | 'p');
		this.actionItem10.addSelectionListener(actionMenuHandler);
		this.actionItem11 = new MenuItem(this.filemenu3, SWT.PUSH);
		this.actionItem11.setText("&Conversione in formato Excel\tCtrl+e");
		this.actionItem11.setAccelerator(SWT.CTRL | 'e');
		this.actionItem11.addSelectionListener(actionMenuHandler);
		this.actionItem12 = new MenuItem(this.filemenu3, SWT.PUSH);
		this.actionItem12.setText("&Conversione in formato Word\tCtrl+w");
		this.actionItem12.setAccelerator(SWT.CTRL | 'w');
		this.actionItem12.addSelectionListener(actionMenuHandler);
		this.actionItem13 = new MenuItem(this.filemenu3, SWT.PUSH);
		this.actionItem13.setText("&Conversione in formato Tif\tCtrl+t");
		this.actionItem13.setAccelerator(SWT.CTRL | 't');
		this.actionItem13.addSelectionListener(actionMenuHandler);
		// Edit menu: actions that change spools on the system, plus refresh.
		this.file4 = new MenuItem(menu, SWT.CASCADE);
		this.file4.setText("Modifica");
		this.filemenu4 = new Menu(menu.getShell(), SWT.DROP_DOWN);
		this.file4.setMenu(this.filemenu4);
		this.actionItem5 = new MenuItem(this.filemenu4, SWT.PUSH);
		this.actionItem5.setText("&Elimina\tCanc");
		this.actionItem5.setAccelerator(SWT.DEL);
		this.actionItem5.addSelectionListener(actionMenuHandler);
		this.actionItem8 = new MenuItem(this.filemenu4, SWT.PUSH);
		this.actionItem8.setText("&Aggiorna\tF5");
		this.actionItem8.setAccelerator(SWT.F5);
		this.actionItem8.addSelectionListener(actionMenuHandler);
		this.actionItem6 = new MenuItem(this.filemenu4, SWT.PUSH);
		this.actionItem6.setText("&Congela/Rilascia\tCtrl+h");
		this.actionItem6.setAccelerator(SWT.CTRL | 'h');
		this.actionItem6.addSelectionListener(actionMenuHandler);
		this.actionItem7 = new MenuItem(this.filemenu4, SWT.PUSH);
		this.actionItem7.setText("&Cambia coda di stampa\tCtrl+q");
		this.actionItem7.setAccelerator(SWT.CTRL | 'q');
		this.actionItem7.addSelectionListener(actionMenuHandler);
		this.actionItem9 = new MenuItem(this.filemenu4, SWT.PUSH);
		this.actionItem9.setText("&Rispondi Al messaggio\tCtrl+m");
		this.actionItem9.setAccelerator(SWT.CTRL | 'm');
		this.actionItem9.addSelectionListener(actionMenuHandler);
		this.actionItem14 = new MenuItem(this.filemenu4, SWT.PUSH);
		this.actionItem14.setText("&Proprieta' della stampa\tAlt+r");
		this.actionItem14.setAccelerator(SWT.ALT | 'r');
		this.actionItem14.addSelectionListener(actionMenuHandler);
		// Sort menu. Its entries follow table columns 0 to 10 in order and use the same sort
		// orders as ActionSortHandler uses for header clicks.
		this.file5 = new MenuItem(menu, SWT.CASCADE);
		this.file5.setText("Ordina");
		this.filemenu5 = new Menu(menu.getShell(), SWT.DROP_DOWN);
		this.file5.setMenu(this.filemenu5);
		this.actionItem16 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem16.setText("&Printer file\tCtrl+1");
		this.actionItem16.setAccelerator(SWT.CTRL | '1');
		this.actionItem16.addSelectionListener(actionMenuHandler);
		this.actionItem17 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem17.setText("&Lavoro\tCtrl+2");
		this.actionItem17.setAccelerator(SWT.CTRL | '2');
		this.actionItem17.addSelectionListener(actionMenuHandler);
		this.actionItem18 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem18.setText("&Nr.Lavoro\tCtrl+3");
		this.actionItem18.setAccelerator(SWT.CTRL | '3');
		this.actionItem18.addSelectionListener(actionMenuHandler);
		this.actionItem19 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem19.setText("&Utente\tCtrl+4");
		this.actionItem19.setAccelerator(SWT.CTRL | '4');
		this.actionItem19.addSelectionListener(actionMenuHandler);
		this.actionItem20 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem20.setText("&Data Creaz.\tCtrl+5");
		this.actionItem20.setAccelerator(SWT.CTRL | '5');
		this.actionItem20.addSelectionListener(actionMenuHandler);
		this.actionItem21 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem21.setText("&Cong\tCtrl+6");
		this.actionItem21.setAccelerator(SWT.CTRL | '6');
		this.actionItem21.addSelectionListener(actionMenuHandler);
		this.actionItem22 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem22.setText("&Coda\tCtrl+7");
		this.actionItem22.setAccelerator(SWT.CTRL | '7');
		this.actionItem22.addSelectionListener(actionMenuHandler);
		this.actionItem23 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem23.setText("&Nr.Stampa\tCtrl+8");
		this.actionItem23.setAccelerator(SWT.CTRL | '8');
		this.actionItem23.addSelectionListener(actionMenuHandler);
		this.actionItem24 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem24.setText("&Dati Utente\tCtrl+9");
		this.actionItem24.setAccelerator(SWT.CTRL | '9');
		this.actionItem24.addSelectionListener(actionMenuHandler);
		this.actionItem25 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem25.setText("&Nr Pagina\tCtrl+Alt+1");
		this.actionItem25.setAccelerator(SWT.CTRL | SWT.ALT | '1');
		this.actionItem25.addSelectionListener(actionMenuHandler);
		this.actionItem26 = new MenuItem(this.filemenu5, SWT.PUSH);
		this.actionItem26.setText("&Messaggio\tCtrl+alt+2");
		this.actionItem26.setAccelerator(SWT.CTRL | SWT.ALT | '2');
		this.actionItem26.addSelectionListener(actionMenuHandler);
		// Help menu holding the licence dialog.
		this.file6 = new MenuItem(menu, SWT.CASCADE);
		this.file6.setText("?");
		this.filemenu6 = new Menu(menu.getShell(), SWT.DROP_DOWN);
		this.file6.setMenu(this.filemenu6);
		this.actionItem27 = new MenuItem(this.filemenu6, SWT.PUSH);
		this.actionItem27.setText("&Licenza");
		this.actionItem27.addSelectionListener(actionMenuHandler);
	}

	/**
	 * Carica gli eventi effettivi utlizzati nell'applicazione
	 */
	private void loadEvents() {
		// Listener per tutte le toolbar
		ActionHandler actionHandler = new ActionHandler();
		// Listener per la combobox utenti
		ComboHandler comboHandler = new ComboHandler();
		// Chiamo il listener per la combobox
		this.cbUtenti.addListener(SWT.Selection, comboHandler);
		// Guarded the same way as its creation in loadToolBar, because bPref is null when
		// embedded.
		if (!this.called)
			this.bPref.addListener(SWT.Selection, actionHandler);
		// A single ActionHandler instance serves all buttons and dispatches on the event widget.
		this.bShow.addListener(SWT.Selection, actionHandler);
		this.bXLSant.addListener(SWT.Selection, actionHandler);
		this.bDOCant.addListener(SWT.Selection, actionHandler);
		this.bTifant.addListener(SWT.Selection, actionHandler);
		this.bDel.addListener(SWT.Selection, actionHandler);
		this.bHold.addListener(SWT.Selection, actionHandler);
		this.bQueue.addListener(SWT.Selection, actionHandler);
		this.bReload.addListener(SWT.Selection, actionHandler);
		this.bReply.addListener(SWT.Selection, actionHandler);
		this.bProp.addListener(SWT.Selection, actionHandler);
		this.bPDF.addListener(SWT.Selection, actionHandler);
		this.bXLS.addListener(SWT.Selection, actionHandler);
		this.bDOC.addListener(SWT.Selection, actionHandler);
		this.bTif.addListener(SWT.Selection, actionHandler);
	}

	/**
	 * Inizializzazione dei dati degli spooled file all'interno della tabella.
	 * Creo la tabella se effettivamente e' a null, poi vado ad inserire le
	 * informazioni nelle varie celle all'interno.
	 */
	private void loadTable() {
		// The table is created only once, on the first load, with the columns that sm reports at
		// that time.
		if (this.table1 == null)
			this.createTable();
		// Inserisco una riga per ogni stampa, con colori alternati
		for (int i = 0; i < this.sm.getRowCount(); i++) {
			// Rows are appended in sm order, so table row i shows sm row i. The action methods
			// rely on this when they pass selection indices to sm.
			TableItem item = new TableItem(this.table1, SWT.NONE);
			// Even index white, odd pale yellow: row 0 is white, row 1 yellow, row 2 white.
			if (i % 2 == 0)
				item.setBackground(this.colorPari);
			else
				item.setBackground(this.colorDispari);
			// Trasformo i dati in stringa
			String[] trans = new String[this.sm.getColumnCount()];
			// A cell whose value is null or cannot be read becomes an empty string instead of
			// stopping the row.
			for (int j = 0; j < this.sm.getColumnCount(); j++) {
				try {
					trans[j] = this.sm.getValueAt(i, j).toString();
				} catch (Exception e) {
					trans[j] = "";
				}
			}
			item.setText(trans);
		}
	}

	/**
	 * Creo la tabella all'interno dell'applicazione. Inserisce le varie colonne
	 * che rappresentano le informazioni relative le stampe
	 */
	private void createTable() {
		// MULTI allows several rows to be selected, and every action loops over them;
		// FULL_SELECTION highlights whole rows.
		int style = SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
		this.table1 = new Table(this.father, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		this.table1.setLayoutData(gridData);
		this.table1.setLinesVisible(true);
		this.table1.setHeaderVisible(true);
		for (int i = 0; i < this.sm.getColumnCount(); i++) {
			TableColumn column = new TableColumn(this.table1, SWT.NONE);
			// Column 10 gets 175 pixels, column 5 gets 40 and every other column 75. If sm reports
			// eleven columns, the widths add up to 175 + 40 + 9 × 75 = 890 pixels.
			if (i == 10)
				column.setWidth(175);
			else if (i != 5)
				column.setWidth(75);
			else
				column.setWidth(40);
			column.setText(this.sm.getColumnName(i));
			// Each column gets its own handler, which works out the sort order from the column
			// that was clicked.
			ActionSortHandler actionSortHandler = new ActionSortHandler();
			column.addSelectionListener(actionSortHandler);
		}
	}

	/**
	 * Cambio le proprieta' all'interno dell'applicazione. Utilizza un
	 * PropertyManager per leggere i dati.
	 */
	private void propertyChanger() {
		try {
			this.bPDF.setEnabled(true);
			// Unlike loadProperty at startup, this always passes true and runs in both modes. It
			// is reached after a prompt or from the preferences action.
			this.propMgr.loadProperty(true);
			this.asProp = this.propMgr.getSysname();
			this.userProp = this.propMgr.getUser();
			this.pwdProp = this.propMgr.getPassword();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Errore in fase di gestione propriet\u00e0! Impossibile continuare");
			mb.open();
			e.printStackTrace();
			System.exit(0);
		}
	}

	/*
	 * Chiude le connessioni all'IBM i e, se lanciato direttamente, rilascia la
	 * shell.
	 */
	@Override
	public void finalize() throws Throwable {
		// Disconnect errors are ignored so that the shell can still be released.
		try {
			if (this.as400 != null)
				this.as400.disconnectAllServices();
		} catch (Exception e) {
			;
		}
		// When embedded, the shell is not owned here and is left alone.
		if (!this.called) {
			if (this.shell != null && !this.shell.isDisposed())
				this.shell.dispose();
		}
		super.finalize();
	}

	/**
	 * Ricarica il print manager con il filtro attuale
	 */
	private void reloadPrint() {
		try {
			// The selector's tooltip holds the filter; *CURRENT stands for the user taken from the
			// properties.
			String utente = this.cbUtenti.getToolTipText();
			if (utente.equals("*CURRENT")) {
				this.sm.setUser(this.userProp);
			} else
				this.sm.setUser(utente);
			// Busy cursor during the load; both the normal path and the error path put the arrow
			// back.
			this.father.getShell().setCursor(this.cWait);
			try {
				this.sm.loadSpools(getAS400());
			} catch (SocketTimeoutException timeout) {
				this.as400 = null;
				this.sm.loadSpools(getAS400());
			}
			// Rows are cleared only after a successful load, so on failure the table keeps the
			// previous list.
			if (this.table1 != null)
				this.table1.removeAll();
			this.loadTable();
			this.father.getShell().setCursor(this.cNormal);
		} catch (Exception e) {
			this.father.getShell().setCursor(this.cNormal);
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				mb.setMessage(e.getMessage());
			} else {
				mb.setMessage(e.toString());
			}
			mb.open();
			e.printStackTrace();
		}
	}

	/**
	 * Visualizzo uno spooled file in formato PDF
	 */
	private void showPrint() {
		// Selection indices are sm row indices, as loadTable builds the rows in sm order.
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		File fileTemp = null;
		try {
			// Each preview goes to a temp file whose name starts with the current time in
			// milliseconds. If a file of that name already exists, it is deleted first.
			String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
			for (int element : rowc) {
				fileTemp = new File(tempDir
						+ new Date().getTime()
						+ "velaPDF.pdf");
				if (fileTemp.exists())
					fileTemp.delete();
				this.sm.getPcSpoolFile(element, getAS400(), fileTemp,
						PrintDocType.PDF, null, null, this.propMgr, this.father
								.getShell(), false, null, false);
				// The viewer is created on first use and kept in oleView.
				if (this.oleView == null)
					this.oleView = new OLEViewer(this.father.getShell(), OLEViewer.PROGRAM);
				try {
					this.oleView.open(fileTemp);
				} catch (Exception e) {
					OLEViewer oleVPDF = new OLEViewer(this.father.getShell(), OLEViewer.DESKTOP);
					oleVPDF.open(fileTemp);
				}
				// The temp file is deleted when the JVM exits rather than at once, so the viewer
				// can keep it open.
				if (fileTemp != null && fileTemp.exists())
					fileTemp.deleteOnExit();
			}
		} catch (Exception ex) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (ex.getMessage() != null) {
				mb.setMessage(ex.getMessage());
			} else {
				mb.setMessage(ex.toString());
			}
			mb.open();
			ex.printStackTrace();
		}
		// Runs whether or not an error occurred.
		this.table1.deselectAll();
	}

	/**
	 * Cancella uno spooled file dalla coda di stampa
	 */
	private void delPrint() {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		// Nothing is deleted unless the user presses OK.
		MessageBox mb = new MessageBox(this.father.getShell(), SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL);
		mb.setText("Conferma rimozione stampe");
		mb.setMessage("Si \u00e8 sicuri di voler rimuovere\nle stampe selezionate?");
		int ans = mb.open();
		if (ans != SWT.OK)
			return;
		// Each row is tried on its own: a failure is shown and the loop moves on to the next row.
		for (int element : rowc) {
			try {
				this.sm.delSpoolFile(element);
			} catch (Exception e) {
				mb = new MessageBox(this.father.getShell(),
						SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					mb.setMessage(e.getMessage());
				} else {
					mb.setMessage(e.toString());
				}
				mb.open();
				e.printStackTrace();
			}
		}
		// Reloads so that the table and the sm indices match the system again after the deletions.
		this.reloadPrint();
	}

	/**
	 * Congela o rilascia gli spooled file selezionati
	 */
	private void hldPrint() {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		for (int element : rowc) {
			try {
				// Each selected row goes to sm.hldSpoolFile; errors are shown per row without
				// stopping the others.
				this.sm.hldSpoolFile(element);
			} catch (Exception e) {
				MessageBox mb = new MessageBox(this.father.getShell(),
						SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					mb.setMessage(e.getMessage());
				} else {
					mb.setMessage(e.toString());
				}
				mb.open();
				e.printStackTrace();
			}
		}
		// Reloads so the table shows the new hold status.
		this.reloadPrint();
	}

	/**
	 * Ritorna l'oggetto As400 utilizzato per la connessione al sistema AS400
	 *
	 * @return AS400 - Ritorna l'oggetto AS400 attuale
	 */
	private AS400 getAS400() throws IOException, AS400SecurityException,
			PropertyVetoException {
		// getVersion serves as a probe. Any exception drops the cached object so that a new one is
		// built below.
		try {
			if (this.as400 != null)
				this.as400.getVersion();
		} catch (Exception e) {
			this.as400 = null;
		}
		// A new connection is made when there is none or when isConnected reports false.
		if (this.as400 == null || !this.as400.isConnected()) {
			this.as400 = new AS400(this.asProp);
			try {
				this.as400.authenticate(this.userProp, this.pwdProp);
			} catch (AS400SecurityException se) {
				MessageBox mb = new MessageBox(this.father.getShell(),
						SWT.ICON_WARNING | SWT.OK);
				mb
						.setMessage("L'utente o la password non sono corretti!\n cliccare su Ok per reimpostarli");
				mb.open();
				this.propertyChanger();
				this.as400.authenticate(this.userProp, this.pwdProp);
			}
			// Stores the credentials on the object after a successful sign-on.
			this.as400.setUserId(this.userProp);
			this.as400.setPassword(this.pwdProp);
		}
		return this.as400;
	}

	/**
	 * Metodo che cambia la coda di stampa degli spooled file selezionati in
	 * tabella
	 */
	private void chgQueue() {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		try {
			// The queue manager keeps the connection it was built with, and later calls reuse it.
			if (this.qmgr == null)
				this.qmgr = new QueueManager(getAS400());
			QueueManagerUI qmgui = new QueueManagerUI(this.qmgr, this.father
					.getShell());
			// A null result means no queue was chosen, so the method returns without moving
			// anything or reloading.
			OutputQueue outq = qmgui.open();
			if (outq == null)
				return;
			// The loop sits inside the single try, so the first failing move stops the remaining
			// rows, while rows already moved stay moved.
			for (int element : rowc) {
				this.sm.getSpoolFile(element).move(outq);
			}
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				mb.setMessage(e.getMessage());
			} else {
				mb.setMessage(e.toString());
			}
			mb.open();
			e.printStackTrace();
		}
		// Reloads so the table shows the new queues.
		this.reloadPrint();
	}

	/**
	 * Visualizzo uno spooled file in formato OLE
	 *
	 * @param tipo:
	 *            XLS = excel, DOC = Word, TIF = immagine Tiff
	 */
	private void showMicrosoft(PrintDocType tipo) {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		File fileTemp = null;
		try {
			String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
			for (int element : rowc) {
				// The temp file name starts with the current time in milliseconds and its
				// extension follows the type: xlsx, docx or tif.
				String curtime = Long.toString(new Date().getTime());
				if (tipo == PrintDocType.XLS)
					fileTemp = new File(tempDir + curtime + "velaPDF.xlsx");
				else if (tipo == PrintDocType.DOC)
					fileTemp = new File(tempDir + curtime + "velaPDF.docx");
				else if (tipo == PrintDocType.TIF)
					fileTemp = new File(tempDir + curtime + "velaPDF.tif");
				if (fileTemp.exists())
					fileTemp.delete();
				// La conversione puo' generare piu' file: si apre il primo
				File[] outFiles = this.sm.getPcSpoolFile(element,
						getAS400(), fileTemp, tipo, null, null, this.propMgr,
						this.father.getShell(), false, null, false);
				// Unlike showPrint there is no fallback viewer: a failure to open goes to the
				// catch and stops the remaining rows.
				if (this.oleView == null)
					this.oleView = new OLEViewer(this.father.getShell(), OLEViewer.PROGRAM);
				this.oleView.open(outFiles[0]);
				// Every produced file, not only the opened one, is marked for deletion when the
				// JVM exits.
				for (File outFile : outFiles) {
					if (outFile != null && outFile.exists())
						outFile.deleteOnExit();
				}
			}
		} catch (Exception ex) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (ex.getMessage() != null) {
				mb.setMessage(ex.getMessage());
			} else {
				mb.setMessage(ex.toString());
			}
			mb.open();
			ex.printStackTrace();
		}
		this.table1.deselectAll();
	}

	/**
	 * Rispondo ad un messaggio del sistema IBM i
	 */
	private void replyMsg() {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		for (int element : rowc) {
			try {
				// Each row gets its own reply dialog, which shows the text of the spool's message.
				AS400Message msg = this.sm.getSpoolFile(element).getMessage();
				PrintMessaggeUI pmui = new PrintMessaggeUI(this.father
						.getShell());
				String ans = pmui.open(msg.getText());
				// A null answer sends nothing for this row.
				if (ans != null)
					this.sm.rplySpoolFileMsg(element, ans);
			} catch (Exception e) {
				MessageBox mb = new MessageBox(this.father.getShell(),
						SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					mb.setMessage(e.getMessage());
				} else {
					mb.setMessage(e.toString());
				}
				mb.open();
				e.printStackTrace();
			}
		}
		// Reloads so the table shows the updated status.
		this.reloadPrint();
	}

	/**
	 * Metodo che permette di cambiare le proprieta' degli spooled file
	 */
	private void chgProp() {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		for (int element : rowc) {
			try {
				// The return value of open is not used; whatever ppr holds afterwards is written
				// back through setPrintProperties.
				PrintProperties ppr = this.sm.getPrintProperties(element);
				PrintPropertiesUI ppUI = new PrintPropertiesUI(ppr, this.father
						.getShell());
				ppUI.open();
				if (ppr != null)
					this.sm.setPrintProperties(element, ppr);
			} catch (Exception e) {
				MessageBox mb = new MessageBox(this.father.getShell(),
						SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					mb.setMessage(e.getMessage());
				} else {
					mb.setMessage(e.toString());
				}
				mb.open();
				e.printStackTrace();
			}
		}
		// No reload follows, so the table keeps the old values until the next refresh.
		this.table1.deselectAll();
	}

	/**
	 * Conversione del file
	 */
	private void cvtFile(PrintDocType type) {
		int[] rowc = this.table1.getSelectionIndices();
		if (rowc.length == 0) {
			MessageBox mb = new MessageBox(this.father.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare almeno una stampa");
			mb.open();
			return;
		}
		for (int element : rowc) {
			try {
				FileDialog fd = new FileDialog(this.father.getShell(), SWT.SAVE);
				fd.setText("File da generare");
				String[] extension = null;
				// Maps the type to the save dialog's filter. XLS offers both xlsx and xls, and any
				// other type leaves the filter null.
				switch (type) {
				case PDF:
					extension = new String[] { "*.pdf" };
					break;
				case TIF:
					extension = new String[] { "*.tif" };
					break;
				case XLS:
					extension = new String[] { "*.xlsx", "*.xls" };
					break;
				case DOC:
					extension = new String[] { "*.docx" };
					break;
				default:
					break;
				}
				fd.setFilterExtensions(extension);
				String fileSelect = fd.open();
				// Cancelling the dialog stops the whole loop, so the rows after it are not
				// converted.
				if (fileSelect == null)
					break;
				File file = new File(fileSelect);
				// An existing file is overwritten only on Yes; No skips just this row and moves on
				// to ask about the next one.
				if (file.exists()) {
					MessageBox mb = new MessageBox(this.father.getShell(),
							SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					mb.setMessage("Il file esiste gi\u00e0, sovrascriverlo?");
					if (mb.open() != SWT.YES)
						continue;
				}
				// Busy cursor while the spool is read and converted; the catch also restores the
				// arrow.
				this.father.getShell().setCursor(this.cWait);
				this.sm.getPcSpoolFile(element, getAS400(), file, type,
						null, null, this.propMgr, this.father.getShell(),
						false, null, false);
				this.father.getShell().setCursor(this.cNormal);
			} catch (Exception e) {
				this.father.getShell().setCursor(this.cNormal);
				MessageBox mb = new MessageBox(this.father.getShell(),
						SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					mb.setMessage(e.getMessage());
				} else {
					mb.setMessage(e.toString());
				}
				mb.open();
				e.printStackTrace();
			}
		}
		this.table1.deselectAll();
	}

	/**
	 * Carica un'immagine dalle risorse del classpath
	 *
	 * @param filename:
	 *            il nome della risorsa da caricare
	 * @return ImageData dell'immagine, oppure null se non e' possibile
	 *         caricarla.
	 */
	private ImageData getImageData(String filename) {
		try {
			// Resources are looked up on the class path through this class's loader.
			ClassLoader loader = SpoolUI.class.getClassLoader();
			URL url = loader.getResource(filename);
			// try-with-resources closes the stream once the image has been decoded.
			try (InputStream in = url.openStream()) {
				return new ImageData(in);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	/**
	 * Sorts the rows inside sm by pos and rebuilds the table from them, keeping table row i equal
	 * to sm row i; no new data is read from the system.
	 */
	private void sortTable(PrintSortOrder pos) {
		this.sm.sort(pos);
		this.table1.removeAll();
		this.loadTable();
	}

	/**
	 * Invocato quando si puo' procedere con la chiusura del sottosistema.
	 * 
	 * @return boolean. Sempre TRUE: il sottosistema puo' essere chiuso
	 */
	@Override
	public boolean appClose() {
		// Never blocks the host from closing; nothing is released here.
		return true;
	}

	/**
	 * Invocato la prima volta che viene caricato il sottosistema. Crea il
	 * Canvas padre all'interno della composite ricevuta e inizializza
	 * l'applicazione.
	 * 
	 * @param composite
	 *            - E' la struttura padre cui appartiene il sistema
	 * @param props
	 *            - E' la classe contenitore delle informazioni della gestione
	 *            properties
	 * @return Composite - Il Canvas padre creato per il sottosistema
	 */
	@Override
	public Composite appLoad(Composite composite, PropertyManager props) {
		// Inserisco il grid layout
		this.father = new Canvas(composite, SWT.NONE);
		// GridData only applies when the host's composite uses a GridLayout; father then fills the
		// space it gets.
		GridData gd = new GridData(GridData.FILL_BOTH);
		this.father.setLayoutData(gd);
		GridLayout layout = new GridLayout(1, false);
		this.father.setLayout(layout);
		this.propMgr = props;
		// Must be set before init so that the File menu, the preferences button and the first
		// properties reading are skipped.
		this.called = true;
		// No shell or event loop is created on this path; the host's display drives the events.
		this.init();
		return this.father;
	}

	/**
	 * Invocato quando viene cambiata la struttura delle property: ricarica le
	 * proprieta', la connessione e le stampe.
	 * 
	 * @param props
	 *            - E' la classe contenitore delle informazioni della gestione
	 *            properties
	 * @return boolean - E' il risultato dell'operazione di aggiornamento
	 */
	@Override
	public boolean appRestart(PropertyManager props) {
		// Takes the new settings, then rereads them, reconnects and reloads. loadAS drops the old
		// connection first.
		this.propMgr = props;
		this.loadProperty();
		this.loadAS();
		this.reloadPrint();
		// Returns true even when a step failed, because each step reports its own errors.
		return true;
	}

	/**
	 * Restituisce il nome del sotto sistema.
	 * 
	 * @return String - E' il nome del sottosistema
	 */
	@Override
	public String getAppName() {
		return "V.P.M. " + VERSION;
	}

	/**
	 * Permette di inserire i menu del sottosistema all'interno del menu
	 * dell'applicativo padre.
	 * 
	 * @param menu
	 *            - Rappresenta la struttura menu dell'intero applicativo padre
	 *            principale
	 * @return boolean - esito dell'operazione
	 */
	@Override
	public boolean setMenu(Menu menu) {
		// Builds the menus into the host's menu bar; with called true the File menu is left out.
		this.loadMenu(menu);
		return true;
	}

	/**
	 * Classe per le azioni principali
	 */
	class ActionHandler implements org.eclipse.swt.widgets.Listener {

		/**
		 * Each button maps to one action, and the returns end the chain after a match. bPref is
		 * null when embedded, so no event can match it then.
		 */
		public void handleEvent(Event event) {
			if (event.widget == SpoolUI.this.bPref) {
				SpoolUI.this.propertyChanger();
				return;
			} else if (event.widget == SpoolUI.this.bShow) {
				SpoolUI.this.showPrint();
				return;
			} else if (event.widget == SpoolUI.this.bXLSant) {
				SpoolUI.this.showMicrosoft(PrintDocType.XLS);
				return;
			} else if (event.widget == SpoolUI.this.bDOCant) {
				SpoolUI.this.showMicrosoft(PrintDocType.DOC);
				return;
			} else if (event.widget == SpoolUI.this.bTifant) {
				SpoolUI.this.showMicrosoft(PrintDocType.TIF);
				return;
			} else if (event.widget == SpoolUI.this.bDel) {
				SpoolUI.this.delPrint();
				return;
			} else if (event.widget == SpoolUI.this.bHold) {
				SpoolUI.this.hldPrint();
				return;
			} else if (event.widget == SpoolUI.this.bQueue) {
				SpoolUI.this.chgQueue();
				return;
			} else if (event.widget == SpoolUI.this.bReload) {
				SpoolUI.this.reloadPrint();
				return;
			} else if (event.widget == SpoolUI.this.bReply) {
				SpoolUI.this.replyMsg();
				return;
			} else if (event.widget == SpoolUI.this.bProp) {
				SpoolUI.this.chgProp();
				return;
			} else if (event.widget == SpoolUI.this.bPDF) {
				SpoolUI.this.cvtFile(PrintDocType.PDF);
				return;
			} else if (event.widget == SpoolUI.this.bXLS) {
				SpoolUI.this.cvtFile(PrintDocType.XLS);
				return;
			} else if (event.widget == SpoolUI.this.bDOC) {
				SpoolUI.this.cvtFile(PrintDocType.DOC);
				return;
			} else if (event.widget == SpoolUI.this.bTif) {
				SpoolUI.this.cvtFile(PrintDocType.TIF);
				return;
			}
		}

	}

	/**
	 * Classe menu per la gestione delle azioni
	 */
	class ActionMenuHandler implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent event) {
			// Items 16 to 26 match the header sorts. Item 15 ends the process at once, without the
			// close confirmation shown by ShellHandler.
			if (event.widget == SpoolUI.this.actionItem0)
				SpoolUI.this.propertyChanger();
			else if (event.widget == SpoolUI.this.actionItem1)
				SpoolUI.this.showPrint();
			else if (event.widget == SpoolUI.this.actionItem2)
				SpoolUI.this.showMicrosoft(PrintDocType.XLS);
			else if (event.widget == SpoolUI.this.actionItem3)
				SpoolUI.this.showMicrosoft(PrintDocType.DOC);
			else if (event.widget == SpoolUI.this.actionItem4)
				SpoolUI.this.showMicrosoft(PrintDocType.TIF);
			else if (event.widget == SpoolUI.this.actionItem5)
				SpoolUI.this.delPrint();
			else if (event.widget == SpoolUI.this.actionItem6)
				SpoolUI.this.hldPrint();
			else if (event.widget == SpoolUI.this.actionItem7)
				SpoolUI.this.chgQueue();
			else if (event.widget == SpoolUI.this.actionItem8)
				SpoolUI.this.reloadPrint();
			else if (event.widget == SpoolUI.this.actionItem9)
				SpoolUI.this.replyMsg();
			else if (event.widget == SpoolUI.this.actionItem10)
				SpoolUI.this.cvtFile(PrintDocType.PDF);
			else if (event.widget == SpoolUI.this.actionItem11)
				SpoolUI.this.cvtFile(PrintDocType.XLS);
			else if (event.widget == SpoolUI.this.actionItem12)
				SpoolUI.this.cvtFile(PrintDocType.DOC);
			else if (event.widget == SpoolUI.this.actionItem13)
				SpoolUI.this.cvtFile(PrintDocType.TIF);
			else if (event.widget == SpoolUI.this.actionItem14)
				SpoolUI.this.chgProp();
			else if (event.widget == SpoolUI.this.actionItem15)
				System.exit(0);
			else if (event.widget == SpoolUI.this.actionItem16)
				SpoolUI.this.sortTable(PrintSortOrder.printEN);
			else if (event.widget == SpoolUI.this.actionItem17)
				SpoolUI.this.sortTable(PrintSortOrder.jobEN);
			else if (event.widget == SpoolUI.this.actionItem18)
				SpoolUI.this.sortTable(PrintSortOrder.jobNumberEN);
			else if (event.widget == SpoolUI.this.actionItem19)
				SpoolUI.this.sortTable(PrintSortOrder.userEN);
			else if (event.widget == SpoolUI.this.actionItem20)
				SpoolUI.this.sortTable(PrintSortOrder.dateEN);
			else if (event.widget == SpoolUI.this.actionItem21)
				SpoolUI.this.sortTable(PrintSortOrder.holdEN);
			else if (event.widget == SpoolUI.this.actionItem22)
				SpoolUI.this.sortTable(PrintSortOrder.queueEN);
			else if (event.widget == SpoolUI.this.actionItem23)
				SpoolUI.this.sortTable(PrintSortOrder.printNumberEN);
			else if (event.widget == SpoolUI.this.actionItem24)
				SpoolUI.this.sortTable(PrintSortOrder.dataEN);
			else if (event.widget == SpoolUI.this.actionItem25)
				SpoolUI.this.sortTable(PrintSortOrder.pageEN);
			else if (event.widget == SpoolUI.this.actionItem26)
				SpoolUI.this.sortTable(PrintSortOrder.messageEN);
			else if (event.widget == SpoolUI.this.actionItem27) {
				// The licence dialog is parented to shell, the standalone window created in
				// initShell.
				LicenseDialog ld = new LicenseDialog(SpoolUI.this.shell,
						LicenseDialog.ProductName.VELAPRINT);
				ld.open();
			}
		}

	}

	/**
	 * Classe listener per il sort delle colonne nella tabella
	 */
	public class ActionSortHandler implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			// Finds the clicked header by column index: columns 0 to 10 each map to one sort
			// order, and any further column does nothing.
			if (e.widget == SpoolUI.this.table1.getColumn(0))
				SpoolUI.this.sortTable(PrintSortOrder.printEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(1))
				SpoolUI.this.sortTable(PrintSortOrder.jobEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(2))
				SpoolUI.this.sortTable(PrintSortOrder.jobNumberEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(3))
				SpoolUI.this.sortTable(PrintSortOrder.userEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(4))
				SpoolUI.this.sortTable(PrintSortOrder.dateEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(5))
				SpoolUI.this.sortTable(PrintSortOrder.holdEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(6))
				SpoolUI.this.sortTable(PrintSortOrder.queueEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(7))
				SpoolUI.this.sortTable(PrintSortOrder.printNumberEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(8))
				SpoolUI.this.sortTable(PrintSortOrder.dataEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(9))
				SpoolUI.this.sortTable(PrintSortOrder.pageEN);
			else if (e.widget == SpoolUI.this.table1.getColumn(10))
				SpoolUI.this.sortTable(PrintSortOrder.messageEN);
		}

	}

	/**
	 * Classe per la gestione del popup
	 */
	class ComboHandler implements Listener {

		public void handleEvent(Event event) {
			// SWT.ARROW in detail means the arrow of the drop-down item was clicked; a click on
			// the item's body does nothing.
			if (event.detail == SWT.ARROW) {
				// User profiles are fetched only while asUsers is still null.
				if (SpoolUI.this.asUsers == null)
					this.loadMenu();
				// Places the pop-up just below the item and converts from toolbar to screen
				// coordinates. An item at x 30, y 2 with height 28 opens its menu at toolbar point
				// (30, 30).
				Rectangle rect = SpoolUI.this.cbUtenti.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = SpoolUI.this.toolBar.toDisplay(pt);
				SpoolUI.this.menuUtenti.setLocation(pt.x, pt.y);
				SpoolUI.this.menuUtenti.setVisible(true);
			}
		}

		private void loadMenu() {
			// Without a connection the list stays unloaded and asUsers stays null, so the next
			// arrow click tries again.
			if (SpoolUI.this.as400 == null)
				return;
			// Any error while listing is ignored, and the menu keeps the items added before it.
			try {
				SpoolUI.this.asUsers = new UserList(getAS400());
				// Adds one menu item per user profile after *CURRENT, and every item shares
				// popupHandler.
				Enumeration enume = SpoolUI.this.asUsers.getUsers();
				while (enume.hasMoreElements()) {
					User u = (User) enume.nextElement();
					MenuItem mnuItem = new MenuItem(SpoolUI.this.menuUtenti,
							SWT.PUSH);
					mnuItem.setText(u.getName());
					mnuItem
							.addSelectionListener(SpoolUI.this.popupHandler);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Classe per il popup menu
	 */
	class PopupHandler implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			// Busy cursor until reloadPrint puts the arrow back.
			SpoolUI.this.father.getShell().setCursor(SpoolUI.this.cWait);
			MenuItem mi = (MenuItem) e.widget;
			// The chosen name becomes the filter that reloadPrint reads from the tooltip.
			SpoolUI.this.cbUtenti.setToolTipText(mi.getText());
			SpoolUI.this.reloadPrint();
		}

	}

	/**
	 * Asks for confirmation when the window is closed; the other shell events do nothing.
	 */
	class ShellHandler implements ShellListener {

		public void shellActivated(ShellEvent event) {
			// ho ripreso il fuoco
		}

		public void shellClosed(ShellEvent event) {
			MessageBox mb = new MessageBox(SpoolUI.this.father.getShell(),
					SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			mb.setText("Conferma chiusura");
			mb.setMessage("Sei sicuro di voler uscire?");
			int res = mb.open();
			// Setting doit to false makes SWT keep the window open.
			if (res == SWT.CANCEL) {
				event.doit = false;
				return;
			}
			// Disposing the shell ends the event loop in the constructor, which then disposes the
			// display and exits.
			SpoolUI.this.shell.dispose();
		}

		public void shellDeactivated(ShellEvent event) {
			// perdo il fuoco
		}

		public void shellDeiconified(ShellEvent event) {
			// ripresa dalla iconizzazione
		}

		public void shellIconified(ShellEvent event) {
		}

	}

}
