package com.pelladex.intview.sql.views;

import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;

import org.eclipse.swt.widgets.Composite;

/**
 * Vista dei dati di istruzioni sql. Gli eventi vanno al gestore della vista.
 */
public abstract class AbstractSqlView {

	/**
	 * agente sql delle letture
	 */
	protected SqlAgent agent = null;

	/**
	 * gestore della vista
	 */
	protected ISqlViewManager viewManager = null;

	/**
	 * istruzioni della vista
	 */
	protected SqlToken[] sqlToken = null;

	/**
	 * A null filter means rows are not filtered.
	 */
	private AbstractSqlFilter filter = null;

	/**
	 * Costruttore
	 * @param agent			agente sql
	 * @param viewManager	gestore della vista
	 * @param filter		filtro esterno delle righe (anche null)
	 */
	public AbstractSqlView(SqlAgent agent, ISqlViewManager viewManager, AbstractSqlFilter filter) {
		this.agent = agent;
		this.viewManager = viewManager;
		this.filter = filter;
	}

	/**
	 * Esegue le istruzioni e mostra i dati
	 * @param parent	contenitore della vista
	 * @return controllo creato, null se non c'è nulla da mostrare
	 * @throws IntViewException
	 */
	public abstract Composite startSql(Composite parent) throws IntViewException;

	/**
	 * Imposta le istruzioni della vista
	 * @param sqlToken istruzioni
	 * @throws SqlException se le istruzioni non valgono per la vista
	 */
	public void setSqlToken(SqlToken[] sqlToken) throws SqlException {
		// The base class accepts any tokens; subclasses can override this to reject tokens that do
		// not fit. The array is stored as given.
		this.sqlToken = sqlToken;
	}

	public AbstractSqlFilter getFilter() {
		return filter;
	}

	/**
	 * Chiude la vista: da qui in poi non manda più eventi al gestore
	 * @return esito
	 */
	public boolean close() {
		// Clearing the manager is what makes every fire method a no-op; the agent and the filter
		// are kept.
		viewManager = null;
		return true;
	}

	protected void fireSqlSelectionEvent(SqlSelectionEvent event) {
		// Events fired after close are dropped silently.
		if (viewManager != null)
			viewManager.sqlSelection(event);
	}

	protected void fireSqlDefaultSelectionEvent(SqlSelectionEvent event) {
		if (viewManager != null)
			viewManager.sqlDefaultSelection(event);
	}

	protected void fireSqlUpdateEvent(SqlUpdateEvent event) {
		if (viewManager != null)
			viewManager.sqlUpdate(event);
	}

	protected void fireSqlRefreshEvent(SqlRefreshEvent event) {
		// The interface says sqlRefresh comes from the timer thread, so the manager has to move UI
		// work to the interface thread itself.
		if (viewManager != null)
			viewManager.sqlRefresh(event);
	}
}
