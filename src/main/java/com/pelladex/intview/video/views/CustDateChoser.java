package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Scelta di una data da un calendario.<br>
 * I formati ammessi per la data ({@link #SUPPORTED_FORMAT}) sono nel formato di SimpleDateFormat,
 * senza separatori.
 */
public class CustDateChoser extends Dialog {

	/**
	 * Formati della data (il primo e' il predefinito)
	 */
	public static final String[] SUPPORTED_FORMAT = { "ddMMyyyy", "ddMMyy", "yyyyMMdd", "yyMMdd", "MMddyyyy" };

	private Shell shell = null;
	private DateTime calendar = null;
	private Date result = null;

	public CustDateChoser(Shell parent) {
		super(parent);
		setText(Messages.getString("text.views.datechoice"));
	}

	/**
	 * Apre il calendario e attende la scelta
	 * @param date Date data iniziale (null: oggi)
	 * @return Date scelta, null se annullata
	 */
	public Date open(Date date) {
		// Application modal: the rest of the application takes no input until the calendar closes.
		shell = new Shell(getParent(), VideoBuilder.getToolStyle() | SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, true));
		calendar = new DateTime(shell, SWT.CALENDAR | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		calendar.setLayoutData(gd);
		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Calendar and DateTime both count months from 0, so the month passes through
			// unchanged.
			calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("default.ok"));
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(Messages.getString("default.cancel"));
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Listener choose = new Listener() {
			public void handleEvent(Event event) {
				Calendar c = Calendar.getInstance();
				// clear resets the time of day, so the result is midnight of the chosen day.
				c.clear();
				c.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
				result = c.getTime();
				shell.dispose();
			}
		};
		ok.addListener(SWT.Selection, choose);
		// doppio click sul giorno
		calendar.addListener(SWT.DefaultSelection, choose);
		cancel.addListener(SWT.Selection, (e) -> shell.dispose());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// Own event loop: open returns only after OK, a double click, cancel or closing disposes
		// the shell. Cancel and close never set result.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
}
