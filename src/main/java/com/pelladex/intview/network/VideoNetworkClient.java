package com.pelladex.intview.network;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ConnectionException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Client del server repository: scarica un file video (o il file di configurazione delle
 * estensioni) nella cartella locale.<br>
 * Richiesta: un messaggio "nome;libreria;lingua" (UTF-8, libreria e lingua anche vuote);
 * risposta: un messaggio con il contenuto del file, oppure la chiusura del canale se il file
 * non esiste.
 * 
 */
public class VideoNetworkClient {

	/**
	 * Scarica un file dal repository
	 * 
	 * @param videoName String nome del file video (senza estensione viene aggiunto .xml)
	 * @param libName String libreria del file (anche null)
	 * @param locale Locale lingua del sistema (anche null)
	 * @param server String server repository
	 * @param port int porta del server repository
	 * @param localPath URL cartella locale in cui salvare il file
	 * @return URL file salvato
	 * @throws Exception
	 */
	public URL getVideo(String videoName, String libName, Locale locale, String server, int port, URL localPath)
			throws Exception {
		String name = videoName.trim();
		if (name.indexOf('.') < 0)
			name += ".xml";
		try (Socket s = new Socket(server, port)) {
			AS400ByteWriter out = new AS400ByteWriter(s.getOutputStream());
			AS400ByteReader in = new AS400ByteReader(s.getInputStream());
			String req = name + ";" + (libName == null ? "" : libName.trim()) + ";" + (locale == null ? "" : locale.toString());
			out.writeLine(req.getBytes(StandardCharsets.UTF_8));
			byte[] data = in.readLine();
			if (data == null)
				throw new ConnectionException(ExceptionType.ERROR, Messages.getString("error.network.video") + " " + name, null);
			URL url = new URL(localPath, name);
			try (FileOutputStream fos = new FileOutputStream(new File(url.toURI()))) {
				fos.write(data);
			}
			return url;
		}
	}
}
