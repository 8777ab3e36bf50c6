package com.pelladex.print.server;

import com.pelladex.common.business.PropertyManager;

import java.io.InputStream;
import java.net.URL;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Interfaccia grafica per il server di stampa
 * @see SelectionListener
 */
public class SpoolServerUI implements SelectionListener{
	public static int WIDTH=700;
	public static int HEIGHT=450;
	private Shell shell=null;
	private Display display=null;
	private PropertyManager propMgr=null;
	private Table table1=null;
	private SpoolServerThread st=null;
	private Button showProp=null;
	private Button isVerbose=null;	//se è a true visualizzo anche le info
	private String serverName=null;
	
	private Color colorErr=null;	//colore di riga in caso di errore
	
	//elementi di system tray
	private Tray tray=null;
    private TrayItem trayItem = null;
    private Image[] trayImages = null;

    private String[] trayTips = new String[] {
        "Vela Print Server\nStato Inattivo",
        "Vela Print Server\nElaborazione in Corso",
        "Vela Print Server\nTrovato Errore!!!!"};

    
    
	/**
	 * Funzione main dell'interfaccia grafica che avvia il server
	 * @param args
	 */
	public static void main(String[] args) {
		String srv=args.length>0?args[0]:null;
		new SpoolServerUI(srv);
	}

	
	
