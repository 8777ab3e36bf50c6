package com.pelladex.print.network;

import com.pelladex.print.exceptions.FtpSpoolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Invio dei file stampati verso un server FTP indicato come
 * <b>ftp://utente:password@host[:porta]/cartella</b>.
 */
public class PrintFtpServer {

	private String host = null;

	private int port = FTP.DEFAULT_PORT;

	private String user = "anonymous"; //$NON-NLS-1$

	private String password = ""; //$NON-NLS-1$

	private String path = null;

	/**
	 * Costruttore
	 * @param directory	destinazione ftp://utente:password@host[:porta]/cartella
	 * @throws FtpSpoolException	destinazione non valida
	 */
	public PrintFtpServer(String directory) throws FtpSpoolException {
		if (directory == null || !directory.toLowerCase().startsWith("ftp://")) //$NON-NLS-1$
			throw new FtpSpoolException("Destinazione FTP non valida: " + directory);
		String rest = directory.substring(6);
		int at = rest.lastIndexOf('@');
		if (at >= 0) {
			String userInfo = rest.substring(0, at);
			int c = userInfo.indexOf(':');
			user = c < 0 ? userInfo : userInfo.substring(0, c);
			password = c < 0 ? "" : userInfo.substring(c + 1); //$NON-NLS-1$
			rest = rest.substring(at + 1);
		}
		int slash = rest.indexOf('/');
		path = slash < 0 ? "" : rest.substring(slash + 1); //$NON-NLS-1$
		host = slash < 0 ? rest : rest.substring(0, slash);
		int c = host.indexOf(':');
		try {
			if (c >= 0) {
				port = Integer.parseInt(host.substring(c + 1));
				host = host.substring(0, c);
			}
		} catch (NumberFormatException e) {
			throw new FtpSpoolException("Porta FTP non valida: " + directory);
		}
		if (host.isEmpty())
			throw new FtpSpoolException("Destinazione FTP non valida: " + directory);
	}

	/**
	 * Invia i file nella cartella della destinazione (creandola se manca)
	 * @param files	file da inviare
	 * @throws FtpSpoolException	errore di connessione o di trasferimento
	 */
	public void sendFiles(File[] files) throws FtpSpoolException {
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				throw new FtpSpoolException("Connessione rifiutata da " + host + ": " + ftp.getReplyString());
			if (!ftp.login(user, password))
				throw new FtpSpoolException("Accesso negato a " + user + "@" + host);
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			for (String dir : path.split("/")) { //$NON-NLS-1$
				if (dir.isEmpty())
					continue;
				if (!ftp.changeWorkingDirectory(dir) && !(ftp.makeDirectory(dir) && ftp.changeWorkingDirectory(dir)))
					throw new FtpSpoolException("Cartella " + path + " non disponibile su " + host + ": " + ftp.getReplyString());
			}
			for (File f : files) {
				try (InputStream in = new FileInputStream(f)) {
					if (!ftp.storeFile(f.getName(), in))
						throw new FtpSpoolException("Invio di " + f.getName() + " non riuscito: " + ftp.getReplyString());
				}
			}
			ftp.logout();
		} catch (IOException e) {
			throw new FtpSpoolException(e.toString());
		} finally {
			try {
				if (ftp.isConnected())
					ftp.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
