package com.pelladex.intview.control;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.events.CtrlMessagelEvent;
import com.pelladex.intview.listeners.CtrlMessageListener;

import java.util.Vector;

/**
 * Gestore del canale di controllo.<br>
 * Thread che legge la coda dati della sessione (chiave: l'utente) e notifica ai listener i
 * messaggi di controllo. Ogni voce della coda e' il tipo di messaggio (TYPE_LEN caratteri, nome di
 * ControlBufferType: MSG_INFO, MSG_WARNING, MSG_ERROR) seguito dal testo.
 * 
 */
public class ControlManager extends Thread {

	/* Lunghezza del tipo di messaggio in testa alla voce della coda */
	public static final int TYPE_LEN = 12;
	/* Attesa massima di una lettura della coda, in secondi */
	private static final int READ_WAIT = 1;

	private AS400 as400 = null;
	private String user = null;
	private String queName = null;
	/**
	 * volatile, so that the loop sees closeDaemon when it is called from another thread.
	 */
	private volatile boolean closed = false;
	private Vector<CtrlMessageListener> listeners = new Vector<CtrlMessageListener>();

	/**
	 * Costruttore
	 * 
	 * @param system String nome del sistema
	 * @param user String utente
	 * @param password String password
	 * @param queName String percorso della coda dati della sessione
	 */
	public ControlManager(String system, String user, String password, String queName) {
		super("ControlManager");
		// Daemon, so a thread still waiting on the queue does not keep the JVM running.
		setDaemon(true);
		this.as400 = new AS400(system, user, password);
		this.user = user;
		this.queName = queName;
	}

	@Override
	public void run() {
		try {
			KeyedDataQueue kdq = new KeyedDataQueue(as400, queName);
			while (!closed) {
				// La coda si legge solo quando c'e' chi mostra i messaggi (il video si aggancia dopo l'avvio)
				if (listeners.isEmpty()) {
					Thread.sleep(100);
					continue;
				}
				// Reads only entries keyed by this user. Each read waits at most READ_WAIT
				// seconds, so the closed flag is checked again at least once a second.
				KeyedDataQueueEntry kdqe = kdq.read(user, READ_WAIT, "EQ");
				// null means the wait expired. An entry read after closing is dropped.
				if (kdqe == null || closed)
					continue;
				byte[] data = kdqe.getData();
				RecordFormat rf = new RecordFormat();
				// The whole entry is decoded as one text field, using the CCSID of the system
				// connection.
				rf.addFieldDescription(new CharacterFieldDescription(new AS400Text(data.length, as400), "data"));
				String s = rf.getNewRecord(data).getField("data").toString();
				ControlBufferType bt = null;
				for (ControlBufferType t : ControlBufferType.values())
					if (s.length() >= TYPE_LEN && t.name().equals(s.substring(0, TYPE_LEN).trim()))
						bt = t;
				// Una voce di tipo sconosciuto viene scartata
				if (bt != null)
					fireCtrlMessage(new CtrlMessagelEvent(this, s.substring(TYPE_LEN).trim(), bt));
			}
		} catch (Exception e) {
			// Canale di controllo chiuso o interrotto: il thread termina
			if (!closed)
				e.printStackTrace();
		}
	}

	/**
	 * Richiede la chiusura del thread (entro READ_WAIT secondi)
	 */
	public void closeDaemon() {
		closed = true;
	}

	public synchronized void addCtrlMessageListener(CtrlMessageListener listener) {
		listeners.add(listener);
	}

	protected void fireCtrlMessage(CtrlMessagelEvent ce) {
		// Iterates over a copy, so a listener added during dispatch is not called for this
		// message.
		for (CtrlMessageListener l : listeners.toArray(new CtrlMessageListener[0]))
			l.handleMessage(ce);
	}
}
