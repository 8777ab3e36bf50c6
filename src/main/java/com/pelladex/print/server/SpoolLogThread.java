package com.pelladex.print.server;

import com.pelladex.print.logs.SQLLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Date;

/**
 * Servizio "LOG" del server: riceve dal visualizzatore del log la richiesta
 * <b>inizio$fine$tipi</b> (date in millisecondi, bit dei tipi) e risponde con una riga
 * <b>TIPO$testo</b> per ogni evento trovato, poi chiude la connessione.
 */
public class SpoolLogThread extends Thread {

	private BufferedWriter bw = null;

	private BufferedReader br = null;

	private Socket client = null;

	private SpoolServer server = null;

	/**
	 * Costruttore
	 * @param bw		scrittura verso il client
	 * @param br		lettura dal client
	 * @param client	connessione
	 * @param server	server di stampa
	 */
	public SpoolLogThread(BufferedWriter bw, BufferedReader br, Socket client, SpoolServer server) {
		this.bw = bw;
		this.br = br;
		this.client = client;
		this.server = server;
		setDaemon(true);
	}

	/**
	 * Risponde alla richiesta
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		try {
			String req = br.readLine();
			SQLLog log = server.getSqlLog();
			if (req != null && log != null) {
				String[] p = req.split("\\$"); //$NON-NLS-1$
				log.readLogs(new Date(Long.parseLong(p[0])), new Date(Long.parseLong(p[1])), Long.parseLong(p[2]), (type, msg) -> {
					try {
						bw.write(type.name() + "$" + msg.replace('\r', ' ').replace('\n', ' ')); //$NON-NLS-1$
						bw.newLine();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
			}
			bw.flush();
		} catch (Exception e) {
			System.err.println(e.toString());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}
}
