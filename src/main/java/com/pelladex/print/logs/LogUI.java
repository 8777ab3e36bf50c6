/*
 * Shows a window where a user picks a date range and log categories, and lists the matching log
 * events in a one-column table. The constructor builds the UI through init, loadUI and
 * createTable, and asks for a server name if none was given. It then runs the SWT event loop on
 * its own thread, so it returns only once the shell is disposed. The search button turns the dates
 * and check items into two Dates and a flag mask, then starts a daemon LogUIThread. That thread
 * sends rows back through showEvent, which runs on the UI thread and keeps rows only from the
 * newest search.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.server.SpoolServerChoser;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * <p>Title: LogUI </p>
 */
public class LogUI implements SelectionListener  {

	/**
	 * Window size in pixels, read once by init when it sizes the shell.
	 */
	public static int WIDTH = 800, HEIGHT = 450;

	private Shell shell = null;

	private Display display = null;
	private PropertyManager propMgr = null;
	private Table table1 = null;

	//Thread in esecuzione
	private LogUIThread logThread = null;

	//Vari pulsantini opzioni...
	private ToolItem showProp = null;

	private ToolItem showInfo = null;
	private ToolItem showError = null;
	private ToolItem showMailInfo = null;
	private ToolItem showMailError = null;
	private ToolItem showSmsInfo = null;
	private ToolItem showSmsError = null;
	private ToolItem startWork = null;

	private DateTime startDate = null;
	private DateTime dueDate = null;

	//Nome del Server
	private String serverName = null;

	/**
	 * A system color owned by the display, set in loadUI and used for error rows in showEvent.
	 */
	private Color colorErr = null;

	/**
	 * The first argument, if present, is the server name and skips the chooser dialog; the
	 * constructor blocks until the window is gone.
	 */
	public static void main(String[] args) {
		String srv = (args.length > 0) ? args[0] : null;
		new LogUI(srv);
	}

