/*
 * Runs configured jobs on a background thread. Construction opens the database connection
 * described by intviewexts.xml in the user's home intview folder, and it reads the saved schedules
 * from server/scheduleserver.xml. Then start() launches run, which once a second asks each
 * Schedule whether it is due and starts its Task with this manager as task listener and the shared
 * TaskServicesProvider. Task events and loop errors become ScheduleEvents for the registered
 * listeners. holdSchedules and releaseSchedules pause and resume the loop through waitThread,
 * getSchedules exposes the live list for editing while held, and saveSchedule writes it back as
 * indexed properties.
 */
package com.pelladex.intview.schedulesrv;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ScheduleEventType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.events.ScheduleEvent;
import com.pelladex.intview.events.TaskEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.listeners.ScheduleListener;
import com.pelladex.intview.listeners.TaskListener;
import com.pelladex.intview.schedulesrv.schedule.SchDate;
import com.pelladex.intview.schedulesrv.schedule.Schedule;
import com.pelladex.intview.schedulesrv.schedule.Task;
import com.pelladex.intview.schedulesrv.schedule.TaskServicesProvider;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

/**
 * Schedulatore di lavori
 * 
 */
public class ScheduleMgr extends Thread implements TaskListener
{
     // indicatore di stop
    private volatile boolean stopThread = false;
    // indicatore di attesa
    private volatile boolean waitThread = false;
    // programmazione delle schedulazioni
    private Vector<Schedule> schList = null;

    // interfaccia richiamata a fronte di eventi di schedulazione
    private Vector<ScheduleListener> schListeners = null;
    
    /**
     * Relative folder and file name that loadSchedule joins under user.home/intview to build
     * parmsFile.
     */
    public static final String SERVER_DIRECTORY = "server";
    public static final String SERVER_CONFIG_FILE = "scheduleserver.xml";
    
    /**
     * Full path of the schedule file, set by loadSchedule even when the file does not exist, so
     * saveSchedule can still create it there.
     */
    private String parmsFile = null;
    
    /**
     * Services handed to every task started by run; it carries the SQL agent opened in
     * loadProvider.
     */
    private TaskServicesProvider srvsProvider = null;
    
    // agente sql
	private SqlAgent agent = null;


    /**
     * Costruttore
     */
    public ScheduleMgr() throws IntViewException
    {
        super();
        // Loading happens here, before start(), so a missing properties file, a failed connection
        // or an unreadable schedule file is thrown to the caller and the thread never runs.
        localInit();
    }
    
    /**
     * Inizializzazioni interne
     */
    private void localInit() throws IntViewException
    {
        stopThread = false;
        waitThread = false;

        schList = new Vector<Schedule>();
        schListeners = new Vector<ScheduleListener>();
        
        loadProvider();
        
        loadSchedule();
    }
    
    /**
     * Caricamento del "provider" dei servizi utilizzabili da parte dei tasks
     * @throws IntViewException
     */
    private void loadProvider() throws IntViewException
    {
		// Connessione al database
		try 
		{
	    	srvsProvider = new TaskServicesProvider();
	    	
			String fProps = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
			Properties props = new Properties();
			File propsFile = new File(fProps);
			// A missing properties file is raised as a plain Exception, so the caller receives it
			// wrapped in SqlException by the catch below.
			if (propsFile.exists() == false)
				throw new Exception("Il file delle proprietà " + fProps + " non esiste!\nImpossibile continuare");
			props.loadFromXML(new FileInputStream(propsFile));
			String sqlType = props.getProperty("sql.type");
			
			agent = null;
			// Picks the agent whose server name equals sql.type. If none matches, agent stays null
			// and the loadProperties call throws, which the generic catch reports as SqlException.
			// A missing sql.type fails the same way at equals.
			for (SqlServerType st : SqlServerType.values())
			{
				if (sqlType.equals(st.getServerName()) == false)
					continue;
				switch (st)
				{
				case MYSQL:
					agent = new MySqlAgent();
					break;
				case POSTGRESQL:
					agent = new PostgreSqlAgent();
					break;
				case DB2400:
					agent = new DB2400SqlAgent();
					break;
				case SQLSERVER:
					agent = new SqlServerAgent();
					break;
				}
			}
			
			agent.loadProperties(props);
			// The connection is opened once here and held for the manager's lifetime; only close
			// closes it.
			agent.openConnection(true);
			
			srvsProvider.setAgent(agent);
		}
		catch (IntViewException exc)
		{
			// IntViewException and its subclasses pass through unchanged; only other exceptions
			// are wrapped.
			throw exc;
		}
		catch (Exception exc)
		{
			throw new SqlException(ExceptionType.ERROR,"Errore in fase di caricamento connessione al DataBase",exc);
		}
    }
  
