package com.pelladex.print.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

/**
 * Collegamento "CLIENT" del monitor con il server indicato da
 * {@link SpoolServerUI#getServerName()}: riceve gli eventi <b>rilevante$testo</b> e li mostra;
 * il server scrive un byte per carattere (ISO-8859-1); se la connessione manca o cade riprova ogni {@value #RETRY_SECONDS} secondi.
 */
public class SpoolServerThread extends Thread {

	/** secondi di attesa prima di ricollegarsi **/
	public static final int RETRY_SECONDS = 10;

	private SpoolServerUI ui = null;

	private Socket socket = null;

	private volatile boolean closed = false;

	/**
	 * Costruttore
	 * @param ui	monitor del server
	 */
	public SpoolServerThread(SpoolServerUI ui) {
		this.ui = ui;
	}

	/**
	 * Riceve e mostra gli eventi del server
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		while (!closed) {
			try {
				socket = new Socket(ui.getServerName(), SpoolServer.LOG_PORT);
				OutputStream os = socket.getOutputStream();
				os.write((SpoolServer.STD_CLIENT + "\n").getBytes()); //$NON-NLS-1$
				os.flush();
				ui.showEvent(DateFormat.getDateTimeInstance().format(new Date()) + " Collegato al server " + ui.getServerName(), true);
				BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String line;
				while ((line = br.readLine()) != null) {
					int i = line.indexOf('$');
					ui.showEvent(line.substring(i + 1), Boolean.parseBoolean(line.substring(0, i)));
				}
			} catch (Exception e) {
				if (closed)
					return;
			}
			close(false);
			try {
				ui.showEvent(DateFormat.getDateTimeInstance().format(new Date()) + " Server " + ui.getServerName() + " non raggiungibile - 500", true);
				sleep(RETRY_SECONDS * 1000L);
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Chiude il collegamento con il server
	 */
	public void close() {
		close(true);
	}

	private void close(boolean end) {
		closed |= end;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
}