	/**
	 * The loop ends as soon as the shell is disposed, for example at once when init disposes it
	 * because no server was chosen.
	 */
	public LogUI(String serverName) {
		this.serverName = serverName;
		init();
		//Ciclo degli eventi
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * Needs display and shell to exist already; toolbar items appear left to right in the order
	 * they are created here.
	 */
	private void loadUI() {

		colorErr = display.getSystemColor(SWT.COLOR_RED);

		//Icona del server
		shell.setImage(new Image(display,getImageData("images/server.gif")));

		//Proprietà
		propMgr = new PropertyManager(shell);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 2;
		shell.setLayout(layout);
		ToolBar bar = new ToolBar(shell, SWT.NONE);
		//Proprieta'
		showProp = new ToolItem(bar, SWT.PUSH);
		showProp.setText("Propriet\u00e0");
		showProp.addSelectionListener(this);
		ToolItem ti = null;
		Label label = null;
		//Data inizio
		ti = new ToolItem(bar, SWT.SEPARATOR);
		label = new Label(bar, SWT.NONE);
		label.setText("Da data");
		ti.setControl(label);
		ti.setWidth(label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		ti = new ToolItem(bar, SWT.SEPARATOR);
		startDate = new DateTime(bar, SWT.DATE | SWT.MEDIUM);
		ti.setControl(startDate);
		ti.setWidth(startDate.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		//Data Fine
		ti = new ToolItem(bar, SWT.SEPARATOR);
		label = new Label(bar, SWT.NONE);
		label.setText("A data");
		ti.setControl(label);
		ti.setWidth(label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		ti = new ToolItem(bar, SWT.SEPARATOR);
		dueDate = new DateTime(bar, SWT.DATE | SWT.MEDIUM);
		ti.setControl(dueDate);
		ti.setWidth(dueDate.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		//Informazioni
		showInfo = new ToolItem(bar, SWT.CHECK);
		showInfo.setText("Info");
		//Errori
		showError = new ToolItem(bar, SWT.CHECK);
		showError.setText("Err");

		//Posta In
		showMailInfo = new ToolItem(bar, SWT.CHECK);
		showMailInfo.setText("Posta");
		//Posta err
		showMailError = new ToolItem(bar, SWT.CHECK);
		showMailError.setText("ErrPosta");

		//SMS In
		showSmsInfo = new ToolItem(bar, SWT.CHECK);
		showSmsInfo.setText("SMS");
		//SMS err
		showSmsError = new ToolItem(bar, SWT.CHECK);
		showSmsError.setText("ErrSMS");

		//Inizio ricerca
		startWork = new ToolItem(bar, SWT.PUSH);
		startWork.setText("Ricerca");
		startWork.addSelectionListener(this);
		//Crea la tabella dei log
		createTable();

		shell.addShellListener(new ShellHandler());
	} //UI

	//Icona del programma
	private ImageData getImageData( String filename) {
		ImageData ret = null;
		try {
			ClassLoader loader = LogUI.class.getClassLoader();
			URL url = loader.getResource(filename);
			try (InputStream in = url.openStream()) {
				ret = new ImageData(in);
			}
		}
		catch (Exception e1) {
				System.out.println(e1.toString());
		}
		return ret;
	}

	//Gestisci cambio proprieta
	private void propertyChanger() {
		try {
			// On any failure the user is told, then the whole process exits with status 0.
			propMgr.loadProperty(true, false, true);
			MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			mb.setMessage(
					"Attenzione! qulora il servizio sia attivo riavviarlo per attivare le nuove propriet\u00e0!");
			mb.open();
		}
		catch (Exception e) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(
					"Errore in fase di gestione propriet\u00e0! Impossibile continuare");
			mb.open();
			System.exit(0);
		}
	}

	public void finalize() throws Throwable {
		if (shell != null)
			if (!shell.isDisposed())
				shell.dispose();
		super.finalize();
	}

	/**
	 * The app name is set before the Display is created, as SWT requires; the title later gets "@"
	 * plus the server name.
	 */
	private void init() {
		Display.setAppName("Vela Print Server Log 4.0.3");
		display = new Display();
		//Shell con titolo e pulsanti minimizza/massimizza/chiudi
		shell = new Shell(display, SWT.TITLE | SWT.MIN | SWT.MAX | SWT.CLOSE);
		shell.setText("Vela Print Server Log 4.0.3");
		shell.setSize(LogUI.WIDTH, LogUI.HEIGHT);
		loadUI();
		//Recupera il nome del server
		if (serverName == null)
			serverName = requestServerName();
		if (serverName != null) {
			//Se il server e' stato definito
			shell.setText(shell.getText() + "@" + serverName);
			shell.open();
		}
		else
			appClose();
	}

	//Richiedi un server come opzione
	private String requestServerName() {
		SpoolServerChoser ssc = new SpoolServerChoser(shell);
		return ssc.open();
	}

	//Avvia la ricerca dei log
	private void loadServer(Date start, Date due, long flags) {
		// The old thread is not stopped, but replacing logThread makes showEvent drop its rows;
		// the daemon flag lets the JVM exit without waiting for it.
		table1.removeAll();
		//Avvia il thread di lettura
		logThread = new LogUIThread(this, start, due, flags);
		logThread.setDaemon(true);
		logThread.start();
	}

	//Controllore eventi della shell
	class ShellHandler
			implements ShellListener {
		public void shellActivated(ShellEvent shellEvent) {
		}

		/**
		 * Closing the window ends the whole process, not just this shell.
		 */
		public void shellClosed(ShellEvent shellEvent) {
			appClose();
			System.exit(0);
		}

		public void shellDeactivated(ShellEvent shellEvent) {
		}

		public void shellDeiconified(ShellEvent shellEvent) {
		}

		public void shellIconified(ShellEvent shellEvent) {
		}
	} //shellhandler

	//Crea la tabella dati
	private void createTable() {
		// The 900-pixel column is wider than the 800-pixel window, so the horizontal scroll bar is
		// needed to read long events.
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
		//colonne + header
		table1 = new Table(shell, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		table1.setLayoutData(gridData);
		table1.setLinesVisible(true);
		table1.setHeaderVisible(true);
		TableColumn column = new TableColumn(table1, SWT.NONE);
		//Colonna
		column.setWidth(900);
		column.setText("Evento log");
	}

	//Mostra l'evento di log
	public void showEvent(LogType type, String event) {
		// Called from a search thread; syncExec blocks that thread until the row is added. Only
		// ERROR and MAIL_ERROR rows get the red background.
		final String message = event;
		final boolean error = (type == LogType.MAIL_ERROR) ||
				(type == LogType.ERROR);
		// Captured here because inside run() the current thread is the UI thread, not the caller.
		final Thread search = Thread.currentThread();
		display.syncExec(new Runnable() {
			public void run() {
				// Rows of a search replaced by a newer one are dropped.
				if (search != logThread)
					return;
				TableItem item = new TableItem(table1, SWT.NONE);
				item.setText(message);
				if (error)
					item.setBackground(colorErr);
			}
		});
	}

	/**
	 * Only showProp and startWork register this listener, so other widgets never reach here.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == showProp)
			propertyChanger();
		else if (e.widget == startWork)
			startWork();
	}

	private void startWork() {
		//Genera la data di inizio
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, startDate.getYear());
		calendar.set(Calendar.MONTH, startDate.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, startDate.getDay());
		Date start = calendar.getTime();

		//Genera la data di fine
		calendar.set(Calendar.YEAR, dueDate.getYear());
		calendar.set(Calendar.MONTH, dueDate.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, dueDate.getDay());
		Date due = calendar.getTime();

		// Each checked item ORs in its type's flag, so with Info and Err checked the mask is
		// INFO's flag OR ERROR's flag; with nothing checked, 0 is passed.
		long flags = 0;
		if (showInfo.getSelection())
			flags |= LogType.INFO.getFlag();
		if (showError.getSelection())
			flags |= LogType.ERROR.getFlag();
		if (showMailInfo.getSelection())
			flags |= LogType.MAIL_INFO.getFlag();
		if (showMailError.getSelection())
			flags |= LogType.MAIL_ERROR.getFlag();
		if (showSmsInfo.getSelection())
			flags |= LogType.SMS_INFO.getFlag();
		if (showSmsError.getSelection())
			flags |= LogType.SMS_ERROR.getFlag();

		//lancia il processo
		loadServer(start, due, flags);
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	//Chiudi l'applicazione
	private void appClose() {
		// Exceptions during disposal are ignored so closing always goes on.
		try {
			if (shell != null)
				if (!shell.isDisposed())
					shell.dispose();
		}
		catch (Exception e) {
		}
	}

	//Nome del server, se nullo e' stato rifiutata la selezione
	public synchronized String getServerName() {
		// Synchronized so other threads read the value init set.
		return this.serverName;
	}

}