    /**
     * Caricamento schedulazioni da file
     */
    protected boolean loadSchedule() throws IntViewException
    {
    	try
    	{
    		File f = null;
    		// costruisce il nome del file delle configurazioni
    		parmsFile = System.getProperty("user.home") + File.separator + "intview" + File.separator + SERVER_DIRECTORY;
    		// controllo directory
    		f = new File(parmsFile);  
    		// Creates the server folder when missing, so a later saveSchedule has a folder to
    		// write into.
    		if (f.exists() == false)
    		{
    			f.mkdirs();
    		}
    		parmsFile += File.separator + SERVER_CONFIG_FILE;
 
    		// controllo esistenza del file
    		f = new File(parmsFile);
    		// No file yet means no schedules: the list stays empty and false is returned, while
    		// parmsFile already points where saveSchedule will write.
    		if (f.exists() == false)
    			return false;
    		
    		// Lettura da file
    		Properties p = new Properties();
    		p.loadFromXML(new FileInputStream(f));
    		loadFromProperties(p);
    		
    		return true;
		}
		catch (IntViewException exc)
		{
			throw exc;
		}
		catch (Exception exc)
		{
			throw new ScheduleException(ExceptionType.ERROR,"Errore in fase di caricamento schedulazioni da disco",exc);
		}  	
    }

    /**
     * Salvataggio schedulazioni su file
     */
    public boolean saveSchedule() throws IntViewException
    {
    	try
    	{
    		Properties p = new Properties();
    		saveToProperties(p);
    		// Replaces the whole file at parmsFile with the current list, so schedules removed
    		// from the list simply produce no keys.
    		p.storeToXML(new FileOutputStream(parmsFile), "Parametri lavori schedulati");
    		return true;
		}
    	catch (IntViewException exc)
    	{
    		throw exc;
    	}
		catch (Exception exc)
		{
			throw new ScheduleException(ExceptionType.ERROR,"Errore in fase di caricamento schedulazioni da disco",exc);
		}  	
    }

    /**
     * Salvataggio schede su properties
     * @param props
     */
	private void saveToProperties(Properties props) throws Exception
	{
		String nbr;
		// Every key gets a suffix running 0, 1, 2 and so on in list order, which
		// loadFromProperties reads back until the first missing ScheduleName.
		int i = -1;
    	
		for (Schedule s : schList)
		{
			i ++;
			nbr = Integer.toString(i);
		
			props.setProperty("ScheduleName" + nbr, s.getScheduleName());
			
	    	SchDate sd = s.getDate();
	    	
	    	boolean[] b = sd.getDays();
	    	String tmp = "";
	    	// Each day flag becomes one character, so {true,false,true,false,false,false,false} is
	    	// stored as 1010000.
	    	for (int j = 0; j < b.length; j ++)
	    		tmp += (b[j] == true ? "1" : "0");
	    	props.setProperty("ScheduleDateDays" + nbr, tmp);
	    	props.setProperty("ScheduleDateNextOffset" + nbr, Integer.toString(sd.getNextOffset()));
	    	// The time is stored as unpadded hour:minute:second, for example 7:5:0, which
	    	// loadFromProperties splits on colons and parses back.
	    	tmp = Integer.toString(sd.getNextTime().get(Calendar.HOUR_OF_DAY)) + ":" +
	    		  Integer.toString(sd.getNextTime().get(Calendar.MINUTE)) + ":" +
	    		  Integer.toString(sd.getNextTime().get(Calendar.SECOND));
	    	props.setProperty("ScheduleDateNextTime" + nbr, tmp);
	    	props.setProperty("ScheduleDateType" + nbr, sd.getType().toString());
	    	
	    	Task st = s.getTask();
	    	// The binary name is later passed to Class.forName, so this only round-trips for
	    	// top-level or static nested classes that have a public no-argument constructor.
	    	props.setProperty("ScheduleTaskClass" + nbr, st.getClass().getName());
	    	props.setProperty("ScheduleTaskCommand" + nbr, st.getTaskCommand());
		}
	}

