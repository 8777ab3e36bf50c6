package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.events.TaskEvent.EventType;
import com.pelladex.intview.sql.SqlAgent;

/**
 * Task che esegue il proprio comando come istruzione sql (insert, update, delete, call ...)
 * tramite l'agente sql dello schedulatore.
 */
public class SqlTask extends Task
{
	protected void execute() throws Exception
	{
		SqlAgent agent = getServicesProvider().getAgent();
		int rows;
		// l'agente e' condiviso: una istruzione alla volta
		synchronized (agent)
		{
			// The affected row count goes into the WORK event; Task.run reports any exception here
			// as ERROR.
			rows = agent.executeUpdate(getTaskCommand());
		}
		fireTaskEvent(String.format(Messages.getString("message.schedule.rows"), rows), EventType.WORK);
	}
}
