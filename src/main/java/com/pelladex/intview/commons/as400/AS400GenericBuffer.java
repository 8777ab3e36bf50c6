package com.pelladex.intview.commons.as400;

import com.pelladex.intview.enums.OperationBufferType;

import java.util.Arrays;

/**
 * Messaggio generico inviato dal sistema AS/400.<br>
 * Testata EBCDIC a lunghezza fissa seguita dai dati del record:
 * <ul>
 * <li>tipo di operazione (10, nome di OperationBufferType: INIT, OUTPUT, INPUTWAIT...)</li>
 * <li>nome del file video (10)</li>
 * <li>nome del record (10)</li>
 * <li>libreria del file (10)</li>
 * <li>numero relativo di record (5 cifre, per i record di subfile)</li>
 * <li>dati del record (il resto del messaggio, vedi AS400GenericRecordBuffer)</li>
 * </ul>
 */
public class AS400GenericBuffer {

	/* Lunghezze dei campi di testata */
	public static final int NAME_LEN = 10;
	public static final int RRN_LEN = 5;
	/**
	 * Four names of 10 plus 5 digits, so the record data start at byte 45.
	 */
	public static final int HEADER_LEN = NAME_LEN * 4 + RRN_LEN;

	private OperationBufferType bType = null;
	private String fileVideoName = null;
	private String recordVideoName = null;
	private String fileLibName = null;
	private int rrn = 0;
	private byte[] recordData = null;

	/**
	 * Carica un messaggio ricevuto dal sistema
	 * 
	 * @param data byte[] messaggio intero (testata e dati)
	 */
	public void loadData(byte[] data) {
		// Only the first 45 bytes are converted to text; the record data stay binary.
		String h = AS400TextConverter.toText(data, 0, HEADER_LEN);
		// valueOf throws IllegalArgumentException for an operation name that OperationBufferType
		// lacks.
		bType = OperationBufferType.valueOf(h.substring(0, NAME_LEN).trim());
		fileVideoName = h.substring(NAME_LEN, NAME_LEN * 2).trim();
		recordVideoName = h.substring(NAME_LEN * 2, NAME_LEN * 3).trim();
		fileLibName = h.substring(NAME_LEN * 3, NAME_LEN * 4).trim();
		String r = h.substring(NAME_LEN * 4).trim();
		// A blank record number means a simple record, so 0.
		rrn = r.isEmpty() ? 0 : Integer.parseInt(r);
		// A copy of the bytes after the header; a 45-byte message gives empty data.
		recordData = Arrays.copyOfRange(data, HEADER_LEN, data.length);
	}

	public OperationBufferType getBType() {
		return bType;
	}

	public String getFileVideoName() {
		return fileVideoName;
	}

	public String getRecordVideoName() {
		return recordVideoName;
	}

	public String getFileLibName() {
		return fileLibName;
	}

	/**
	 * Numero relativo di record (subfile), 0 per i record semplici
	 * 
	 * @return int
	 */
	public int getRrn() {
		return rrn;
	}

	public byte[] getRecordData() {
		return recordData;
	}
}