    /**
     * Caricamento schede da properties
     * @param p
     */
    private void loadFromProperties(Properties p) throws Exception
    {
    	String value;
    	// Reads schedules at suffixes 0, 1, 2 and so on, and stops at the first index with no
    	// ScheduleName, so a gap drops every later entry.
    	for (int i = 0; i < Integer.MAX_VALUE; i ++)
    	{
    		String nbr = Integer.toString(i);
    		value = p.getProperty("ScheduleName" + nbr);
    		if (value == null)
    			break;
    		
    		Schedule sch = new Schedule();
    		sch.setScheduleName(value);
    		SchDate dat = new SchDate();
    		
    		value = p.getProperty("ScheduleDateDays" + nbr);
    		// Missing or short day strings leave the remaining days false; characters past the
    		// seventh are ignored. A key with no days entry at all throws on value.length().
    		boolean[] d = new boolean[7];
    		for (int j = 0; j < value.length() && j < d.length; j ++)
    			d[j] = value.substring(j, 1 + j).equals("1");
    		dat.setDays(d);
    		
    		value = p.getProperty("ScheduleDateNextOffset" + nbr);
    		// An absent offset or time leaves whatever the SchDate constructor set.
    		if (value != null)
    			dat.setNextOffset(Integer.parseInt(value));
    		
    		value = p.getProperty("ScheduleDateNextTime" + nbr);
    		if (value != null)
    		{
    			Calendar cal = new GregorianCalendar();
    			String[] spl = value.split(":");
    			// Only hour, minute and second come from the file; year, month and day are all
    			// passed as zero.
    			cal.set(0, 0, 0, Integer.parseInt(spl[0]), Integer.parseInt(spl[1]), Integer.parseInt(spl[2]));
    			dat.setNextTime(cal);
    		}
    		
    		value = p.getProperty("ScheduleDateType" + nbr);
    		dat.setType(SchDate.TypeOfOccurrences.getByString(value));
    	
    		sch.setDate(dat);
    		
    		value = p.getProperty("ScheduleTaskClass" + nbr);

    		// The task is rebuilt by reflection from its stored class name. asSubclass throws
    		// ClassCastException when that class is not a Task, and any failure here aborts the
    		// whole load through the catch in loadSchedule.
    		Class<?> c = Class.forName(value);
  			Class<? extends Task> c1 = c.asSubclass(Task.class);
  			Task tsk = c1.newInstance();
  			
    		value = p.getProperty("ScheduleTaskCommand" + nbr);
    		tsk.setTaskCommand(value);
    		
    		sch.setTask(tsk);
    		
    		schList.add(sch);
    	}
    }
    
    /**
     * Metodo principale
     */
    public void run()
    {
    	try
		{
    		// Polls once a second. While held, the loop sleeps in 10-second steps, so a release
    		// can take up to about eleven seconds before checks resume.
    		while (stopThread == false)
    		{
    			while (waitThread == true)
    				sleep(10 * 1000);
    			
	    		sleep(1 * 1000);
	    		
	    		// The loop walks a copy of the Vector the editor receives, so an edit made while
	    		// schedules are held cannot break it; a hold ends the pass at the next schedule.
	    		for (Schedule s : new Vector<Schedule>(schList))
	    		{
	    			// controllo stop
	    			if (stopThread == true || waitThread == true)
	    				break;
	    			
	    			// checkElabNeeds decides whether the schedule is due. startTask receives this
	    			// manager, so the task's events come back through handleTaskEvent.
	    			if (s.checkElabNeeds() == true)
	    			{
	    				// avvio attivita'
	    				try
	    				{
		    				s.startTask(this, srvsProvider);
	    				}
	    				catch (Exception e)
	    				{
	    					// A failed start is reported, and the pass goes on with the next
	    					// schedule.
	    					fireScheduleEvent(new ScheduleEvent("Errore su gestione attività schedulate",e.toString(),ScheduleEventType.ERROR));
	    				}
	    			}
	    		}
	    	}
		}
		catch (InterruptedException e1)
		{
			// Necessario uscire comunque
		}
    	catch (Exception exc)
    	{
    		// Any other exception that reaches here ends the thread after one ERROR event, and
    		// nothing restarts it.
    		fireScheduleEvent(new ScheduleEvent("Errore su gestione attività schedulate",exc.toString(),ScheduleEventType.ERROR));
    	}
    }
    
