package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Buffer dei dati di un record video scambiati con il sistema AS/400.<br>
 * Ogni immagine di record (una per numero relativo di record, 0 per i record semplici) inizia
 * con l'area indicatori 01-99 (99 caratteri '0'/'1'), seguita dai campi del record nell'ordine
 * in cui sono aggiunti al formato (vedi AS400RecordBuffer).
 * 
 */
public class AS400GenericRecordBuffer {

	/* Nome del campo dell'area indicatori nel formato */
	private static final String IND_FIELD = "IV$$IN0199";
	/**
	 * Indicators 01 to 99, one character each.
	 */
	private static final int IND_LEN = 99;

	/* Formato del record: area indicatori e campi */
	protected RecordFormat aSRecord = null;
	/* Tipo di buffer */
	protected VideoBufferType buffType = null;
	/* Immagini dei record per numero relativo */
	private TreeMap<Integer, Record> records = null;

	public AS400GenericRecordBuffer(VideoBufferType buffType) {
		this.buffType = buffType;
		// The TreeMap keeps record images ordered by relative record number.
		records = new TreeMap<Integer, Record>();
		aSRecord = new RecordFormat();
		// The indicator area must be the first field of the format; fields added later follow it,
		// matching the record layout.
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(IND_LEN, AS400TextConverter.CCSID), IND_FIELD));
	}

	/**
	 * Carica l'immagine di un record
	 * 
	 * @param data byte[] dati del record (area indicatori e campi)
	 * @param rrn int numero relativo di record
	 * @throws IntViewException
	 */
	public void loadData(byte[] data, int rrn) throws IntViewException {
		try {
			// Replaces any image already stored for that record number.
			records.put(rrn, aSRecord.getNewRecord(data));
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.manager.data"), e);
		}
	}

	/**
	 * Restituisce l'immagine di un record; un record mai caricato ha i valori di default e gli
	 * indicatori spenti
	 * 
	 * @param rrn int numero relativo di record
	 * @return byte[]
	 * @throws IntViewException
	 */
	public byte[] getData(int rrn) throws IntViewException {
		try {
			// Reading a record that was never loaded creates it and keeps it (see getRecord).
			return getRecord(rrn).getContents();
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.manager.data"), e);
		}
	}

	/**
	 * Indicatori 01-99 di un record
	 * 
	 * @param rrn int numero relativo di record
	 * @return Ind
	 * @throws IntViewException
	 */
	public Ind getInd0199(int rrn) throws IntViewException {
		Ind in = new Ind(IndType.NORMAL);
		// The indicator field is a character field, so its value is a String of '0'/'1'.
		in.setInds(((String) getFieldValue(IND_FIELD, rrn)).toCharArray());
		return in;
	}

	/**
	 * Stesso di getInd0199
	 * 
	 * @see #getInd0199(int)
	 */
	public Ind getInds0199(int rrn) throws IntViewException {
		return getInd0199(rrn);
	}

	/**
	 * Imposta gli indicatori 01-99 di un record
	 * 
	 * @param in Ind indicatori
	 * @param rrn int numero relativo di record
	 * @throws IntViewException
	 */
	public void setInd0199(Ind in, int rrn) throws IntViewException {
		setFieldValue(IND_FIELD, new String(in.getInds()), rrn);
	}

	/**
	 * Valore di un campo: String per i campi carattere, BigDecimal per i numerici
	 * 
	 * @param name String nome del campo
	 * @param rrn int numero relativo di record
	 * @return Object
	 * @throws IntViewException
	 */
	public Object getFieldValue(String name, int rrn) throws IntViewException {
		try {
			return getRecord(rrn).getField(name);
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.manager.data"), e);
		}
	}

	/**
	 * Imposta il valore di un campo; un campo che il formato non ha viene ignorato (es.
	 * IV$$RECMOD nei record che non lo prevedono), come un valore nullo (campo mai valorizzato a
	 * video), che lascia il dato ricevuto
	 * 
	 * @param name String nome del campo
	 * @param value Object valore (String o Number)
	 * @param rrn int numero relativo di record
	 * @throws IntViewException
	 */
	public void setFieldValue(String name, Object value, int rrn) throws IntViewException {
		try {
			Record r = getRecord(rrn);
			Object old = null;
			try {
				old = r.getField(name);
			} catch (IllegalArgumentException e) {
				// A name the format lacks surfaces here as IllegalArgumentException, and the value
				// is dropped without error.
				return;
			}
			// A null value leaves the received data untouched.
			if (value == null)
				return;
			if (old instanceof BigDecimal && !(value instanceof BigDecimal))
				value = new BigDecimal(value.toString().trim());
			r.setField(name, value);
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.manager.data"), e);
		}
	}

	private Record getRecord(int rrn) throws Exception {
		// A missing record number gets a new record with default values and all 99 indicators off,
		// stored so that later writes keep it.
		Record r = records.get(rrn);
		if (r == null) {
			r = aSRecord.getNewRecord();
			char[] off = new char[IND_LEN];
			Arrays.fill(off, '0');
			r.setField(IND_FIELD, new String(off));
			records.put(rrn, r);
		}
		return r;
	}
}
