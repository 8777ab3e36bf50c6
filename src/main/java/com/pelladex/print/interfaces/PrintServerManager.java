package com.pelladex.print.interfaces;

import com.ibm.as400.access.AS400;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.logs.SQLLog;

/**
 * Servizi del server di stampa usati dal ricevitore delle richieste e dalle sessioni
 * (connessione al sistema, proprieta', log ed eventi).
 */
public interface PrintServerManager {

	/**
	 * @return int - porta su cui il server riceve le richieste di stampa
	 */
	public int getServerPort();

	/**
	 * @return AS400 - connessione al sistema, aperta se necessario
	 * @throws Exception	errore di connessione
	 */
	public AS400 getAs400() throws Exception;

	/**
	 * Riapre la connessione al sistema
	 * @throws Exception	errore di connessione
	 */
	public void reloadAS() throws Exception;

	/**
	 * @return PropertyManager - proprieta' del server
	 */
	public PropertyManager getPropMgr();

	/**
	 * @return SQLLog - log degli eventi su database (null se non disponibile)
	 */
	public SQLLog getSqlLog();

	/**
	 * @return PrintEventListener - ascoltatore degli eventi del server
	 */
	public PrintEventListener getEventListener();

	/**
	 * @return int - numero di tentativi di invio della posta
	 */
	public int getMailRetryNbr();

	/**
	 * @return int - secondi di attesa fra i tentativi di invio della posta
	 */
	public int getMailRetryTime();

	/**
	 * @return String - cartella delle firme della posta
	 */
	public String getMailSignature();

	/**
	 * @return boolean - true se va richiesta la notifica di consegna (DSN)
	 */
	public boolean getHonorDsn();
}
