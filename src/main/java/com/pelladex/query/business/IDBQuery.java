package com.pelladex.query.business;

/**
 * Interrogazione del database del Vela eXtender.
 */
public interface IDBQuery {

	/**
	 * Modo dell'interrogazione: NORMAL eseguita a richiesta, DASHBOARD aggiornata periodicamente
	 */
	enum QueryType {
		NORMAL,
		DASHBOARD
	}
}
