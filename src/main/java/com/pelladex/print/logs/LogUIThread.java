package com.pelladex.print.logs;

import com.pelladex.print.server.SpoolServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Date;

/**
 * Ricerca degli eventi nel log del server indicato da {@link LogUI#getServerName()}: si
 * collega al servizio "LOG" del server e mostra ogni evento ricevuto.
 * @see com.pelladex.print.server.SpoolLogThread
 */
public class LogUIThread extends Thread {

	private LogUI logUI = null;

	private Date start = null;

	private Date due = null;

	private long flags = 0;

	/**
	 * Costruttore
	 * @param logUI	visualizzatore del log
	 * @param start	giorno iniziale
	 * @param due	giorno finale
	 * @param flags	bit dei tipi richiesti ({@link LogType#getFlag()}), 0 per tutti
	 */
	public LogUIThread(LogUI logUI, Date start, Date due, long flags) {
		this.logUI = logUI;
		this.start = start;
		this.due = due;
		this.flags = flags;
	}

	/**
	 * Esegue la ricerca
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		try (Socket s = new Socket(logUI.getServerName(), SpoolServer.LOG_PORT)) {
			Writer w = new OutputStreamWriter(s.getOutputStream());
			// The request is the LOG_CLIENT line, then start and end in epoch milliseconds and the
			// type mask, separated by $.
			w.write(SpoolServer.LOG_CLIENT + "\n" + start.getTime() + "$" + due.getTime() + "$" + flags + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			w.flush();
			// The reply is read until the server closes the connection. Both directions use the
			// platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				// Each reply line is TYPE$text, split at the first $. An unknown type or a missing
				// $ throws and ends the read, shown as an error below.
				int i = line.indexOf('$');
				logUI.showEvent(LogType.valueOf(line.substring(0, i)), line.substring(i + 1));
			}
		} catch (Exception e) {
			// run cannot throw checked exceptions, so any failure, including a refused connection,
			// becomes one ERROR event.
			logUI.showEvent(LogType.ERROR, "Errore di lettura del log dal server " + logUI.getServerName() + ": " + e.toString());
		}
	}
}