    /**
     * Chiusura
     */
    public synchronized void close()
    {
    	// Clearing waitThread too lets a held loop leave its sleep loop and see stopThread. The
    	// thread is not joined, so it may still be in its current sleep when close returns.
    	waitThread = false;
    	stopThread = true;
    	
		if (isInterrupted() == true)
		    notify();
    	
    	// se schedulazione attiva richiede a questa l'arresto
    	try
    	{
    		// Errors from stopping each task are swallowed, so every active task still gets a stop
    		// request and the connection below is still closed.
    		for (Schedule s : schList)
    		{
    			if (s.isActiveTask() == false)
    				continue;
    			
    			try
    			{
    				s.stopTask();
    			}
    			catch (Exception e1)
    			{
    			}
    		}
    	}
    	catch (Exception e2)
    	{
    	}
    	
    	try
    	{
    		if (agent != null)
    			agent.closeConnection();
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Only sets the flag. run notices it at the next schedule or the next second, and tasks that
     * have already started keep running.
     */
    public synchronized void holdSchedules() throws Exception
    {
    	waitThread = true;
    }
    
    public synchronized void releaseSchedules() throws Exception
    {
    	waitThread = false;
    	
		if (isInterrupted() == true)
		    notify();
    }
    
    /////////////////////////
    // gestione degli eventi
    
    /**
     * Gestione degli eventi dei task
     * @param te
     */
    public void handleTaskEvent(TaskEvent te)
    {
    	// Called by tasks started in run, on whatever thread they report from. It maps START, END
    	// and WORK to INFO, ERROR to ERROR and anything else to INFO, with text that names the
    	// task.
    	ScheduleEventType st = null;
    	String desc = null;
    	switch (te.getTType())
    	{
    	case START:
    		st= ScheduleEventType.INFO;
    		desc = "Avvio task " + te.getTaskName();
    		break;
    	case END:
    		st= ScheduleEventType.INFO;
    		desc = "Fine task " + te.getTaskName();
    		break;
    	case WORK:
    		st= ScheduleEventType.INFO;
    		desc = "Elaborazione task " + te.getTaskName() + " " + te.getMessag();
    		break;
    	case ERROR:
    		st = ScheduleEventType.ERROR;
    		desc = "Errore task " + te.getTaskName() + te.getMessag();
    		break;
    	default:
    		st= ScheduleEventType.INFO;
    		desc = "Task " + te.getTaskName();
    		break;
    	}
    	fireScheduleEvent(new ScheduleEvent("Messaggio task",desc,st));
    }
    
    /**
     * Registrazione del listener
     * @param listener
     */
    public synchronized void addScheduleListener(ScheduleListener listener)
    {
    	schListeners.add(listener);
    }

    /**
     * Esclusione del listener
     * @param listener
     */
    public synchronized void removeScheduleListener(ScheduleListener listener)
    {
    	schListeners.remove(listener);
    }

    /**
     * Notifica evento di schedulazioni a tutti i listeners
     * @param scheduleEvent
     */
    protected void fireScheduleEvent(ScheduleEvent scheduleEvent)
    {
    	// Iterates a copy, so a listener may add or remove listeners while it is being notified.
    	// Listeners run on the caller's thread, so a slow listener delays the scheduling loop or
    	// the reporting task.
    	for (ScheduleListener s : new Vector<ScheduleListener>(schListeners))
    		s.handleScheduleEvent(scheduleEvent);
    }

	/**
	 * Returns the live list, not a copy, so edits through it change both what run checks and what
	 * saveSchedule writes.
	 */
	public Vector<Schedule> getSchedules()
	{
		return schList;
	}
}
