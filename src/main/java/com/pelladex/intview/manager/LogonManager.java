package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ConnectionException;

import java.net.Socket;

/**
 * Collegamento al server di log-on del sistema AS/400.<br>
 * Il client invia due messaggi EBCDIC (utente e password); il sistema avvia il lavoro della
 * sessione e risponde con il percorso della sua coda dati (es.
 * /QSYS.LIB/QGPL.LIB/QPADEV0001.DTAQ), oppure con un messaggio vuoto se rifiuta l'accesso.
 * Lo stesso canale porta poi i messaggi del programma (vedi IntView.waitLoop).
 * 
 */
public class LogonManager {

	private LogonManager() {
	}

	/**
	 * Apre il canale con il server di log-on
	 * 
	 * @param system String nome del sistema
	 * @param port int porta di log-on
	 * @return Socket
	 * @throws Exception
	 */
	public static Socket getSocket(String system, int port) throws Exception {
		return new Socket(system, port);
	}

	/**
	 * Esegue il log-on e restituisce la coda dati della sessione
	 * 
	 * @param sock Socket canale aperto con getSocket
	 * @param user String utente
	 * @param password String password
	 * @return String percorso della coda dati
	 * @throws Exception
	 */
	public static String getQueue(Socket sock, String user, String password) throws Exception {
		AS400ByteWriter out = new AS400ByteWriter(sock.getOutputStream());
		out.writeLine(AS400TextConverter.toBytes(user, user.length()));
		out.writeLine(AS400TextConverter.toBytes(password, password.length()));
		byte[] data = new AS400ByteReader(sock.getInputStream()).readLine();
		String que = data == null ? "" : AS400TextConverter.toText(data, 0, data.length).trim();
		if (que.isEmpty()) {
			sock.close();
			throw new ConnectionException(ExceptionType.ERROR, Messages.getString("error.manager.logon"), null);
		}
		return que;
	}
}
