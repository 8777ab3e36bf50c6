package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.events.TaskEvent;
import com.pelladex.intview.events.TaskEvent.EventType;
import com.pelladex.intview.listeners.TaskListener;

/**
 * Attività eseguita da una schedulazione.<br>
 * La schedulazione la nomina per classe (sottoclasse con costruttore pubblico senza parametri),
 * le passa il comando e la esegue in un thread proprio: la sottoclasse scrive solo execute().
 * Gli eventi START, WORK, END ed ERROR vanno al TaskListener.
 */
public abstract class Task implements Runnable
{
	// comando del task
	private String taskCommand = null;
	// nome del task nei messaggi (quello della schedulazione)
	private String taskName = null;
	// destinatario degli eventi
	private TaskListener listener = null;
	// servizi dello schedulatore
	private TaskServicesProvider servicesProvider = null;

	/**
	 * Prepara l'esecuzione (richiamato dalla schedulazione prima dell'avvio del thread)
	 */
	void prepare(String taskName, TaskListener listener, TaskServicesProvider servicesProvider)
	{
		// Set before Thread.start(), which makes them visible to the task thread with no further
		// synchronization.
		this.taskName = taskName;
		this.listener = listener;
		this.servicesProvider = servicesProvider;
	}

	/**
	 * Elaborazione: START, poi END se execute() termina, ERROR se fallisce
	 */
	public void run()
	{
		// All events are fired on the task thread, so listeners run there.
		fireTaskEvent("", EventType.START);
		try
		{
			execute();
			// Sent only on normal return. An Error thrown by execute() is not caught and sends
			// neither END nor ERROR.
			fireTaskEvent("", EventType.END);
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			// A null message appears as "null", and only the direct cause is added, e.g. "timeout
			// (connection reset)".
			if (e.getCause() != null)
				msg += " (" + e.getCause().getMessage() + ")";
			fireTaskEvent(": " + msg, EventType.ERROR);
		}
	}

	/**
	 * Lavoro del task, eseguito nel thread della schedulazione
	 * @throws Exception errore di elaborazione (notificato come ERROR)
	 */
	protected abstract void execute() throws Exception;

	/**
	 * Notifica un evento al listener
	 */
	protected void fireTaskEvent(String messag, EventType type)
	{
		if (listener != null)
			listener.handleTaskEvent(new TaskEvent(this, taskName, messag, type));
	}

	protected TaskServicesProvider getServicesProvider()
	{
		return servicesProvider;
	}

	public String getTaskCommand()
	{
		return taskCommand;
	}

	public void setTaskCommand(String taskCommand)
	{
		this.taskCommand = taskCommand;
	}
}
