package com.pelladex.intview.video.customactions;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor dei parametri di un'azione personalizzata, mostrato dall'editor delle azioni del campo.<br>
 * Ciclo: {@link #load(Composite, String)}, {@link #check()}, {@link #save()}, {@link #close()}.
 */
public abstract class GenericCustomActionEditor {

	/**
	 * Controlla i valori immessi
	 * @return true se validi
	 */
	public abstract boolean check();

	/**
	 * Costruisce l'editor
	 * @param father Composite contenitore
	 * @param value String parametri salvati (null per un'azione nuova)
	 */
	public abstract void load(Composite father, String value);

	/**
	 * Parametri nel formato letto da loadParameters dell'azione
	 * @return String
	 */
	public abstract String save();

	/**
	 * Rilascia i controlli dell'editor
	 */
	public abstract void close();
}
