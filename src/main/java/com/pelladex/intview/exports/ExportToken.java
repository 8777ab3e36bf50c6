package com.pelladex.intview.exports;

import com.pelladex.intview.video.VideoRecord;

import java.io.OutputStream;

/**
 * Dati di una richiesta di esportazione: il record attivo, gli oggetti aggiuntivi passati al
 * gestore delle esportazioni e lo stream di destinazione.
 */
public class ExportToken {

	/* Record in video al momento della richiesta */
	private VideoRecord record = null;
	/* Oggetti aggiuntivi (agente sql, coordinate, vista sql...) */
	private Object[] object = null;
	/* Destinazione dell'esportazione */
	private OutputStream stream = null;

	public VideoRecord getRecord() {
		return record;
	}

	public void setRecord(VideoRecord record) {
		this.record = record;
	}

	public Object[] getObject() {
		return object;
	}

	public void setObject(Object[] object) {
		this.object = object;
	}

	public OutputStream getStream() {
		return stream;
	}

	public void setStream(OutputStream stream) {
		this.stream = stream;
	}

	/**
	 * Primo oggetto aggiuntivo della classe indicata
	 * 
	 * @param cls classe cercata
	 * @return oggetto, null se non c'e'
	 */
	public <T> T getObject(Class<T> cls) {
		// Matches go in array order, so with two objects of one class the first wins; a null array
		// or no match gives null.
		if (object != null)
			for (Object o : object)
				if (cls.isInstance(o))
					return cls.cast(o);
		return null;
	}
}
