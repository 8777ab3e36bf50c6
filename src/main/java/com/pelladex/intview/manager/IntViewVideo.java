/*
 * Builds and runs the SWT main window of one client session. The constructor creates the display,
 * shell, menu, toolbars, sash-split canvases and a secondary window, opens the connection dialog,
 * and then registers this object with the IntView manager. The manager calls manageVideo once for
 * each screen record. manageVideo clears the target canvas, builds the controls through
 * IntViewEnvironment, and pumps the SWT event loop until videoPost sets isPost; it repeats while a
 * subfile post asks for a reload. Toolbar and menu actions lead to export, help, calculator, chart
 * and extension helpers. Fatal errors show an error box and then call exit, which saves the window
 * geometry only on status 0.
 */
package com.pelladex.intview.manager;

import com.pelladex.calculator.CalculatorUI;
import com.pelladex.calculator.events.CalculatorEvent;
import com.pelladex.calculator.interfaces.CalculatorListener;
import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.actions.ActionsMgrEditor;
import com.pelladex.intview.chart.video.ChartViewer;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.ChartEvent;
import com.pelladex.intview.events.CtrlMessagelEvent;
import com.pelladex.intview.events.ManagerEvent;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.GenericExtensionVideo;
import com.pelladex.intview.graph.ChartTest;
import com.pelladex.intview.help.HelpViewer;
import com.pelladex.intview.listeners.ChartListener;
import com.pelladex.intview.listeners.CtrlMessageListener;
import com.pelladex.intview.listeners.ManagerListener;
import com.pelladex.intview.listeners.PostListener;
import com.pelladex.intview.properties.IntViewVideoProperties;
import com.pelladex.intview.properties.MultiSessProperty;
import com.pelladex.intview.properties.PropertiesManager;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUser;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoManager;
import com.pelladex.intview.video.customactions.CustomActionVideo;
import com.pelladex.intview.video.views.CustCComboCli;
import com.pelladex.print.SpoolUI;
import com.pelladex.query.SWTUI.QuerySWTUI;
import com.pelladex.query.business.IDBQuery;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * All manager, post, control-message, chart and calculator callbacks arrive on this one object, so
 * the fields below are shared between those callbacks and the event loop running inside
 * manageVideo.
 */
public class IntViewVideo implements ManagerListener, PostListener, CtrlMessageListener, ChartListener, CalculatorListener {

	/**
	 * Formatted into the about dialog's message text.
	 */
	public static final String VERSION = "3.0.0";
	
	//Elementi grafici
	private Shell shell = null;
	/**
	 * Shells opened by showChart since the last loop pass; the loop in manageVideo activates each
	 * one and then resets this to null, so the array grows by one per chart in between.
	 */
	private Shell[] chartShell = null;
	/**
	 * Created in loadShell; its readAndDispatch loop drives the whole UI. On exit it is disposed
	 * only when the client type is not WEB.
	 */
	private Display dsp = null;
	/**
	 * Canvas that receives the controls of screens shown in the main shell; its parent is either
	 * the sash or, with scrolling layouts, the ScrolledComposite wrapper.
	 */
	private Canvas cMain = null;
	/**
	 * Lower pane of the vertical sash, holding the command toolbar and the bottom tab folder.
	 */
	private Canvas cBottom = null;
	/**
	 * Control of the first bottom tab, which holds the program message label.
	 */
	private Canvas cDefault = null;
	/**
	 * Stats side panel; it is created only for the CLIENT type with the stats panel enabled, and
	 * openRightPanel and closeRightPanel use it without a null check.
	 */
	private Canvas cRight = null;
	/**
	 * Vertical split between cMain and cBottom; its two weights are saved as bottom.weight1 and
	 * bottom.weight2 and restored at startup.
	 */
	private SashForm sash = null;
	/**
	 * Horizontal split between the main area and cRight, created only when the stats panel is
	 * enabled.
	 */
	private SashForm sash2 = null;
	/**
	 * Command buttons for screens in the main shell; getCmdButtons returns the secondary window's
	 * toolbar instead while isInWindow is set.
	 */
	private ToolBar tCmdButtons = null;
	/**
	 * Created only by addMsgArea during buildExtensionVideo, so it is null before that;
	 * clearButtonAndMessages swallows the resulting exception.
	 */
	private Label lPgmMessages = null;
	/**
	 * Top toolbar: the session name field first, then the buttons added by loadBar; extensions add
	 * their own hooks to it.
	 */
	private ToolBar tTopButtons = null;
	
	//Dati interni
	private IntView manager = null;
	/**
	 * Holds the video, environment and multi-session settings read from the manager's attribute
	 * properties.
	 */
	private PropertiesManager propsMgr = null;
	/**
	 * Set by videoPost to end the current event loop in manageVideo; volatile, so a write from
	 * another thread is seen by the loop.
	 */
	private volatile boolean isPost = false;
	/**
	 * True when a subfile post has reloaded the current screen, which makes manageVideo's do-while
	 * rebuild the screen instead of returning.
	 */
	private volatile boolean isFakePost = false;
	/**
	 * Whether the current screen record is shown in the secondary window; it decides which
	 * toolbar, message area and canvas the other methods use.
	 */
	private boolean isInWindow = false;

	//Finestra
	private IntViewVideoWindow window = null;
	//Cursori
	private Cursor waitCursor = null;
	/**
	 * The arrow and wait cursors are created at init; the help and copy cursors are created on
	 * first use. exit disposes all four.
	 */
	private Cursor normalCursor = null;
	private Cursor helpCursor = null;
	private Cursor copyCursor = null;
	//Pannelli bassi
	private CTabFolder tBottomFolder = null;
	//Menu
	private Menu menu = null;
	//Nome sess
	private Text sessName = null;
	
	//Aiuto in linea
	private Listener helpListener = null;
	//Copia
	private CopyHelper copyHelper = null;

	
	/**
	 * Exists only with a fixed layout or the WebLayoutFullScroll attribute; otherwise it stays
	 * null and every scroll update is skipped.
	 */
	private ScrolledComposite wrapper = null;
	
	/**
	 * Result of the connection dialog, exposed through isConnected.
	 */
	private boolean connected = false;
	
	//Routine di inizio
	public IntViewVideo(IntView manager, boolean autologin) {
		// The order matters: localInit builds the shell that the connection dialog is parented on,
		// and the manager listeners are registered only after a successful login.
		this.manager = manager;
		isInWindow = false;
		localInit();
		if (openConnection(autologin))
			joinManager();
		// Only session number 1 starts the other sessions, so the children it launches with higher
		// numbers do not launch further copies.
		if (manager.getSessionNo() == 1) 
			openOtherSessions();
	}
	
