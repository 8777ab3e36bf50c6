package com.pelladex.print.server;

import com.ibm.as400.access.AS400;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintEventListener;
import com.pelladex.print.interfaces.PrintServerManager;
import com.pelladex.print.logs.SQLLog;
import com.pelladex.print.network.PrintNetServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Questa classe è il server del pacchetto
 * @see PrintServerManager
 */
public class SpoolServer implements PrintServerManager, PrintEventListener {
	private String asProp=null;
	private String userProp=null;
	private String pwdProp=null;
	private int serverPort=0;
	private AS400 as400=null;
	private PropertyManager propMgr=null;
	private PrintNetServer pns=null;
	private SQLLog sqlLog=null;

	private Vector<Socket> clients=null;
	
	public static final int LOG_PORT=21005;
	public static final String STD_CLIENT="CLIENT";
	public static final String LOG_CLIENT="LOG";
	
	
	
	
	/**
	 * Funzione main del server, instanza il server stesso
	 * @param args
	 */
	public static void main(String args[]) {
		new SpoolServer();
	}
	
	
	/**
	 * Costruttore del server, inizializza
	 */
	public SpoolServer() {

		// init never returns while the listener runs, because it ends in runServer's accept loop;
		// code after new SpoolServer() in main is not reached in normal operation.
		init();
	}
	
	/**
	 * Caricamento delle properties utili all'utilizzo del server
	 */
	private void loadProperty()  {
		try {
			
			propMgr=new PropertyManager(null);
			propMgr.loadProperty(false,true,true);

			
			this.asProp=propMgr.getSysname();
			this.userProp=propMgr.getUser();
			this.pwdProp=propMgr.getPassword();
			this.serverPort=propMgr.getPrintPort();
		
		}catch(Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}
	
	/**
	 * Inizializza l'AS caricando i parametri di connessione
	 * @throws Exception
	 */
	private void loadAS() throws Exception {
		try {
			// Missing host, user or password, or an empty host name, ends the process instead of
			// throwing; an empty user or password passes this check.
			if((asProp==null)||(userProp==null)||(pwdProp==null)||(asProp.equals(""))) {
				System.err.println("Le proprietà non sono settate correttamente! Impossibile continuare");
				System.exit(1);
			}
			try {
				// The old connection's services are dropped before it is replaced; errors while
				// disconnecting are ignored.
				if(as400!=null)
					as400.disconnectAllServices();
			}catch(Exception e){}
			as400=new AS400(asProp,userProp,pwdProp);
		}catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Ricarica l'AS caricando i parametri di connessione
	 * @throws Exception
	 */
	public synchronized void reloadAS() throws Exception {
		try {
			if(as400!=null)
				as400.disconnectAllServices();
		}catch(Exception e){}
		as400=new AS400(asProp,userProp,pwdProp);
	}
	
	/**
	 * Releases the host connection, the database log and the network thread, each in its own try
	 * so that one failure does not skip the others.
	 */
	public void finalize() throws Throwable {
		try{
			if(as400!=null)
				as400.disconnectAllServices();
		}catch(Exception e) {}
		try{
			if(sqlLog!=null)
				sqlLog.closeDB();
		}catch(Exception e) {}
		try{
			if((pns!=null)&&(pns.isAlive()))
				pns.interrupt();
		}catch(Exception e) {}
		super.finalize();
	}
	
	/**
	 * Inizializza il server
	 */
	private void init() {
		// The client list must exist before loadServer starts PrintNetServer, since its events
		// reach dispatch, which walks this list.
		clients=new Vector<Socket>();
		// Properties load first because SQLLog takes propMgr and the host credentials come from
		// it.
		loadProperty();		
		loadLog();
		loadServer();
		runServer();
	}
	
	/**
	 * Carica il log su database
	 */
	private void loadLog(){
		
		try {
			File f=new File("");
			sqlLog=new SQLLog(propMgr,f.getCanonicalPath());
		}catch(Exception e) {
			System.err.println(e);
			// When the log cannot be opened, sqlLog stays null and getSqlLog returns null.
			sqlLog=null;
		}
	}
	
	/**
	 * Carica il server socket per la connessione client
	 */
	private void loadServer() {
		pns=new PrintNetServer(this);
		pns.setDaemon(true);
		pns.start();
	}

	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getServerPort()
	 */
	public int getServerPort() {
		return serverPort;
	}
	
		
	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintEventListener#printNetEvent(com.pelladex.print.events.PrintNetEvent)
	 */
	public void printNetEvent(PrintNetEvent pne) {
		// Each broadcast line is the relevance flag, a "$", then the source text, e.g. "true$"
		// followed by the source's toString.
		dispatch(Boolean.toString(pne.isRelevant())+"$"+pne.getSource().toString());
	}

	
	
	/**
	 * Avvia il server
	 */
	private void runServer() {
		try {
			// This listener always binds the fixed LOG_PORT. The configured port is only returned
			// by getServerPort. If bind or accept fails, the error is printed and runServer
			// returns.
			ServerSocket ss=new ServerSocket(LOG_PORT);
			while(true) {
				// ogni client dichiara il suo tipo sul proprio thread: uno lento o in errore non ferma l'ascolto
				Socket client=ss.accept();
				Thread t=new Thread(()->{
					try {
						addClient(client);
					}catch(Exception e) {
						System.err.println(e.toString());
					}
				});
				t.setDaemon(true);
				t.start();
			}
		}catch(Exception e) {
			System.err.println(e.toString());
		}		
	}
	
	/**
	 * Assegna il client al giusto servizio
	 * @param client
	 * @throws Exception
	 */
	private void addClient(Socket client) throws Exception{
		BufferedReader br=new BufferedReader(new InputStreamReader(client.getInputStream()));
		String type=br.readLine();
		if(type==null) return;
		// A LOG client's thread reuses this reader, so bytes already buffered after the type line
		// are not lost. Only CLIENT sockets are kept for broadcasts, and any other first line is
		// ignored.
		if(type.equals(LOG_CLIENT)) {
			SpoolLogThread slt=new SpoolLogThread(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())),br,client,this);
			slt.start();
		}else if(type.equals(STD_CLIENT)) 
			clients.add(client);
	}
	
	
	/**
	 * Ritorna l'oggetto AS400 appena instanziato
	 * @return
	 * @throws Exception
	 */
	public AS400 getAs400()throws Exception {
		if((as400==null)||(!as400.isConnected())) {
			loadAS();
		}
		return as400;
	}
	
	
	/**
	 * Ritorna l'oggetto PropertyManager contenente le proprietà
	 * @return
	 */
	public PropertyManager getPropMgr() {
		return propMgr;
	}

	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getSqlLog()
	 */
	public SQLLog getSqlLog() {
		return sqlLog;
	}
	
	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getEventListener()
	 */
	public PrintEventListener getEventListener() {
		return this;
	}
	
