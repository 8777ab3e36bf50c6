package com.pelladex.intview.sql.views;

import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.ExportManager;

/**
 * Gestore delle viste sql: le crea, ne riceve gli eventi e fornisce le impostazioni.
 */
public interface ISqlViewManager {

	/**
	 * @return true in modalità dashboard (aggiornamento periodico)
	 */
	boolean isDashboardMode();

	/**
	 * @return minuti tra gli aggiornamenti della dashboard (0 = 5 minuti)
	 */
	int getRefreshTime();

	/**
	 * @return istruzione da eseguire prima di ogni lettura (anche null)
	 */
	String getPreSql();

	/**
	 * @return gestore delle esportazioni
	 */
	ExportManager getExportManager();

	/**
	 * Crea e mostra una nuova vista (es. la foglia di un albero)
	 * @param sqlToken istruzioni della vista
	 * @throws IntViewException
	 */
	void buildView(SqlToken[] sqlToken) throws IntViewException;

	/**
	 * Selezione di righe
	 */
	void sqlSelection(SqlSelectionEvent event);

	/**
	 * Selezione di default (doppio clic, invio)
	 */
	void sqlDefaultSelection(SqlSelectionEvent event);

	/**
	 * Istruzione di aggiornamento eseguita. Chiamato nel thread della vista.
	 */
	void sqlUpdate(SqlUpdateEvent event);

	/**
	 * Dati della dashboard aggiornati. Chiamato dal thread del timer, non da quello dell'interfaccia.
	 */
	void sqlRefresh(SqlRefreshEvent event);
}