	/**
	 * Costuttore dell'interfaccia grafica a cui può essere passato il nome del server
	 * @param serverName Può essere null e all'apertura verrà chiesto di quale server si intende partire
	 */
	public SpoolServerUI(String serverName) {
		this.serverName=serverName;
		// The constructor runs the SWT event loop and returns only after the shell is disposed. It
		// then disposes the display.
		init();
		//Pump
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
	
	/**
	 * Carica la finestra di dialogo
	 */
	private void loadUI() {
		colorErr=display.getSystemColor(SWT.COLOR_RED);

		//carico l'icona quale server
		shell.setImage(new Image(display,getImageData("images/server.gif")));
		
		//carico le icone per la system tray
        trayImages = new Image[3];

        // The index order must match trayTips (0 idle, 1 working, 2 error), because showEvent uses
        // the same index for both.
        trayImages[0] = new Image(display, getImageData("icons/serveri.ico"));
        trayImages[1] = new Image(display, getImageData("icons/serverw.ico"));
        trayImages[2] = new Image(display, getImageData("icons/servere.ico"));

        
        
		//recupero l'istanza del gestore proprietà
		propMgr=new PropertyManager(shell);
		
		//layout principale finestra
		GridLayout layout=new GridLayout(2,false);
		layout.marginWidth=4;
		shell.setLayout(layout);
		
		//carico i controlli
		//button proprietà
		showProp=new Button(shell,SWT.PUSH);
		showProp.setText("Proprietà");
		showProp.addSelectionListener(this);
		
		isVerbose=new Button(shell,SWT.CHECK);
		isVerbose.setText("Log verbose");
		isVerbose.setToolTipText("Visualizza i messaggi dettagliati di log");
		
		//tabella elenco
		createTable();
		
		//assegno i listener
		shell.addShellListener(new ShellHandler());
	}
	
	/**
	 * Ricerca il percorso del file per le risorse e ne carica l'immagine
	 * @param filename il percorso e nome del file
	 * @return i dati dell'immagine
	 */
	private ImageData getImageData(String filename) {
		try {
			// A missing resource makes this method print the error and return null.
			ClassLoader cl=SpoolServerUI.class.getClassLoader();
			URL url=cl.getResource(filename);
			try(InputStream is=url.openStream()) {
				return new ImageData(is);
			}
		}catch(Exception e) {
			System.out.println(e.toString());
			return null;
		}
	}

	/**
	 * Attiva la finestra per la gestionedei parametri di stampa
	 */
	private void propertyChanger() {
		try {
			propMgr.loadProperty(true,false,true);
			MessageBox mb=new MessageBox(shell,SWT.ICON_WARNING|SWT.OK);
			mb.setMessage("Attenzione! qulora il servizio sia attivo riavviarlo per attivare le nuove proprietà!");
			mb.open();
		}catch(Exception e) {
			MessageBox mb=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			mb.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
			mb.open();
			// A failure while editing properties ends the application.
			System.exit(0);
		}
	}
	
	
	public void finalize() throws Throwable {
		if(shell!=null)
		if(!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}
	
	
	/**
	 * Inizializza l'interfaccia grafica
	 */
	private void init() {
		Display.setAppName("Vela Print server Interface 4.0.3");
        display = new Display();
        shell = new Shell(display,SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE);

		shell.setText("Vela Print server Interface 4.0.3");

		shell.setSize(WIDTH,HEIGHT);	//dimensioni totali della finestra

		loadUI();
		
		loadTray();
		
		// The chooser may return null when cancelled. In that case appClose disposes the shell, so
		// the event loop in the constructor exits at once.
		if(serverName==null)
			serverName=requestServerName();

		//se non ho settato annulla non partirà ne il server ne l'interfaccia grafica
		if(serverName!=null) {
			shell.setText(shell.getText()+"@"+serverName);
			loadServer();
			
			//mostro la finestra
			shell.open();
		}else appClose();
	}
	

   
    private String requestServerName() {
    	SpoolServerChoser ssc=new SpoolServerChoser(shell);
		return ssc.open();
    	
    }
	
    
    /**
     * Carica gli elementi di system tray
     */
    private void loadTray() {
        tray = shell.getDisplay().getSystemTray();
        // Without a system tray, trayItem stays null and showEvent skips the icon updates.
        if (tray == null) {
          System.out.println("The system tray is not available");
        } else {
          trayItem = new TrayItem(tray, SWT.NONE);
          trayItem.setToolTipText(trayTips[0]);
  		
          //carico il menu nella system tray
          final Menu menu = new Menu(shell, SWT.POP_UP);
          MenuItem mi=new MenuItem(menu,SWT.PUSH);
          mi.setText("Mostra");
          mi.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) {
        		if(!shell.isVisible())
        			shell.setVisible(true);
        	}
      		});
          mi=new MenuItem(menu,SWT.PUSH);
          mi.setText("Nascondi");
          mi.addListener(SWT.Selection, new Listener() {
          	public void handleEvent(Event event) {
          		if(shell.isVisible())
          			shell.setVisible(false);
          	}
        		});          
          mi=new MenuItem(menu,SWT.PUSH);
          mi.setText("Esci");
          mi.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) {
        		appClose();
        	}
      		});          
          trayItem.addListener(SWT.MenuDetect, new Listener() {
              public void handleEvent(Event event) {
                menu.setVisible(true);
              }
            });
          //il doppio click sull'icona mostra o nasconde la finestra
          trayItem.addListener(SWT.DefaultSelection, new Listener() {
              public void handleEvent(Event event) {
              	shell.setVisible(!shell.isVisible());
              }
            });
          // The tray starts with the window icon rather than trayImages[0], although its tooltip
          // already says idle.
          trayItem.setImage(new Image(display,getImageData("images/server.gif")));
        }
    }
    
	
	/**
	 * Carica il server che gestisce i processi ed il connettore dei client
	 */
	private void loadServer() {
		// The server thread is a daemon so that it does not keep the process alive after the UI
		// exits.
		st=new SpoolServerThread(this);
		st.setDaemon(true);
		st.start();		
	}
	
	
	/**
	 * Gestisce il listener che segue la richiesta di chiusura dell'applicativo
	 * @see ShellListener
	 */
	class ShellHandler implements ShellListener {
		public void shellActivated(ShellEvent event){
			
		}
		public void shellClosed(ShellEvent event) {
			MessageBox mb=new MessageBox(shell,SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL);
			mb.setText("Conferma chiusura");
			mb.setMessage("Attenzione, chiudendo il programma verrà perso il log degli eventi, continuare?");
			int res=mb.open();
			// Cancel vetoes the close. Otherwise the server and tray are released before the
			// process exits.
			if(res==SWT.CANCEL) {
				event.doit=false;
				return;
			}
			appClose();
			//chiudo il programma
			System.exit(0);
		}
		public void shellDeactivated(ShellEvent event) {}
		public void shellDeiconified(ShellEvent event) {}
		public void shellIconified(ShellEvent event) {}
	}
	
	
	
	
	/**
	 * Crea la tabella contentente i log degli eventi
	 */
	private void createTable(){
	    int style=SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL|SWT.FULL_SELECTION|SWT.HIDE_SELECTION;
	    table1=new Table(shell,style);
	    GridData gridData=new GridData(GridData.FILL_BOTH);
	    gridData.horizontalSpan=2;
	    table1.setLayoutData(gridData);
	    table1.setLinesVisible(true);
	    table1.setHeaderVisible(true);
	    TableColumn column=new TableColumn(table1,SWT.NONE);
	    // The column is wider than the 700-pixel window, so long events scroll horizontally.
	    column.setWidth(900);
	    column.setText("Evento log");
	}
	
	/**
	 * Mostra l'evento nel log a schermo e aggiorna lo stato della system tray
	 * @param evt rappresenta il log dell'evento (eventualmente con indicazione dello stato)
	 * @param rel spiega se è un evento rilevante (errore, info...) o riepilogativo (inizio stampa ...), se non è rilevante viene scritto solo se attivo in verbose
	 */
	public void showEvent(String evt,boolean rel) {
		final String logT=evt;
		final boolean relevant=rel;
		// syncExec runs the update on the UI thread and blocks the calling thread until it
		// completes.
		display.syncExec(new Runnable() {
			public void run() {
				//gestisco il colore della system tray, se disponibile
				if(trayItem!=null) {
					// The error icon is set for "Destinatario:" lines without the success text,
					// lines ending in "- 500", and lines starting with "MERR". It is sticky: the
					// working and idle branches run only while the tooltip is not the error one,
					// and nothing in this class clears it.
					if(((logT.startsWith("Destinatario:"))&&(!logT.contains("Messaggio inviato correttamente")))||(logT.endsWith("- 500"))||(logT.startsWith("MERR"))){
						trayItem.setToolTipText(trayTips[2]);
				        trayItem.setImage(trayImages[2]);
					}else if((!trayItem.getToolTipText().equals(trayTips[2]))&&(logT.contains("Apertura connessione con host"))){
						trayItem.setToolTipText(trayTips[1]);
				        trayItem.setImage(trayImages[1]);
				    }else if((!trayItem.getToolTipText().equals(trayTips[2]))&&(logT.contains(" Fine connessione con host"))){
				        trayItem.setToolTipText(trayTips[0]);
				        trayItem.setImage(trayImages[0]);
				    }
				}
			    //creo il nuovo log a schermo
				if((relevant)||(isVerbose.getSelection())) {
					TableItem item=new TableItem(table1,SWT.NONE);
					item.setText(logT);
					// Row colouring uses the tray's error rule without the "MERR" case.
					if(((logT.startsWith("Destinatario:"))&&(!logT.contains("Messaggio inviato correttamente")))||(logT.endsWith("- 500"))){
						item.setBackground(colorErr);
					}
				}
			}
		});
	}
	
	
//ascoltatori
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e){
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
			// Only showProp registers this listener, so any selection here opens the property
			// editor.
			propertyChanger();
	}
	
	
	
	/**
	 * Mette a posto quando si esce dall'applicativo
	 * Chiude il server, da la chiusura alla system tray e disppose gli elementi di stampa
	 */
	private void appClose() {
		// The server is stopped first, the tray item is disposed before its tray, and the shell is
		// disposed last. Each step has its own try so that a failure does not block the rest.
		try {
			if(st!=null)
				st.close();
		}catch(Exception e) {}
		try {
			if(trayItem!=null)
				trayItem.dispose();
		}catch(Exception e) {}
		try {
			if(tray!=null)
				tray.dispose();
		}catch(Exception e) {}
		try {
			if(trayImages!=null)
				for(Image image : trayImages)
					image.dispose();
		}catch(Exception e) {}
		try {
			if(shell!=null)
				if(!shell.isDisposed())
					shell.dispose();
		}catch(Exception e) {}
	}

	
    public synchronized String getServerName() {
		return serverName;
	}
}
