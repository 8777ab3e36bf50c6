package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Selezione di righe in una vista sql: la sorgente sono gli elementi selezionati.
 */
public class SqlSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * testi delle colonne, una riga per elemento selezionato
	 */
	private String[][] txt = null;

	/**
	 * percorso dei nodi padre (solo per gli alberi, altrimenti null)
	 */
	private String[] roots = null;

	/**
	 * Costruttore
	 * @param source	elementi selezionati
	 * @param txt		testi delle colonne selezionate
	 * @param roots		percorso dei nodi padre, null per le tabelle
	 */
	public SqlSelectionEvent(Object source, String[][] txt, String[] roots) {
		// A null source throws IllegalArgumentException.
		super(source);
		// The arrays are kept as given, so later changes by the caller show through the getters.
		this.txt = txt;
		this.roots = roots;
	}

	public String[][] getTxt() {
		return txt;
	}

	public String[] getRoots() {
		// null for tables. Only trees fill it.
		return roots;
	}
}