	private void openOtherSessions() {
		// The executable path is resolved against the current working directory, not the location
		// of the class files.
		File f = new File(".");
		String percorso = f.getAbsolutePath() + File.separator + "intview.exe";
		String user = manager.getAsUser();
		// The password is encoded with TextEncoder before it is handed to the child process.
		String password = TextEncoder.encode(manager.getAsPassword());
		MultiSessProperty [] msps = propsMgr.getMultiSessPropertiesArray();
		// i starts at 1 and the session number passed is i+1. For example, getNumSess of 3 starts
		// sessions 2 and 3; a null first entry starts none.
		for (int i = 1; msps[0]!=null && i < msps[0].getNumSess(); i++)
			openSession(i+1, percorso, user, password);
	}
	
	/**
	 * Starts one more process of the same executable, with the session number and user as
	 * arguments, and does not wait for it.
	 */
	private void openSession(int sessionNo, String percorso,
			String user, String password) {
		
		try {
			// The password goes in the child's environment, not among its arguments, which other
			// local users can read.
			ProcessBuilder pb = new ProcessBuilder(percorso, Integer.toString(sessionNo), user);
			pb.environment().put("INTVIEW_PASSWORD", password);
			@SuppressWarnings("unused")
			Process p = pb.start();
		} catch (IOException e) {
			// A launch failure is only printed; the current session keeps running.
			e.printStackTrace();
		}
		
	}

	/**
	 * From here on, systemStartup, manageVideo, systemShutdown and handleMessage are delivered to
	 * this object.
	 */
	private void joinManager() {
		manager.addManagerListener(this);
		manager.getControlMgr().addCtrlMessageListener(this);
	}

	private boolean openConnection(boolean autologin) {
		// The dialog is parented on the shell, so localInit must have run first.
		IntViewVideoConnect ivvc = new IntViewVideoConnect(shell);
		connected = ivvc.open(manager, autologin);
		// A failed or cancelled login calls exit with status 1, which skips saving the window
		// geometry.
		if (!connected) 
			exit(1);
		return connected; 
	}

	//Inizializzazione
	private void localInit() {
		
		// Any failure while building the UI is fatal: the error box is shown and the application
		// exits with status 1.
		try {
			videoInit();
		} catch (Exception e) {
			showErrMsgBox(e);
			exit(1);
		}
		
	}

	/**
	 * Needs the shell's display for the properties, so it runs after loadShell; the multi-session
	 * entry is looked up with the current session number.
	 */
	private void propsInit() throws Exception {
		propsMgr = new PropertiesManager();
		propsMgr.loadFromProperties(manager.getAttributesProps(), shell.getDisplay());
		IntViewEnvironment.setProperties(propsMgr.getVideoProperties(), propsMgr.getEnvironmentProperties(), propsMgr.getMultiSessProperties().get(manager.getSessionNo())); 
	}

	/**
	 * The steps depend on each other: loadShell creates the display and shell used by the rest,
	 * buildBar creates tTopButtons before loadBar fills it, loadCanvas creates cBottom before
	 * loadBottom uses it, and loadVideoDefault needs both the window and cMain.
	 */
	private void videoInit() throws Exception {

		//Inizializzazioni elementi argomento
		loadShell();
		
		propsInit();
		
		loadCursor();
		
		loadMenu();

		buildBar();
		loadBar(tTopButtons);

		loadCanvas();
		loadBottom();
		
		buildWindow();
		loadVideoDefault();
		
	}

	//Crea parte bassa per i pannelli inferiori
	private void loadBottom() {
		// The tab folder sits in cBottom below the command toolbar; buildExtensionVideo adds its
		// tabs later.
		tBottomFolder = new CTabFolder(cBottom, SWT.TOP);
		GridLayout gl = new GridLayout(1,false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		tBottomFolder.setLayout(gl);
		tBottomFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void loadVideoDefault() throws IntViewException {
		// The defaults are applied to both shells, and each main canvas then copies its shell's
		// font.
		IntViewEnvironment.setUpVideoDefault(shell);
		IntViewEnvironment.setUpVideoDefault(window.getDShell());
		cMain.setFont(shell.getFont());
		window.getCMain().setFont(window.getDShell().getFont());
	}

	private void loadCursor() {
		normalCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_ARROW);
		waitCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_WAIT);
	}

	private void buildWindow() {
		// The secondary window gets its own copy of the same toolbar buttons through loadBar.
		window = IntViewEnvironment.getDftWindow(shell);
		loadBar(window.getTopButtons());
	}

	/**
	 * Shows the session name and then hands control to manager.waitLoop; an exception from it is
	 * fatal.
	 */
	public void startApp(String sessName) {
		try {
			setSessName(sessName);
			this.manager.waitLoop();
		} catch (Exception e) {
			showErrMsgBox(e);
			exit(1);
		}
	}
	
	/**
	 * Shows the exception in the application's error dialog, parented on the main shell.
	 */
	private void showErrMsgBox(Exception exc) {
		IntViewErrorMessage iwem = new IntViewErrorMessage(shell);
		iwem.open(exc);
		
	}

