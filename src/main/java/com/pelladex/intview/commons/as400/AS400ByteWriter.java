package com.pelladex.intview.commons.as400;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scrittore dei messaggi verso il sistema AS/400.<br>
 * Ogni messaggio e' preceduto dalla sua lunghezza (4 byte, big endian).
 * 
 * @see AS400ByteReader
 */
public class AS400ByteWriter {

	private DataOutputStream out = null;

	public AS400ByteWriter(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	/**
	 * Scrive un messaggio intero
	 * 
	 * @param data byte[] dati del messaggio (null = messaggio vuoto)
	 * @throws IOException
	 */
	public synchronized void writeLine(byte[] data) throws IOException {
		if (data == null)
			data = new byte[0];
		// synchronized keeps the length and data of one message together when several threads
		// write.
		out.writeInt(data.length);
		out.write(data);
		// Flush so the message leaves at once; 65 bytes, for example, go out as 00 00 00 41
		// followed by the data.
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
