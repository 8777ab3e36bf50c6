package com.pelladex.print.network;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintServerManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.Date;

/**
 * Ricevitore delle richieste di stampa: accetta le connessioni sulla porta di stampa e
 * affida ciascuna ad una sessione {@link PrintNetMajordomo}; apre inoltre una sessione per
 * ogni richiesta di apertura letta dalla coda dati SAGAGEN/UT298DTA (chiave a blank, il dato
 * e' la chiave della sessione, le risposte vanno su SAGAGEN/UT298ANS con la stessa chiave).
 * <p>
 * Con la proprieta' di sistema {@value #PRINT_AS_IMAGE} a true le sessioni stampano come grafica.
 * </p>
 */
public class PrintNetServer extends Thread {

	/** proprieta' di sistema: stampa come grafica **/
	public static final String PRINT_AS_IMAGE = "vela.print.asimage"; //$NON-NLS-1$

	/** coda dati delle richieste **/
	public static final String DTAQ = "/QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ"; //$NON-NLS-1$

	/** chiave delle richieste di apertura di una sessione sulla coda dati **/
	public static final String DTAQ_OPEN_KEY = ""; //$NON-NLS-1$

	private PrintServerManager spoolServer = null;

	private ServerSocket serverSocket = null;

	private boolean printAsImage = false;

	/**
	 * Costruttore
	 * @param spoolServer	server di stampa
	 */
	public PrintNetServer(PrintServerManager spoolServer) {
		this.spoolServer = spoolServer;
		this.printAsImage = Boolean.getBoolean(PRINT_AS_IMAGE);
	}

	/**
	 * Avvia l'ascolto della coda dati ed accetta le connessioni sulla porta di stampa
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		Thread dtaq = new Thread(this::listenDtaq, "UT298DTA"); //$NON-NLS-1$
		dtaq.setDaemon(true);
		dtaq.start();
		try {
			serverSocket = new ServerSocket(spoolServer.getServerPort());
			fireEvent(" Server di stampa in ascolto sulla porta " + spoolServer.getServerPort(), false);
			while (!isInterrupted())
				new PrintNetMajordomo(spoolServer, serverSocket.accept(), printAsImage).start();
		} catch (Exception e) {
			if (!isInterrupted())
				fireEvent(" Errore sulla porta di stampa " + spoolServer.getServerPort() + ": " + e.toString() + " - 500", true);
		}
	}

	/**
	 * Legge le richieste di apertura dalla coda dati ed avvia una sessione per ciascuna
	 */
	private void listenDtaq() {
		try {
			AS400 as400 = spoolServer.getAs400();
			KeyedDataQueue kdq = new KeyedDataQueue(as400, DTAQ);
			while (!isInterrupted()) {
				KeyedDataQueueEntry kdqe = kdq.read(DTAQ_OPEN_KEY, -1, "EQ"); //$NON-NLS-1$
				String key = new AS400Text(kdqe.getData().length, as400).toObject(kdqe.getData(), 0).toString().trim();
				if (!key.isEmpty())
					new PrintNetMajordomo(spoolServer, as400, key, printAsImage).start();
			}
		} catch (Exception e) {
			fireEvent(" Errore sulla coda dati " + DTAQ + ": " + e.toString() + " - 500", true);
		}
	}

	/**
	 * Ferma il server chiudendo la porta di stampa
	 * @see Thread#interrupt()
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Invia un evento al server ed al log
	 * @param msg		testo
	 * @param relevant	true se rilevante
	 */
	private void fireEvent(String msg, boolean relevant) {
		PrintNetEvent pne = new PrintNetEvent(DateFormat.getDateTimeInstance().format(new Date()) + msg, relevant);
		spoolServer.getEventListener().printNetEvent(pne);
		if (spoolServer.getSqlLog() != null)
			spoolServer.getSqlLog().printNetEvent(pne);
	}
}
