/*
 * Shows a small modal popup where the user picks a comparison operator from a read-only combo and
 * types a value, and returns them as a two-element filter. open builds the widgets through loadUI,
 * keeps the popup inside the screen, then runs its own event loop until the shell is disposed.
 * Enter in either field runs saveAndExit, which maps the chosen description back to a
 * SqlOperatorCode, stores the SQL operator and the value, and disposes the shell. Escape disposes
 * the shell without saving.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class VideoSqlViewFilter extends Dialog implements SelectionListener {
	
	/**
	 * SQL Operator Codes :
	 *  EQUAL						= 
	 *  NOT_EQUAL					<>
	 *  GREATHER_EQUAL				>=
	 *  LESSER_EQUAL				<=
	 *  LIKE						like
	 *  START						like
	 */
	public enum SqlOperatorCode {
		/**
		 * Declaration order is the combo item order, so EQUAL is the default selection. LIKE and
		 * START share the SQL text like and are told apart only by constant identity in
		 * saveAndExit.
		 */
		EQUAL("=",Messages.getString("text.sql.equal")),
		NOT_EQUAL("<>",Messages.getString("text.sql.noteq")),
		GREATHER_EQUAL(">=",Messages.getString("text.sql.ge")),
		LESSER_EQUAL("<=",Messages.getString("text.sql.le")),
		LIKE("like",Messages.getString("text.sql.contain")),
		START("like",Messages.getString("text.sql.start"));
		
		private String sqlOperator = null;
		private String operatorDescription = null;
				
		private SqlOperatorCode(String p_sqlOperator,String p_operatorDescription) {
			sqlOperator = p_sqlOperator;
			operatorDescription = p_operatorDescription;
		}
		
		public String getSqlOperator() {
			return sqlOperator;
		}
		
		public String getOperatorDescription() {
			return operatorDescription;
		}
		
		/**
		 * Linear search on the localized description, where the first match wins. Returns null
		 * when no constant matches.
		 */
		public static SqlOperatorCode getSqlOperatorCodeByDesc(String p_descrizione) {
			for(SqlOperatorCode s:SqlOperatorCode.values()){
				if(s.getOperatorDescription().equals(p_descrizione)){
					return s;
				}
			}
			return null;
		}
	}
	
	private Shell shell = null;
	/**
	 * Result handed back by open. It stays null until saveAndExit runs.
	 */
	private String[] filter = null;
	private Text tFilter = null;
	private Combo cOpCode = null;
	
	public VideoSqlViewFilter(Shell shlParent) {
		super(shlParent);
		
		filter = null;
	}
	
	/**
	 * Blocks until the popup is disposed, then returns element 0 as the SQL operator and element 1
	 * as the comparison value.
	 */
	public String[] open(int x,int y) {
		shell = new Shell(getParent(),VideoBuilder.getToolStyle()|SWT.APPLICATION_MODAL);
		
		loadUI();
		shell.pack();
		
		// Check screen limits
		Rectangle r = VideoBuilder.getClientArea(shell);
		
		// Shifts the popup back by its overflow so it fits the client area. For example, x=900,
		// width 300 and area width 1000 move x to 700. The y check below works the same way.
		if(x+shell.getSize().x>r.width) 
			x-=((x+shell.getSize().x) - r.width);
		if(y+shell.getSize().y>r.height)
			y-=((y+shell.getSize().y) - r.height);
		
		// Show window
		shell.setLocation(x,y);
		shell.open();
		
		// Loop
		Display display = getParent().getDisplay();
		// This local loop is what makes open block the caller until Enter, Escape or a window
		// close disposes the shell.
		while(!(shell.isDisposed())) 
			if(!(display.readAndDispatch())) 
				display.sleep();
		
		if(!(getParent().isDisposed())) {
			getParent().setActive();
		}
		
		return filter;
	}

	private void loadUI() {
		shell.setLayout(new GridLayout(3,false));
		
		Label l = new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.sql.filter"));
		
		cOpCode = new Combo(shell,SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		cOpCode.setItems(loadOpCode());
		cOpCode.select(0);
		
		tFilter = new Text(shell,SWT.BORDER);
		tFilter.setFocus();
		
		GridData gd = new GridData();
		gd.widthHint = 200;
		tFilter.setLayoutData(gd);
		
		// One listener is shared by the text and the combo, so Enter saves and Escape cancels from
		// either field.
		Listener keyListener = new Listener() {
			public void handleEvent(Event event) {
				if(event.keyCode == SWT.CR)
			        saveAndExit();
				
		        if(event.keyCode == SWT.ESC && !shell.isDisposed())
		            shell.dispose();
			}
		};
		
		tFilter.addListener(SWT.KeyDown, keyListener);
		cOpCode.addListener(SWT.KeyDown, keyListener);
	}
	
	/**
	 * Builds the combo items in enum order, which keeps item index i equal to
	 * SqlOperatorCode.values()[i].
	 */
	private String[] loadOpCode() {
		String[] s = new String[SqlOperatorCode.values().length];
		for(int i=0;i<s.length;i++)
			s[i] = SqlOperatorCode.values()[i].getOperatorDescription();
		
		return s;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if(!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	public void widgetSelected(SelectionEvent e) {
		saveAndExit();
	}
	
	/**
	 * Any exception, including a description with no matching operator, is caught below and shown
	 * in the error box, and the popup stays open.
	 */
	private void saveAndExit() {		
		try {
			SqlOperatorCode opcode = null;
			
			filter = new String[2];
			filter[0] = (opcode = SqlOperatorCode.getSqlOperatorCodeByDesc(cOpCode.getText())).getSqlOperator();
			
			// The LIKE value is trimmed and wrapped, so " abc " becomes "%abc%". START gives
			// "abc%". The other operators keep the raw, untrimmed text.
			if(filter[0] == null)
				throw new VideoException(ExceptionType.ERROR,Messages.getString("error.sql.opcode"),null);
			else if(opcode == SqlOperatorCode.LIKE)
				filter[1] = "%" + tFilter.getText().trim() + "%";
			else if(opcode == SqlOperatorCode.START)
				filter[1] = tFilter.getText().trim() + "%";
			else
				filter[1] = tFilter.getText();
			
			// Disposing the shell ends the event loop in open, which then returns filter.
			if(!shell.isDisposed())
		        shell.dispose();
		} catch(Exception ex) {
			showErrMsgBox(ex);
		}
	}
	
	private void showErrMsgBox(Exception exc) {
		IntViewErrorMessage iwem = new IntViewErrorMessage( shell );
		iwem.open( exc );
	}

}
