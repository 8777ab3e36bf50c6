package com.pelladex.intview.commons.as400;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lettore dei messaggi del sistema AS/400.<br>
 * Ogni messaggio e' preceduto dalla sua lunghezza (4 byte, big endian), cosi' i dati binari
 * dei record (campi packed, caratteri EBCDIC) passano interi.
 * 
 * @see AS400ByteWriter
 */
public class AS400ByteReader {

	private DataInputStream in = null;

	public AS400ByteReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * Legge un messaggio intero
	 * 
	 * @return byte[] dati del messaggio, null se il canale e' stato chiuso dal sistema
	 * @throws IOException
	 */
	public byte[] readLine() throws IOException {
		int len;
		try {
			// End of stream before a length prefix means the channel was closed, and null is
			// returned.
			len = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		byte[] data = new byte[len];
		// readFully blocks until len bytes arrive; a stream that ends mid-message throws
		// EOFException. A length of 0 gives an empty array.
		in.readFully(data);
		return data;
	}

	public void close() throws IOException {
		in.close();
	}
}
