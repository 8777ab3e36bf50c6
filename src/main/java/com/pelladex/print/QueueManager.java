package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.OutputQueueList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Elenco delle code di stampa (output queue) del sistema IBM i.
 */
public class QueueManager {

	private final AS400 as400;

	/**
	 * Costruttore
	 * @param as400	connessione al sistema
	 */
	public QueueManager(AS400 as400) {
		this.as400 = as400;
	}

	/**
	 * Legge dal sistema le code di stampa di tutte le librerie.
	 * @return List - code di stampa
	 * @throws Exception	errore di comunicazione con il sistema
	 */
	public List<OutputQueue> getQueues() throws Exception {
		OutputQueueList list = new OutputQueueList(as400);
		// Matches every output queue in every library of the QSYS file system.
		list.setQueueFilter("/QSYS.LIB/%ALL%.LIB/%ALL%.OUTQ"); //$NON-NLS-1$
		// Blocks until the whole list is loaded, so getObjects sees every queue.
		list.openSynchronously();
		List<OutputQueue> res = new ArrayList<OutputQueue>();
		Enumeration<?> e = list.getObjects();
		while (e.hasMoreElements())
			res.add((OutputQueue) e.nextElement());
		list.close();
		return res;
	}

	/**
	 * Nome della coda nella forma LIBRERIA/CODA.
	 * @param queue	coda di stampa
	 * @return String - nome qualificato
	 */
	public static String getQueueName(OutputQueue queue) {
		// The last two path segments lose their extension. For example,
		// /QSYS.LIB/PRTLIB.LIB/PRT01.OUTQ gives PRTLIB/PRT01.
		String[] p = queue.getPath().split("/"); //$NON-NLS-1$
		String lib = p[p.length - 2], q = p[p.length - 1];
		return lib.substring(0, lib.lastIndexOf('.')) + "/" + q.substring(0, q.lastIndexOf('.')); //$NON-NLS-1$
	}
}