	//Costruisce barra utente
	private void buildBar() {
		// The session name field is packed with a ten-character initial text, and the separator
		// item takes that width, so the field keeps a fixed width on the toolbar.
		tTopButtons = new ToolBar(shell, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.exclude = false;
		tTopButtons.setLayoutData(data);
		ToolItem it = new ToolItem(tTopButtons, SWT.SEPARATOR);
		sessName = new Text(tTopButtons, SWT.BORDER);
		sessName.setText("XXXXXXXXXX");
		sessName.setEditable(false);
		sessName.pack();
		sessName.setToolTipText(Messages.getString("tooltip.manager.jobname")); //$NON-NLS-1$
		it.setWidth(sessName.getBounds().width);
		it.setControl(sessName);
	}
	
	/**
	 * Called once for the main toolbar and once for the secondary window's toolbar, so each button
	 * exists twice and both copies call the same methods. For each icon: if the resource URL is
	 * not found, the item has neither image nor text; if loading fails, a text label is used
	 * instead.
	 */
	private void loadBar(ToolBar bar) {
		FileSystemFinder fsf = new FileSystemFinder();
		ToolItem it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.print")); //$NON-NLS-1$
		String imagePath = "resources/print.png";
		URL url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("default.print")); //$NON-NLS-1$				
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				export(ExportType.PRINTER, null);
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.export"));  //$NON-NLS-1$
		imagePath = "resources/excel.png";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.excel")); //$NON-NLS-1$				
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				export(ExportType.EXCEL, null);
			}
		});
		// The copy button exists only for the CLIENT type. It reuses one CopyHelper, created on
		// first press.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText(Messages.getString("tooltip.manager.copy"));  //$NON-NLS-1$
			imagePath = "resources/copy.gif";
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText(Messages.getString("text.manager.copy")); //$NON-NLS-1$				
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (copyHelper == null)
						copyHelper = new CopyHelper();
					copyHelper.startHelper();
				}
			});
		}
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.save"));  //$NON-NLS-1$
		imagePath = "resources/savebig.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.savedft")); //$NON-NLS-1$				
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				export(ExportType.DEFAULTS, null);
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.calc")); //$NON-NLS-1$
		imagePath = "images/calc.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.calc")); //$NON-NLS-1$				
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showCalculator();
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.conthelp")); //$NON-NLS-1$
		imagePath = "resources/contextualhelp.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.conthelp")); //$NON-NLS-1$				
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showHelp(true);
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.help")); //$NON-NLS-1$
		imagePath = "resources/help.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("default.help")); //$NON-NLS-1$				
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showHelp(false);
			}
		});		
		// The print manager, query, stats and chart editor buttons are added only for the CLIENT
		// type.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText(Messages.getString("tooltip.manager.velaprint")); //$NON-NLS-1$
			imagePath = "images/pdf.gif"; //$NON-NLS-1$
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText("Vela Print Manager"); //$NON-NLS-1$				
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
						disabledMsg();
						return;
					}
					@SuppressWarnings("unused")
					SpoolUI ui = new SpoolUI(true, shell.getDisplay());
				}
			});
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText(Messages.getString("tooltip.manager.velaextender")); //$NON-NLS-1$
			imagePath = "images/query.gif"; //$NON-NLS-1$
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText("Vela eXtender"); //$NON-NLS-1$				
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
						disabledMsg();
						return;
					}
					@SuppressWarnings("unused")
					QuerySWTUI vqui = new QuerySWTUI(IDBQuery.QueryType.NORMAL, shell.getDisplay());
				}
			});
			// The toggle starts checked, but setting the selection in code does not fire the
			// listener; the panel is actually opened by buildExtensionVideo.
			if(IntViewEnvironment.isStatsPanel()) {
				it = new ToolItem(bar, SWT.CHECK);
				it.setToolTipText(Messages.getString("tooltip.manager.statspan")); //$NON-NLS-1$
				imagePath = "resources/excel.png"; //$NON-NLS-1$
				url = fsf.getURL(imagePath);
				if (url != null) {
					try {
						it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
					} catch (IOException e) {
						it.setText(Messages.getString("text.manager.statspan")); //$NON-NLS-1$				
					}
				}
				// The checked state is passed straight to toggleRight, so unchecking hides the
				// stats panel and checking shows it again.
				it.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						toggleRight(((ToolItem)event.getSource()).getSelection());
					}
				});
				it.setSelection(true);
			}
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText("Avvio Chart Editor");
			imagePath = "images/excel.gif"; //$NON-NLS-1$
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText("Avvio Chart Editor"); //$NON-NLS-1$				
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
						disabledMsg();
						return;
					}
					showChartEditor();
				}
			});
		}
	}
	
	/**
	 * The extension manager is told first, so it can fill or release cRight before the sash
	 * weights change.
	 */
	private void toggleRight(boolean selection) {
		
		manager.getExtensionMgr().toggleRightArea(selection, cRight);
		
		if (selection) 
			openRightPanel();
		else
			closeRightPanel();
	}
	
	private void loadCanvas() {
		// With the stats panel, sash2 splits the shell horizontally and the vertical sash becomes
		// its left child; without it, the vertical sash is placed directly in the shell.
		if(IntViewEnvironment.isStatsPanel()) {
			sash2 = new SashForm(shell, SWT.HORIZONTAL | SWT.BORDER);
			sash2.setLayoutData(new GridData(GridData.FILL_BOTH));
			sash2.setLayout(new FillLayout());
			sash = new SashForm(sash2, SWT.VERTICAL | SWT.BORDER);
		} else {
			sash = new SashForm(shell, SWT.VERTICAL | SWT.BORDER);		
		}
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		sash.setLayout(new FillLayout());
		// parseBoolean yields false when the attribute is missing, so full scrolling is off by
		// default.
		boolean flagweblay = Boolean.parseBoolean(manager.getAttributesProps().getProperty("WebLayoutFullScroll"));
		
        if (IntViewEnvironment.isFixedLayout() || flagweblay) {
    		// The ScrolledComposite expands cMain to fill its area and shows scrollbars once the
    		// area is smaller than the minimum size set by the resize handlers.
    		wrapper = new ScrolledComposite(sash, SWT.H_SCROLL | SWT.V_SCROLL);   
            cMain = new Canvas(wrapper, SWT.NONE);
            wrapper.setContent(cMain);
            wrapper.setExpandVertical(true);
            wrapper.setExpandHorizontal(true);
            // Forces the sash background onto its children, while cMain passes its own background
            // only to children that use the default.
            sash.setBackgroundMode(SWT.INHERIT_FORCE);
            cMain.setBackgroundMode(SWT.INHERIT_DEFAULT);
        } else {
        	cMain = new Canvas(sash, SWT.NONE);
        }

		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cMain.setLayout(layout);
		// On resize the child canvases of cMain are laid out again and the scroll minimum size is
		// recomputed, so the scrollbars follow the built screen.
		cMain.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}
			public void controlResized(ControlEvent e) {
				Control [] cs = cMain.getChildren();
				for (Control c: cs) {
					if (c instanceof Canvas)
						((Canvas) c).layout(true);
				}
				if (wrapper != null) {
					wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				}
			}
		});
		
		
	    // For WEB full-scroll, the minimum size depends on width. With a client area of 1000
	    // pixels, the sash is measured at 1000 wide, so no horizontal scrollbar appears; at 600
	    // pixels the natural size of cMain is used, so scrollbars appear.
	    if (wrapper != null && IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB && flagweblay) {
		        wrapper.addListener(SWT.Resize, event -> {
		            int width = wrapper.getClientArea().width;
		            if (width >= 800) {
		            	wrapper.setMinSize(sash.computeSize(width, SWT.DEFAULT));
		            } else {
		            	wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		            }
		        });
	    }

		// cBottom is the second child of the sash, so it matches the second weight below.
		cBottom = new Canvas(sash, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cBottom.setLayout(layout);
		cBottom.setBackgroundMode(SWT.INHERIT_DEFAULT);

		tCmdButtons = new ToolBar(cBottom, SWT.BORDER);
		tCmdButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A missing or non-numeric weight throws NumberFormatException, which reaches localInit
		// and ends the application with status 1.
		sash.setWeights(new int[] {
				Integer.parseInt(manager.getVideoProps().getProperty("bottom.weight1")),
				Integer.parseInt(manager.getVideoProps().getProperty("bottom.weight2")) });
		// cRight is created and then hidden at once; the 7:0 weights give the whole width to the
		// main area.
		if(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT && IntViewEnvironment.isStatsPanel()) {
			cRight = new Canvas(sash2, SWT.NONE);
			layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			cRight.setLayout(layout);
			closeRightPanel();
		}
	}
	
	/**
	 * The 5:2 weights give the stats panel about two sevenths of the width.
	 */
	public void openRightPanel() {
		cRight.setVisible(true);
		sash2.setWeights(new int[] {5,2});
	}
	
	public void closeRightPanel() {
		cRight.setVisible(false);
		sash2.setWeights(new int[] {7,0});
	}
	

	/**
	 * A new Display is created here, so this must run before anything else that uses dsp.
	 */
	private void loadShell() throws Exception {
		
		Properties p = manager.getVideoProps();
		dsp = new Display();
		// The WEB client gets a resizable shell without the standard title trim.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB)
			shell = new Shell(dsp, SWT.RESIZE);
		else
			shell = new Shell(dsp, SWT.SHELL_TRIM);
		// The saved position is kept only if some monitor contains it; otherwise the shell moves
		// to 0,0 but keeps the saved size. For example, x=3000 with a single 1920-wide monitor
		// opens at 0,0.
		if (!Boolean.parseBoolean(p.getProperty("shell.maximized"))) {
			int x = 0;
			int y = 0;
			int x1 = Integer.parseInt(p.getProperty("shell.x"));
			int y1 = Integer.parseInt(p.getProperty("shell.y"));
			for (Monitor mon : shell.getDisplay().getMonitors()) {
				if (mon.getBounds().contains(x1, y1)) {
					x = x1;
					y = y1;
					break;
				}
			}
			shell.setMaximized(false);
			shell.setBounds(x, y, Integer.parseInt(p.getProperty("shell.width")),
					Integer.parseInt(p.getProperty("shell.height")));
		} else
			shell.setMaximized(true);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		FileSystemFinder fsf = new FileSystemFinder();
		String imagePath = "resources/icon.png";
		URL url = fsf.getURL(imagePath);
		// If the icon resource is not found, the shell simply has no icon.
		if (url != null) {
			shell.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
		}
		GridLayout gl = new GridLayout(1, false);
		shell.setLayout(gl);
		// Closing the shell goes through ShellHandler to exit with status 0, so the geometry is
		// saved.
		shell.addShellListener(new ShellHandler());

	}

	/**
	 * The order of the cascades matters: loadActionsEditor later adds its item to menu.getItem(1),
	 * the second cascade built here.
	 */
	private void loadMenu() throws Exception {
		menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		MenuItem mi1 = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("default.file"), null, SWT.NULL); //$NON-NLS-1$
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		mi1.setMenu(fileMenu);
		// The accelerator is the CTRL modifier added to the key character; the label text only
		// shows the key name.
		MenuItem mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&"
				+ Messages.getString("default.print"), "Ctrl+p", SWT.CTRL + 'p'); //$NON-NLS-1$ //$NON-NLS-2$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				export(ExportType.PRINTER, null);
			}
		});
		mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("text.manager.xlsexport"),
				"Ctrl+x", SWT.CTRL + 'x'); //$NON-NLS-1$ //$NON-NLS-2$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				export(ExportType.EXCEL, null);
			}
		});
		mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("text.manager.savevals"),
				"Ctrl+s", SWT.CTRL + 's'); //$NON-NLS-1$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				export(ExportType.DEFAULTS, null);
			}
		});
		// Exit from the menu uses status 0, so window size, position and sash weights are saved.
		mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("default.exit"),
				"Alt+F4", SWT.ALT + SWT.F4); //$NON-NLS-1$ //$NON-NLS-2$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				exit(0);
			}
		});
		MenuItem mi2 = VideoBuilder.buildMItem(menu, SWT.CASCADE, "&" + Messages.getString("default.modify"), null, //$NON-NLS-1$
				SWT.NULL); 
		Menu propsMenu = new Menu(shell, SWT.DROP_DOWN);
		mi2.setMenu(propsMenu);
		mifill = VideoBuilder.buildMItem(propsMenu, SWT.PUSH, "&" + Messages.getString("default.property"), null,
				SWT.NULL); 
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Editing properties is refused on the WEB client, with an information box.
				if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
					disabledMsg();
					return;
				}
				properties();
			}
		});
		MenuItem mi3 = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("default.questionmark"), null, //$NON-NLS-1$
				SWT.NULL); //$NON-NLS-1$		
		Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
		mi3.setMenu(helpMenu);
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.conhelp"), null,
				SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				showHelp(true);
			}
		});
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.generalhelp"), null,
				SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				showHelp(false);
			}
		});
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.license"), null,
				SWT.NULL); //$NON-NLS-1$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				license();
			}
		});
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.about"), null,
				SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		mifill.addSelectionListener(new SelectionListener() { //$NON-NLS-1$
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				about();
			}
		});

	}

	/**
	 * All export actions go through the manager. objs is null except for COPY, which passes the
	 * four rectangle coordinates from CopyHelper; errors are shown but are not fatal.
	 */
	private void export(ExportType expTyp, Object [] objs) {
		
		try {
			manager.exportVideo(expTyp, objs);
		} catch (Exception e) {		
			showErrMsgBox(e);
		}
		
	}
	
	private void license() {
		LicenseDialog lm = new LicenseDialog(shell, LicenseDialog.ProductName.INTVIEW);
		lm.open();
	}
	
	private void about() {
		MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		mb.setMessage(String.format(Messages.getString("text.manager.aboutdtl"),VERSION)); //$NON-NLS-1$
		mb.setText(Messages.getString("text.manager.info")); //$NON-NLS-1$
		mb.open();
	}

	/**
	 * Changes are written back only when the dialog returns true; a failure while saving is fatal.
	 */
	private void properties() {
		
		IntViewVideoProperties ivvp =  new IntViewVideoProperties(shell);
		if (ivvp.open(propsMgr)) {
			try {
				propsMgr.storeToProperties(manager.getAttributesProps());
				manager.saveAttributesProperties();
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
		}

		
	}

	/**
	 * The manager and properties are closed first, then the window shell, cursors, main shell and
	 * display are disposed. Disposal exceptions are ignored so that VideoBuilder.closeApp is
	 * always reached with the given status.
	 */
	private void exit(int status) {

		//Salva parametri
		if (status == 0)
			saveVideoStatus();
		
		if (manager != null)
			manager.close();

		if (propsMgr != null)
			propsMgr.close();
		
		try {

			if (!(window.getDShell().isDisposed())) {
				window.getDShell().dispose();
			}
			//Cursori
			VideoBuilder.disposeResource(normalCursor);
			VideoBuilder.disposeResource(waitCursor);
			VideoBuilder.disposeResource(helpCursor);
			VideoBuilder.disposeResource(copyCursor);
			if (!(shell.isDisposed()))
				shell.dispose();
			// On the WEB client the display is left undisposed.
			if (!(dsp.isDisposed()) && IntViewEnvironment.CLIENT_TYPE != IntViewClientType.WEB)
				dsp.dispose();
		} catch (Exception e) {
		}
		VideoBuilder.closeApp(status);
		
	}

	/**
	 * Writes the same keys that loadShell and loadCanvas read at the next start; failures are only
	 * printed, so shutdown continues.
	 */
	private void saveVideoStatus() {
		
		try {
			Properties p = manager.getVideoProps();
			p.setProperty("shell.maximized", Boolean.toString(shell.getMaximized()));
			Rectangle r = shell.getBounds();
			p.setProperty("shell.x", Integer.toString(r.x));
			p.setProperty("shell.y", Integer.toString(r.y));
			p.setProperty("shell.width", Integer.toString(r.width));
			p.setProperty("shell.height", Integer.toString(r.height));
			// getWeights returns the relative weights, which setWeights at startup accepts
			// unchanged.
			p.setProperty("bottom.weight1", Integer.toString(sash.getWeights()[0]));
			p.setProperty("bottom.weight2", Integer.toString(sash.getWeights()[1]));
			manager.saveVideoProperties();
		} catch (Exception e) {	
			e.printStackTrace();
		}
		
	}

	/**
	 * Treats a shell close like the exit menu item.
	 */
	class ShellHandler extends ShellAdapter {
		public void shellClosed(ShellEvent event) {
			exit(0);
		}
	}
	
	/**
	 * Protected factories that give the video manager the main canvas and the export manager the
	 * shell.
	 */
	protected VideoManager loadVideoManager() {
		return new VideoManager(this, cMain);
	}
	
	protected ExportManager loadExportManager() {
		return new ExportManager(shell);
	}

	
	/*
	 * Interfaccia di manager, gestione
	 */
	
	public void systemShutdown(ManagerEvent me) {
		// A shutdown requested by the manager saves the window state as a normal exit.
		exit(0);	
	}

	public void systemStartup(ManagerEvent me) {
		// The shell is only shown when the manager reports startup, not when it is built.
		shell.open();
	}
	
	/**
	 * Runs on the UI thread and blocks inside its own readAndDispatch loop until the screen is
	 * posted, so the manager gets control back only after the user submits.
	 */
	public void manageVideo(ManagerEvent me) {
		
		//Imposta cursore normale per messaggi
		shell.setCursor(normalCursor);
		
		// Each pass builds, runs and unloads one screen; the do-while repeats only after a subfile
		// post has set isFakePost.
		do {
			//Conserva flag video corrente
			isInWindow  = me.getVideoRec().isInWindow();
			//Elimina vecchi controlli
			try {
				// Only the canvas that will receive the new screen is cleared; a window screen
				// leaves the main screen's controls in place underneath it.
				Control [] ac = null;
				if (isInWindow)
					ac = window.getCMain().getChildren();
				else
					ac = cMain.getChildren();
				for(Control c: ac)
					if (!c.isDisposed())
						c.dispose();
			} catch (Exception e) {
			}
			// A main-shell screen hides a secondary window left over from an earlier window
			// screen.
			if (!isInWindow && window.getDShell().isVisible())
				window.getDShell().setVisible(false);
			//Calcola canvas da utilizzare
			Canvas loadCanv = null;
			Font manFnt = null;
			if (isInWindow) {
				loadCanv = window.getCMain();
				// A window screen takes its font from the first child of cMain, so it needs a
				// screen already built on the main canvas.
				manFnt = cMain.getChildren()[0].getFont();
			} else
				loadCanv = cMain;
			if (isInWindow) {
				//Apre la finestra in condizioni particolari
				if (!window.getDShell().isVisible())
					window.getDShell().setVisible(true);
				//Calcola la posizione della finestra rispetto al video principale
				Composite cp = cMain;
				// Adds the locations of cMain and each ancestor up to the shell, whose location is
				// in screen coordinates, then adds the trim. For example, cMain at 0,0 in a sash
				// at 5,40, in a shell at 100,50 that is 816x659 with an 800x600 client area, gives
				// 121,149.
				int relX = 0;
				int relY = 0;
  				while (cp != null) {
					relX = relX + cp.getLocation().x; 
					relY = relY + cp.getLocation().y;
					cp = cp.getParent();
				}
				relX = relX + shell.getSize().x - shell.getClientArea().width;
				relY = relY + shell.getSize().y - shell.getClientArea().height;
				Font fnt = cMain.getChildren()[0].getFont();
				// Negative offsets fall back to fixed values of 5 and 30 pixels.
				if (relX < 0)
					relX = 5;
				if (relY < 0)
					relY = 30;
				window.setSize(me.getVideoRec().getWindowCoor(), fnt, relX, relY);
			}
			//Costruisce video
			try {
				// Old command buttons and the old message are cleared before buildVideo adds the
				// new screen's ones.
				clearButtonAndMessages();
				IntViewEnvironment.buildVideo(loadCanv, me.getVideoRec(), manFnt, isInWindow);
				loadCanv.layout(true);
				// After a main screen is built, the scroll range is recomputed and the view
				// scrolls back to the top left.
				if (!isInWindow && wrapper != null) {
					wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					wrapper.setOrigin(0, 0);
				}
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
			//Flag di post
			me.getVideoRec().addPostListener(this);
			//Apre Shell se necessario
			if (isInWindow)
				window.getDShell().open();
			//Processa vari eventi SWT o attende
			isPost = false;
			// Both flags are cleared before each loop, so a post from an earlier pass cannot end
			// this one.
			isFakePost = false;
			// The loop ends when a post arrives or when the shell that holds the target canvas is
			// disposed.
			while (!(loadCanv.getShell().isDisposed()) && !isPost) {
				
				// Chart shells are activated from inside the loop so they come to the front after
				// showChart has opened them.
				if (chartShell != null) {
					for (Shell s : chartShell) {
						s.setActive();
					}
					chartShell = null;
				}
				// For OUTPUT events the loop ends as soon as the event queue is empty, instead of
				// sleeping until a post.
				if (!(dsp.readAndDispatch())) {
					if (me.getEvtType() == ManagerEvent.EventType.OUTPUT)
						break;
					dsp.sleep();
				}
			}
			//Delete del flag di post
			me.getVideoRec().removePostListener(this);
			//Distrugge video
			try {
				// Unloading is fatal on error, like building.
				IntViewEnvironment.unloadVideo(loadCanv, me.getVideoRec());
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
		} while (isFakePost);

		//Imposta cursore di attesa 
		shell.setCursor(waitCursor);
		
	} 
	
	/**
	 * Clears whichever toolbar getCmdButtons returns and the main message label; exceptions, such
	 * as a message label that does not exist yet, are ignored.
	 */
	private void clearButtonAndMessages() {
		try {
			if (getCmdButtons() != null)
				for (ToolItem c : getCmdButtons().getItems())
					c.dispose();
			lPgmMessages.setText("");
		} catch (Exception e) {
		}
	}

	@Override
	public void videoPost(PostEvent pe) {
		if (pe.getPostType() == AS400PostType.SUBFILE_POST) {
			try {
				manager.reloadCurrentVideo();
				isFakePost = true;
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
		}
		isPost = true;
	}
	
	public IntView getManager() {
		return manager;
	}

	@Override
	public void handleMessage(CtrlMessagelEvent ce) {
		
		final String msg = ce.getMessag();
		final ControlBufferType bTyp = ce.getBType();
		
		shell.getDisplay().syncExec(new Runnable () {
			public void run() {
				// Each buffer type maps to an icon; any other type gets a plain OK box.
				int style = SWT.OK;
				switch (bTyp) {
					case MSG_INFO:
						style |= SWT.ICON_INFORMATION;
						break;
					case MSG_WARNING:
						style |= SWT.ICON_WARNING;
						break;
					case MSG_ERROR:
						style |= SWT.ICON_ERROR;
						break;
					default:
						break;
				}
				MessageBox mb = new MessageBox(shell, style);
				mb.setMessage(msg);
				mb.setText(Messages.getString("default.message"));	
				mb.open();
			};
		});
		
	}
	

	/**
	 * Tab 0 is always the default tab holding the message area, followed by one tab for each
	 * extension that reports itself as a video extension. Every extension gets its toolbar and
	 * menu hooks, including those without a tab.
	 */
	protected void buildExtensionVideo() {
		
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT && IntViewEnvironment.isStatsPanel()) {
			// Here the stats panel is actually opened, since setting the toggle's selection in
			// loadBar did not fire its listener.
			toggleRight(true);
		}
		CTabItem itm = new CTabItem(tBottomFolder, SWT.NULL);
		itm.setText(Messages.getString("text.manager.default"));
		cDefault = new Canvas(tBottomFolder, SWT.NULL);
		cDefault.setLayoutData(new GridData(GridData.FILL_BOTH));
		cDefault.setLayout(new GridLayout(1, false));
		addMsgArea(cDefault);
		itm.setControl(cDefault);
		// Maps extension tabs to their extensions; the default tab has no entry, so lookups for it
		// return null.
		final HashMap<CTabItem, GenericExtension> correl = new HashMap<CTabItem, GenericExtension>(); 
		Vector<GenericExtension> ext = manager.getExtensionMgr().getExtensions();
		for (GenericExtension g : ext) {
			g.loadHooks(tTopButtons, window.getTopButtons(), menu);
			if (!g.isVideoExtension())
				continue;
			itm = new CTabItem(tBottomFolder, SWT.NULL);
			itm.setText(g.getDescription());
			Control cm = g.getVideoControl(tBottomFolder);
			itm.setControl(cm);
			correl.put(itm, g);
		}
		tBottomFolder.setSelection(0);
		// Called after the menu and bar exist, because it adds an item to the second menu cascade.
		loadActionsEditor();
		tBottomFolder.addSelectionListener(new SelectionListener() {
			// A default selection, such as a double click, on an attached, detachable extension
			// tab moves that extension into its own window. The extension is deactivated first,
			// and the folder goes back to the default tab.
			public void widgetDefaultSelected(SelectionEvent event) {
				if (!(event.widget instanceof CTabFolder))
					return;
				int i = ((CTabFolder)event.widget).getSelectionIndex();
				//Find di un elemento diverso dallo zero (di default)?
				if (i < 1) 
					return;
				CTabItem c = ((CTabFolder)event.widget).getItem(i);
				//Estensione presente ?
				GenericExtension ge = correl.get(c);
				if (ge == null)
					return;
				//Estensione attaccata?
				if (!(ge.isAttached()))
					return;
				//Estensione scollegabile?
				if (!(ge.isDetacchable()))
					return;
				//Disattiva l'estensione nella dft
				try {
					if (ge.isActive())
						ge.deactivateExtension(tTopButtons, menu);
					@SuppressWarnings("unused")
					GenericExtensionVideo gv = new GenericExtensionVideo(ge, ((CTabFolder)event.widget).getItem(i));
					((CTabFolder)event.widget).setSelection(0);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
			// On a normal selection, all attached active extensions are deactivated first, so at
			// most one attached extension stays active. Then the chosen one is activated; a
			// detached extension sends the selection back to tab 0.
			public void widgetSelected(SelectionEvent event) {
				if (!(event.widget instanceof CTabFolder))
					return;
				int i = ((CTabFolder)event.widget).getSelectionIndex();
				if (i == -1)
					return;
				CTabItem c = ((CTabFolder)event.widget).getItem(i);
				//Disattiva tutte le altre
				Collection<GenericExtension> col = correl.values();
				for (GenericExtension ge: col) {
					if (ge.isActive() && ge.isAttached()) {
						ge.deactivateExtension(tTopButtons, menu);
					}
				}
				//Diversa dalla prima ?
				GenericExtension ge = correl.get(c);
				if (ge == null)
					return;
				if (!(ge.isAttached())) {
					((CTabFolder)event.widget).setSelection(0);
					return;
				}
				try {
					ge.activateExtension(tTopButtons, menu);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});

	} 
	
	/**
	 * The message label uses the label's first font entry enlarged by four points; a 9-point font
	 * becomes 13.
	 */
	private void addMsgArea(Canvas canv) {
		lPgmMessages = new Label(canv, SWT.BORDER);
		lPgmMessages.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lPgmMessages.setToolTipText(Messages.getString("tooltip.manager.msgs")); //$NON-NLS-1$
		Font f = lPgmMessages.getFont();
		FontData fd = new FontData(f.getFontData()[0].getName(), f.getFontData()[0].getHeight() + 4, f.getFontData()[0].getStyle());
		f = VideoBuilder.getFont(shell.getDisplay(), fd);
		lPgmMessages.setFont(f);
	}
	
	/**
	 * Returns the toolbar of whichever shell the current screen is in.
	 */
	public ToolBar getCmdButtons() {
		
		return (isInWindow?window.getCmdButtons():tCmdButtons);
		
	}

	/**
	 * Writes to the secondary window or to the main label, following isInWindow.
	 */
	public void setPgmMessage(String message) {
		
		if (isInWindow)
			window.setPgmMessage(message);
		else
			lPgmMessages.setText(message);
		
	}

	@Override
	public void showChart(ChartEvent ce) {

		try {
			
			ChartViewer cv = new ChartViewer(ce.getChart(), shell);
			if (chartShell == null)
				chartShell = new Shell[1];
			else
				chartShell = Arrays.copyOf(chartShell, chartShell.length+1);
			chartShell[chartShell.length-1] = cv.open();
			
		} catch (Exception e) {
			
			showErrMsgBox(e);
		}
		
	}

	/**
	 * Does nothing if the bar has not been built yet.
	 */
	protected void setSessName(String name) {
		if (sessName==null)
			return;
		sessName.setText(name);
		sessName.pack(true);
	}

	/**
	 * True when either the main shell or the secondary window shell is the display's active shell.
	 */
	public boolean isActive() {
		
		if (shell.getDisplay().getActiveShell() == shell || shell.getDisplay().getActiveShell() == window.getDShell())  
			return true;
		return false;
	}

	/**
	 * The calculator reports its result back through calcReturnValue, because this object is
	 * registered as its listener.
	 */
	private void showCalculator() {
		CalculatorUI cal = new CalculatorUI(cMain);
		cal.addCalculatorListener(this);
		cal.open();		
	}
	
	/**
	 * Opens the chart editor with the manager's SQL system agent; errors are only printed.
	 */
	private void showChartEditor() {
		ChartTest ce = new ChartTest(shell);
		try {
			ce.passaDati("", "pie", manager.getSqlSystemAgent() );
			ce.open();
			
		} catch (IntViewException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Breadth-first search below cMain for the control holding focus; it returns null when focus
	 * is elsewhere, including in the secondary window.
	 */
	private Control getFocusControl() {
		 Vector<Composite> vc = new Vector<Composite>();
		 vc.add(cMain);
		 while (!(vc.isEmpty())) {
			 Control [] children = vc.get(0).getChildren();
			 vc.remove(0);
			 for (Control child : children) {
				 if (child.isFocusControl())
					 return child;
				 if (child instanceof Composite)
					 vc.add((Composite) child);
			 }		 
		 }
		 return null;
	}

	/**
	 * Removes every '.' from the calculator value, so "12.500" becomes "12500".
	 */
	public void calcReturnValue(CalculatorEvent ce) {
		String dv = "";
		for (char element : ce.getValueStr().toCharArray()) {
			if (element != '.')
				dv = dv + element;
		}
		dv = dv.replace(".", "");
		if (dv == null)
			return;
		final Control fc = getFocusControl();
		// The value is written only into a focused Text that is both enabled and editable;
		// otherwise it is dropped.
		if (fc != null && fc instanceof Text) {
			if (fc.getEnabled() && ((Text)fc).getEditable())
				((Text)fc).setText(dv);
		}
	}

	//Aiuto in linea: se contextual true, utilizza i controlli
	private void showHelp(boolean contextual) {
		
		// Contextual help arms a display-wide MouseDown filter. The next click anywhere is
		// consumed with doit=false, the filter removes itself, the cursor is reset, and help opens
		// for the clicked control.
		if (contextual) {
			//Se cursore non esiste, lo crea
			if (helpCursor == null) 
				helpCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_HELP);
			//Imposta cursore
			shell.setCursor(helpCursor);
			//Se listener per help online non esiste, lo crea
			if (helpListener == null) {
				helpListener = new Listener() {
					public void handleEvent(Event event) {
						//Apre una finestra ipertesto sull'help dell'oggetto richiesto
						try {
							event.doit = false;
							shell.setCursor(normalCursor);
							dsp.removeFilter(SWT.MouseDown, helpListener);
							HelpViewer hw = new HelpViewer(shell);
							if (!(event.widget instanceof Control))
								throw new HelpException(ExceptionType.WARNING, Messages.getString("error.manager.helpnoprv"), null);  //$NON-NLS-1$
							Control c = (Control)event.widget;
							// A click on a part of a CustCComboCli is redirected to the combo
							// itself, so help is looked up for the whole widget.
							if (c.getParent() instanceof CustCComboCli)
								c = c.getParent();
							hw.open(manager.getHelpObj(c), manager.getExtensionMgr().getEnvHelpFilesPath());
						} catch (Exception e) {
							showErrMsgBox(e);
						} 
					}
				};
			}
			dsp.addFilter(SWT.MouseDown, helpListener);
		} else {
			//Apre una finestra ipertesto sull'help generale
			try {
				// General help passes null to getHelpObj, meaning no specific control.
				HelpViewer hw = new HelpViewer(shell);
				hw.open(manager.getHelpObj(null), manager.getExtensionMgr().getEnvHelpFilesPath());
			} catch (Exception e) {
				showErrMsgBox(e);
			}
		}
		
	}
	
	/**
	 * Voce "Azioni del campo" del menu Modifica, solo per gli amministratori del database delle
	 * estensioni (se il controllo non riesce la voce non c'e')
	 */
	private void loadActionsEditor() {
		// Any exception during the admin check is treated as not admin, so the menu item is simply
		// not added.
		try {
			ExtensionManager em = manager.getExtensionMgr();
			if (!em.getAgent().checkIsAdmin(em.getProps().getProperty(ExtensionManager.PROPS_SQL_USER)))
				return;
		} catch (Exception e) {
			return;
		}
		// menu.getItem(1) is the second cascade built in loadMenu.
		MenuItem mi = VideoBuilder.buildMItem(menu.getItem(1).getMenu(), SWT.PUSH, "&" + Messages.getString("text.actions.modactfld"), null, SWT.NULL);
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				editActions();
			}
		});
	}

	//Editor delle azioni del campo con il fuoco: le azioni memorizzate vanno subito nel suo menu
	private void editActions() {
		// Uses the field whose control has focus in the main canvas and lists all SQL user names
		// for the editor; if the editor returns false, nothing is reloaded.
		try {
			VideoField vf = manager.getVideoMgr().getFieldByControl(getFocusControl());
			if (vf == null)
				throw new ActionException(ExceptionType.WARNING, Messages.getString("error.manager.actfld"), null);
			SqlAgent sa = manager.getExtensionMgr().getAgent();
			SqlUser[] su = sa.getSqlUsers();
			String[] users = new String[su.length];
			for (int i = 0; i < su.length; i++)
				users[i] = su[i].getName();
			ActionsMgrEditor ame = new ActionsMgrEditor(shell, sa, users);
			if (!ame.open(manager.getAsUser(), vf.getFieldName(), vf.getFather().getRecordName(), vf.getFather().getFather().getVideoName()))
				return;
			manager.getExtensionMgr().loadActions(Arrays.asList(vf));
			Control c = vf.getCustomWidgetAttached().getInternalWidget();
			// A popup menu is attached only if the field now has actions and has no menu yet, so
			// repeated edits do not add another menu.
			if (vf.getActions() != null && c.getMenu() == null) {
				vf.getCustomWidgetAttached().connectActions(new CustomActionVideo(vf));
				c.setMenu(new Menu(c.getShell(), SWT.POP_UP));
			}
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Shown for functions that are not available on the WEB client.
	 */
	private void disabledMsg() {
		
		MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		mb.setMessage(Messages.getString("message.manager.functnoweb"));
		mb.setText(Messages.getString("text.manager.infomsg"));
		mb.open();		
	}

	public boolean isConnected() {
		return connected;
	}

	/*
	 * Classi di utilita'
	 */
	
	private class CopyHelper implements Listener, PaintListener {
		private boolean inCopy = false;
		private int startX = 0;
		private int stopX = 0;
		private int startY = 0;
		private int stopY = 0;
		private Canvas main = null;
		public CopyHelper() {
			inCopy = false;
			main = null;
		}
		public void startHelper() {
			main = null;
			// main is the first Canvas child of the current screen's canvas, in either shell.
			Control [] cs = (isInWindow?window.getCMain().getChildren():cMain.getChildren());
			for (Control c : cs) {
				if (c instanceof Canvas) {
					main = (Canvas) c;
					break;
				}
			}
			// Pressing copy again while a selection is armed tears down the old filters first, so
			// listeners are not added twice.
			if (inCopy)
				stopHelper();
			inCopy = true;
			startX = 0;
			stopX = 0;
			startY = 0;
			stopY = 0;
			if (copyCursor == null)
				copyCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_CROSS);
			if (isInWindow)
				window.getDShell().setCursor(copyCursor);
			else
				shell.setCursor(copyCursor);
			// A display filter receives mouse events for every widget, not only main, so the press
			// can start on any control.
			dsp.addFilter(SWT.MouseDown,this);
		}
		public void stopHelper() {
			// Removes all three filters even if only MouseDown was added, and restores the normal
			// cursor on the shell in use.
			if (!main.isDisposed()) {
				main.removePaintListener(this);
				main.redraw();
			}
			dsp.removeFilter(SWT.MouseDown,this);
			dsp.removeFilter(SWT.MouseUp,this);
			dsp.removeFilter(SWT.MouseMove,this);
			if (isInWindow)
				window.getDShell().setCursor(normalCursor);
			else
				shell.setCursor(normalCursor);
			inCopy = false;
		}
		private void mouseDown(Event e) {
			dsp.addFilter(SWT.MouseUp, this);
			dsp.addFilter(SWT.MouseMove, this);
			main.addPaintListener(this);
			int [] coord = interpolate(e,main);
			startX = coord[0];
			startY = coord[1];
		}
		/**
		 * Converts event coordinates into base's coordinates by adding each widget's location up
		 * to base. For example, a click at 3,4 in a Text at 50,20 inside base gives 53,24.
		 */
		private int[] interpolate(Event e, Canvas base) {
			int [] coord = new int [2];
			coord[0] = e.x;
			coord[1] = e.y;
			if (e.widget != base && e.widget instanceof Control ) {
				Control w = (Control) e.widget;
				while (w != null && w != base) {
					coord[0] = coord[0] + w.getLocation().x;
					coord[1] = coord[1] + w.getLocation().y;
					w = w.getParent();
				}
			}
			return coord;
		}
		private void mouseUp(Event e) {
			stopHelper();
			// The order is start x, start y, stop x, stop y. A press and release without movement
			// leaves stop at 0,0, as startHelper reset it.
			Object [] objs = new Object [4];
			objs[0] = startX;
			objs[1] = startY;
			objs[2] = stopX;
			objs[3] = stopY;
			export(ExportType.COPY, objs);	
		}
		private void mouseMove(Event e) {
			int [] coord = interpolate(e,main);
			stopX = coord[0];
			stopY = coord[1];
			if (!main.isDisposed())
				main.redraw();
		}
		public void paintControl(PaintEvent e) {
			e.gc.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			// Outlines the area from the press point to the current pointer in black.
			e.gc.drawRectangle(startX, startY, stopX - startX, stopY - startY);
		}
		public void handleEvent(Event event) {
			// The same object is registered for all three mouse types, so the event type selects
			// the step.
			switch (event.type) {
				case SWT.MouseDown:
					mouseDown(event);
					break;
				case SWT.MouseUp:
					mouseUp(event);
					break;
				case SWT.MouseMove:
					mouseMove(event);
					break;
			}
		}
	};
}