	/**
	 * Invia la stringa replicandola a tutti i client connessi
	 * @param msg
	 */
	private synchronized void dispatch(String msg) {
		try {
			for(int i=0;i<clients.size();i++) {
				Socket s=clients.get(i);
				// Sockets already closed are pruned first. The i-- keeps the index on the element
				// that shifted into the removed slot.
				if((s.isClosed())||(!s.isConnected())||(!s.isBound()))
					clients.remove(i--);
			}
			for(int i=0;i<clients.size();i++) {
				Socket s=clients.get(i);

				try {
					OutputStream os=s.getOutputStream();
					
					// write(int) keeps only the low 8 bits, so each char goes out as a single
					// byte.
					for(char c:msg.toCharArray()) os.write(c);
					os.write('\n');
					os.flush();
				}catch(SocketException se) {
					// A failed write drops that socket, and i-- stops the next one from being
					// skipped.
					clients.remove(s);
					i--;
				}
			}
		}catch(Exception e) {
			System.err.println(e.toString());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getMailRetryNbr()
	 */
	public int getMailRetryNbr() {
		return propMgr.getRetryNbr();
	}

	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getMailRetryTime()
	 */
	public int getMailRetryTime() {
		return propMgr.getRetryTime();
	}

	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getMailSignature()
	 */
	public String getMailSignature() {
		return propMgr.getSignature();
	}
	
	/* (non-Javadoc)
	 * @see com.pelladex.print.interfaces.PrintServerManager#getHonorDsn()
	 */
	public boolean getHonorDsn() {
		return propMgr.isHonorDsn();
	}
	
}
