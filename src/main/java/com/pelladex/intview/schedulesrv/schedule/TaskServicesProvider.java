package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.sql.SqlAgent;

/**
 * Servizi messi a disposizione dei task dallo schedulatore:
 * l'agente sql condiviso, aperto sul database della suite.
 */
public class TaskServicesProvider
{
	// agente sql condiviso fra i task
	private SqlAgent agent = null;

	/**
	 * @return agente sql condiviso; i task lo usano sincronizzandosi su di esso
	 */
	public SqlAgent getAgent()
	{
		// Null until setAgent is called; an SqlTask run without an agent then ends with an ERROR
		// event.
		return agent;
	}

	public void setAgent(SqlAgent agent)
	{
		this.agent = agent;
	}
}
