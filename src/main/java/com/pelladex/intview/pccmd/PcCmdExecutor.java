package com.pelladex.intview.pccmd;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Esecuzione di un comando sul pc locale (tramite la shell del sistema).
 */
public class PcCmdExecutor {

	private PcCmdExecutor() {
	}

	/**
	 * Avvia la riga di comando senza attenderne la fine.
	 * @param cmd riga di comando
	 * @return il processo avviato
	 * @throws IOException se il comando non può essere avviato
	 */
	public static Process runCmd(String cmd) throws IOException {
		boolean win = System.getProperty("os.name").toLowerCase().startsWith("windows"); //$NON-NLS-1$ //$NON-NLS-2$
		ProcessBuilder pb = win ? new ProcessBuilder("cmd.exe", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return pb.inheritIO().start();
	}

	/**
	 * Avvia la riga di comando ricevuta dal sistema: testo EBCDIC CCSID 1144 (come i campi dei
	 * record video), completato da spazi.
	 * @param cmd dati del record con la riga di comando
	 * @return il processo avviato
	 * @throws IOException se il comando non può essere avviato
	 */
	public static Process runCmd(byte[] cmd) throws IOException {
		return runCmd(new String(cmd, Charset.forName("IBM01144")).trim()); //$NON-NLS-1$
	}
}
