/*
 * Hosts the scheduler in an SWT window with Start, Stop and Edit buttons and a colored log, plus a
 * tray icon whose menu shows or hides the window. The constructor builds the widgets, then creates
 * and starts ScheduleMgr with this object as its listener. It then runs the SWT event loop until
 * the shell is disposed. Clicks go through handleEvent: Stop holds the schedules and enables
 * editing, Start releases them, and Edit opens ScheduleEditor on the live list and saves it.
 * Closing the window closes the manager and exits. handleScheduleEvent appends each event to the
 * log on the UI thread.
 */
package com.pelladex.intview.schedulesrv;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.events.ScheduleEvent;
import com.pelladex.intview.listeners.ScheduleListener;
import com.pelladex.intview.schedulesrv.schedule.editor.ScheduleEditor;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class SchedulesrvUI implements Listener,ScheduleListener
{
	private Shell shell = null;
	private Display display = null;
	private Button bStart = null;
	private Button bStop = null;
	private Button bEdit = null;
	private StyledText tLog = null;
	private ScheduleMgr schManager = null;
	
	public static void main(final String[] args)
	{
		try
		{
			@SuppressWarnings("unused")
			SchedulesrvUI srv = new SchedulesrvUI();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public SchedulesrvUI() throws Exception
	{
		videoInit();
		businessInit();
		// The shell is packed, opened and hidden at once, so the program starts in the tray, and
		// the Show menu item brings the window back.
		shell.pack(true);
		shell.open();
		shell.setVisible(false);
		// Runs the SWT event loop on this thread until the shell is disposed. The program then
		// exits, so the constructor never returns normally.
		while (shell.isDisposed() == false)
	    	if (display.readAndDispatch() == false) 
	    		display.sleep();
		display.dispose();
		System.exit(0);
	}
	
	private void videoInit() throws Exception
	{
		FileSystemFinder finder = new FileSystemFinder();
		Display.setAppName("Intview job server 1.0");	
		display = new Display();
		shell = new Shell(display,SWT.MIN | SWT.TITLE | SWT.CLOSE );
		shell.setText("Intview Job Server 1.0");
		URL url = finder.getURL("resources/schedulesrv.png");
		if (url != null)
			shell.setImage(new Image(display,new ImageData(url.openStream())));
		GridLayout gl = new GridLayout(1,false);
		shell.setLayout(gl);
		Canvas cv = new Canvas(shell,SWT.NONE);
		cv.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cv.setLayout(new GridLayout(3,false));
		bStart = new Button(cv,SWT.PUSH);
		bStart.setText("Avvio");
		bStart.setToolTipText("Avvio del server");
		// Start begins disabled because businessInit starts the manager already running.
		// startServer and stopServer then toggle all three buttons.
		bStart.setEnabled(false);
		GridData gd = new GridData();
		gd.widthHint = 100;
		bStart.setLayoutData(gd);
		bStop = new Button(cv,SWT.PUSH);
		bStop.setText("Arresto");
		bStop.setToolTipText("Arresto del server");
		bStop.setEnabled(true);
		gd = new GridData();
		gd.widthHint = 100;
		bStop.setLayoutData(gd);
		bEdit = new Button(cv,SWT.PUSH);
		bEdit.setText("Modifica");
		bEdit.setToolTipText("Modifica un lavoro");
		bEdit.setEnabled(true);
		gd = new GridData();
		gd.widthHint = 100;
		bEdit.setLayoutData(gd);
		// Edit stays disabled until Stop holds the schedules, so the list is only edited while the
		// loop is paused.
		bEdit.setEnabled(false);
		tLog = new StyledText(shell,SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		tLog.setEditable(false);
		gd = new GridData();
		gd.widthHint= 400;
		gd.heightHint = 300;
		tLog.setLayoutData(gd);
		shell.addListener(SWT.Close, this);
		bStart.addListener(SWT.Selection, this);
		bStop.addListener(SWT.Selection, this);
		bEdit.addListener(SWT.Selection, this);
		
		loadTray();
	}
	
	private void businessInit() throws Exception
	{
		try
		{
			schManager = new ScheduleMgr();
			schManager.addScheduleListener(this);
			schManager.start();
		}
		catch (Exception e)
		{
			// A failed manager setup, such as a missing database properties file, is shown in a
			// message box, and then the program exits.
			showErrMsgBox(e);
			System.exit(0);
		}
	}
	
	/**
	 * Carica la "tray"
	 */
	private void loadTray()
	{
		Tray tray = shell.getDisplay().getSystemTray();
		if (tray == null)
		{
			System.out.println("The system tray is not available");
		}
		else
		{
			final TrayItem item = new TrayItem(tray,SWT.NONE);
			item.setToolTipText("Intview scheduler");
			
			final Menu menu = new Menu(shell,SWT.POP_UP);

			MenuItem mi = new MenuItem(menu,SWT.PUSH);
			mi.setText("Mostra");
			mi.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(final Event event)
				{
					if (shell.isVisible() == false)
						shell.setVisible(true);
				}
			});
			mi = new MenuItem(menu,SWT.PUSH);
			mi.setText("Nascondi");
			mi.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(final Event event)
				{
					if (shell.isVisible() == true)
						shell.setVisible(false);
				}
			});
			item.addListener(SWT.MenuDetect, new Listener()
			{
			   public void handleEvent(final Event event)
			   {
			      menu.setVisible(true);
			   }
			});
			
			item.setImage(shell.getImage());
		}
	}
	
	public void handleEvent(final Event event)
	{
		try
		{
			// Close is recognised by event type because it comes from the shell, while buttons are
			// told apart by widget. If an exception occurs, doit is set to false, which for a
			// Close event keeps the window open.
			if (event.type == SWT.Close)
				closeServer();
			
			if (event.widget == bStart)
				startServer();
			if (event.widget == bStop)
				stopServer();
			if (event.widget == bEdit)
				editSchedule();
		}
		catch(final Exception e)
		{
			showErrMsgBox(e);
			event.doit = false;
		}
	}
	
	private void editSchedule() throws Exception
	{
		ScheduleEditor se = new ScheduleEditor(shell, schManager.getSchedules());
		se.open();
		// The editor works on the manager's live list, so its changes are exactly what
		// saveSchedule writes once open returns.
		schManager.saveSchedule();
	}
	
	private void stopServer() throws Exception
	{
		schManager.holdSchedules();
		
		bStart.setEnabled(true);
		bStop.setEnabled(false);
		bEdit.setEnabled(true);
	}
	
	private void startServer() throws Exception
	{
		schManager.releaseSchedules();
		
		bStart.setEnabled(false);
		bStop.setEnabled(true);
		bEdit.setEnabled(false);
	}
	
	private void closeServer() throws Exception
	{
		schManager.close();
		// Exits straight away, without waiting for the manager thread or running tasks to finish.
		System.exit(0);
	}
	
	private void showErrMsgBox(final Exception exc)
	{
		IntViewErrorMessage iwem = new IntViewErrorMessage(shell);
		iwem.open(exc);
	}

	public void handleScheduleEvent(final ScheduleEvent evt)
	{
		// syncExec runs the append on the UI thread and blocks the calling manager or task thread
		// until the append is done.
		display.syncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					String testo = "";
					if (tLog.getText().length() > 0)
						testo = "\n";
					testo += new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss").format(new Date()) + " ";
					testo += evt.getMessag();
					// end is the text length after appending, so the message ends there. For example,
					// a log of 100 chars plus "\n" and a 26-char timestamp with "Task x" (6 chars)
					// gives end = 133 and a style start of 127.
					int end = testo.length() + tLog.getText().length();
					// The text limit is raised by the appended length whenever the new text would
					// exceed it, so the log keeps growing.
					if (end > tLog.getTextLimit() )
						tLog.setTextLimit(tLog.getTextLimit() + testo.length());
					final StyleRange style = new StyleRange();
					// Only the message itself is colored, yellow for WARNING and red for ERROR,
					// with no color for other types; the timestamp stays plain.
					style.start = end - evt.getMessag().length();
					style.length = evt.getMessag().length();
					switch (evt.getSType())
					{
					case WARNING:
						style.background = shell.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
						break;
					case ERROR:
						style.background = shell.getDisplay().getSystemColor(SWT.COLOR_RED);
						break;
					default:
						break;
					}
					tLog.append(testo);
					tLog.setStyleRange(style);
					// Scrolls so that the last line sits at the top of the visible area.
					tLog.setTopPixel((tLog.getLineCount() - 1) * tLog.getLineHeight());
				}
				catch(final Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
