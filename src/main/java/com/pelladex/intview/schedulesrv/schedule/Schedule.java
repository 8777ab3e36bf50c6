package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.listeners.TaskListener;

import java.util.Calendar;

/**
 * Schedulazione: nome, tempificazione (SchDate) e task da eseguire.
 */
public class Schedule
{
	private String scheduleName = null;
	private SchDate date = null;
	private Task task = null;
	// thread del task avviato per ultimo
	private volatile Thread taskThread = null;
	// istante (ms) della prossima elaborazione, -1 = da calcolare
	private long nextElab = -1;

	/**
	 * Controlla se e' il momento di avviare il task; mai mentre il task e' in esecuzione.<br>
	 * Alla prima chiamata fissa la prima elaborazione (dopo l'intervallo, o all'ora indicata).
	 * @return true se il task va avviato
	 * @throws IntViewException tempificazione non valida
	 */
	public synchronized boolean checkElabNeeds() throws IntViewException
	{
		if (isActiveTask() == true)
			return false;
		long now = System.currentTimeMillis();
		// The first call only fixes the time, and returns false unless the offset is zero.
		if (nextElab < 0)
			nextElab = now + date.nextElabOffset(calendar(now));
		if (now < nextElab)
			return false;
		// per un'ora fissa il calcolo parte dal secondo dopo, per non ripetere nello stesso secondo
		long base = date.getType() == SchDate.TypeOfOccurrences.NEXT_DATE ? now + 1000 : now;
		// Counted from the moment of starting. A run that outlasts it starts again at the first
		// check after it ends, and missed times are not made up.
		nextElab = base + date.nextElabOffset(calendar(base));
		return true;
	}

	private static Calendar calendar(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	/**
	 * Avvia il task in un thread proprio
	 * @param listener destinatario degli eventi del task
	 * @param provider servizi per il task
	 */
	public synchronized void startTask(TaskListener listener, TaskServicesProvider provider)
	{
		// Call only after checkElabNeeds returned true. The one Task instance is prepared again,
		// so starting it while alive would run it on two threads.
		task.prepare(scheduleName, listener, provider);
		taskThread = new Thread(task, "Task " + scheduleName);
		taskThread.start();
	}

	public boolean isActiveTask()
	{
		// Read once, because the field is volatile and startTask may replace it meanwhile.
		Thread t = taskThread;
		return t != null && t.isAlive();
	}

	/**
	 * Richiede l'arresto del task in esecuzione (interruzione del suo thread)
	 */
	public void stopTask()
	{
		Thread t = taskThread;
		// Only a request: it acts only if execute() checks the interrupt or blocks in an
		// interruptible call.
		if (t != null)
			t.interrupt();
	}

	public String getScheduleName()
	{
		return scheduleName;
	}

	public void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}

	public SchDate getDate()
	{
		return date;
	}

	/**
	 * Imposta la tempificazione: la prossima elaborazione viene ricalcolata
	 */
	public synchronized void setDate(SchDate date)
	{
		this.date = date;
		nextElab = -1;
	}

	public Task getTask()
	{
		return task;
	}

	public void setTask(Task task)
	{
		this.task = task;
	}
}
