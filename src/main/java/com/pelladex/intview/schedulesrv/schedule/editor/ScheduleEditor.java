package com.pelladex.intview.schedulesrv.schedule.editor;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.schedulesrv.schedule.SchDate;
import com.pelladex.intview.schedulesrv.schedule.Schedule;
import com.pelladex.intview.schedulesrv.schedule.SqlTask;
import com.pelladex.intview.schedulesrv.schedule.Task;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Modifica delle schedulazioni: aggiunge, elimina e modifica le schedulazioni della lista
 * ricevuta (quella in uso dallo schedulatore, che il chiamante salva alla chiusura).
 */
public class ScheduleEditor extends Dialog implements Listener
{
	private Shell shell = null;
	// schedulazioni in modifica
	private Vector<Schedule> schedules = null;

	private List lSch = null;
	private Text tName = null;
	private Button[] bDays = new Button[7];
	private Combo cType = null;
	private Spinner sOffset = null;
	private DateTime dTime = null;
	private Combo cTask = null;
	private Text tCommand = null;
	private Button bAdd = null;
	private Button bApply = null;
	private Button bRemove = null;
	private Button bClose = null;

	/**
	 * Costruttore
	 * @param parent finestra padre
	 * @param schedules schedulazioni da modificare
	 */
	public ScheduleEditor(Shell parent, Vector<Schedule> schedules)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// Edited in place: adds, changes and removals reach the caller's Vector at once and are
		// not undone on close.
		this.schedules = schedules;
		setText(Messages.getString("text.schedule.editor"));
	}

	/**
	 * Apre la finestra e attende la sua chiusura
	 */
	public void open()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(getParent().getImage());
		createContents();
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, by Close or by the window's close box.
		while (shell.isDisposed() == false)
			if (display.readAndDispatch() == false)
				display.sleep();
	}

	private void createContents()
	{
		shell.setLayout(new GridLayout(2, false));
		lSch = new List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		gd.widthHint = 150;
		lSch.setLayoutData(gd);
		lSch.addListener(SWT.Selection, this);

		Composite cf = new Composite(shell, SWT.NONE);
		cf.setLayout(new GridLayout(2, false));
		tName = new Text(label(cf, "text.schedule.name"), SWT.BORDER);
		tName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite cd = new Composite(label(cf, "text.schedule.days"), SWT.NONE);
		cd.setLayout(new GridLayout(7, false));
		String[] dn = Messages.getString("text.schedule.daynames").split(",");
		for (int i = 0; i < bDays.length; i++)
		{
			bDays[i] = new Button(cd, SWT.CHECK);
			// A short day-name list falls back to the index, so there are always seven boxes.
			bDays[i].setText(i < dn.length ? dn[i] : Integer.toString(i));
		}
		cType = new Combo(label(cf, "text.schedule.type"), SWT.DROP_DOWN | SWT.READ_ONLY);
		for (SchDate.TypeOfOccurrences t : SchDate.TypeOfOccurrences.values())
			cType.add(t.toString());
		cType.select(0);
		sOffset = new Spinner(label(cf, "text.schedule.offset"), SWT.BORDER);
		// Selection 1, range 0 to 999999, no decimals, step 1, page step 10.
		sOffset.setValues(1, 0, 999999, 0, 1, 10);
		dTime = new DateTime(label(cf, "text.schedule.time"), SWT.TIME | SWT.MEDIUM);
		cTask = new Combo(label(cf, "text.schedule.task"), SWT.DROP_DOWN);
		// The combo is editable, so any Task subclass name can be typed; SqlTask is only the one
		// offered.
		cTask.add(SqlTask.class.getCanonicalName());
		cTask.select(0);
		cTask.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tCommand = new Text(label(cf, "text.schedule.command"), SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 350;
		gd.heightHint = 80;
		tCommand.setLayoutData(gd);

		Composite cb = new Composite(shell, SWT.NONE);
		cb.setLayout(new GridLayout(4, true));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalSpan = 2;
		cb.setLayoutData(gd);
		bAdd = button(cb, "text.schedule.add");
		bApply = button(cb, "text.schedule.apply");
		bRemove = button(cb, "text.schedule.remove");
		bClose = button(cb, "text.schedule.close");
		refreshList(-1);
	}

	private Composite label(Composite parent, String key)
	{
		new Label(parent, SWT.NONE).setText(Messages.getString(key));
		return parent;
	}

	private Button button(Composite parent, String key)
	{
		Button b = new Button(parent, SWT.PUSH);
		b.setText(Messages.getString(key));
		b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		b.addListener(SWT.Selection, this);
		return b;
	}

	public void handleEvent(Event event)
	{
		try
		{
			// The list index is the Vector index, since refreshList adds the schedules in order.
			int i = lSch.getSelectionIndex();
			if (event.widget == lSch && i >= 0)
				showSchedule(schedules.get(i));
			if (event.widget == bAdd)
			{
				Schedule s = new Schedule();
				// Filled before adding, so an invalid form throws and no schedule is added.
				fillSchedule(s);
				schedules.add(s);
				refreshList(schedules.size() - 1);
			}
			if (event.widget == bApply && i >= 0)
			{
				// Replacing the date resets the next run time, so the schedule is timed again from
				// now.
				fillSchedule(schedules.get(i));
				refreshList(i);
			}
			if (event.widget == bRemove && i >= 0)
			{
				// Only drops it from the list; this does not stop the thread of a task already
				// running.
				schedules.remove(i);
				refreshList(-1);
			}
			if (event.widget == bClose)
				shell.dispose();
		}
		catch (Exception e)
		{
			// Validation warnings also land here, and the dialog stays open for correction.
			new IntViewErrorMessage(shell).open(e);
		}
	}

	private void refreshList(int sel)
	{
		lSch.removeAll();
		for (Schedule s : schedules)
			lSch.add(s.getScheduleName());
		if (sel >= 0)
			lSch.select(sel);
	}

	private void showSchedule(Schedule s)
	{
		tName.setText(s.getScheduleName());
		SchDate d = s.getDate();
		for (int i = 0; i < bDays.length; i++)
			bDays[i].setSelection(d.getDays()[i]);
		// With no type or no time, the controls keep what the previously shown schedule set.
		if (d.getType() != null)
			cType.select(d.getType().ordinal());
		// Negative offsets show as 0, the spinner minimum.
		sOffset.setSelection(Math.max(0, d.getNextOffset()));
		if (d.getNextTime() != null)
			dTime.setTime(d.getNextTime().get(Calendar.HOUR_OF_DAY), d.getNextTime().get(Calendar.MINUTE), d.getNextTime().get(Calendar.SECOND));
		cTask.setText(s.getTask().getClass().getName());
		tCommand.setText(s.getTask().getTaskCommand() == null ? "" : s.getTask().getTaskCommand());
	}

	/**
	 * Imposta la schedulazione con i valori a video (nulla cambia se un valore non e' valido)
	 */
	private void fillSchedule(Schedule s) throws IntViewException
	{
		String name = tName.getText().trim();
		if (name.isEmpty())
			throw new ScheduleException(ExceptionType.WARNING, Messages.getString("error.schedule.name"), null);
		Task tsk = null;
		try
		{
			// A class not extending Task, or without an accessible no-argument constructor, ends
			// as a warning before anything changes.
			tsk = Class.forName(cTask.getText().trim()).asSubclass(Task.class).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new ScheduleException(ExceptionType.WARNING, Messages.getString("error.schedule.task") + " " + cTask.getText(), e);
		}
		tsk.setTaskCommand(tCommand.getText());
		SchDate d = new SchDate();
		boolean[] days = new boolean[bDays.length];
		for (int i = 0; i < days.length; i++)
			days[i] = bDays[i].getSelection();
		d.setDays(days);
		// Never -1, because the combo is read-only and an item is selected at creation.
		d.setType(SchDate.TypeOfOccurrences.values()[cType.getSelectionIndex()]);
		d.setNextOffset(sOffset.getSelection());
		// showSchedule reads back only hour, minute and second.
		d.setNextTime(new GregorianCalendar(0, 0, 0, dTime.getHours(), dTime.getMinutes(), dTime.getSeconds()));
		// Assigned only after every check that can throw, so a failure leaves the schedule as it
		// was.
		s.setScheduleName(name);
		s.setDate(d);
		s.setTask(tsk);
	}
}
