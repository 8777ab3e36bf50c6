package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustCComboCli;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Campo con una lista di valori prefissati (VALUES, RANGE): casella a discesa con i soli valori
 * ammessi.
 */
public class CCombo extends IOCustomWidget
{
	/**
	 * Allowed values exactly as given to loadParameters; with null, indexOf returns -1.
	 */
	private String[] values=null;

	public CCombo(VideoField videoField)
	{
		super(videoField);
	}

	@Override
	public void loadParameters(String[] parms) throws IntViewException
	{
		values=parms;
	}

	@Override
	public Control loadWidgetCorrelated(Composite parent) throws IntViewException
	{
		try
		{
			String val=videoField.getFieldValue();
			// The web client gets a read-only standard Combo, selected by position; the desktop
			// client gets CustCComboCli, set by text.
			if(IntViewEnvironment.CLIENT_TYPE==IntViewClientType.WEB)
			{
				Combo c=new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
				c.setItems(values);
				// A value not in the list gives -1, which leaves no item selected.
				c.select(indexOf(val));
				c.addListener(SWT.FocusIn, this);
				return c;
			}
			CustCComboCli c=new CustCComboCli(parent, SWT.BORDER | SWT.READ_ONLY);
			c.setItems(values);
			c.setText(val);
			c.addListener(SWT.FocusIn, this);
			// Focus on the inner text box also counts as focus on the field, so the row and column
			// position follow it.
			c.getTextWidget().addListener(SWT.FocusIn, this);
			return c;
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"),getSymbolicName()), e);
		}
	}

	/**
	 * Posizione del valore nella lista, confrontando i valori senza spazi finali
	 */
	private int indexOf(String val)
	{
		// Both sides are trimmed, so "A  " in the list matches "A"; the first match wins.
		for(int i=0; values!=null && i<values.length; i++)
			if(values[i].trim().equals(val.trim()))
				return i;
		return -1;
	}

	@Override
	protected String getWidgetValue(Widget w)
	{
		// The desktop combo is an SWT custom CCombo, which the parent getWidgetValue does not
		// handle.
		if(w instanceof org.eclipse.swt.custom.CCombo)
			return ((org.eclipse.swt.custom.CCombo) w).getText();
		return super.getWidgetValue(w);
	}

	public static String getSymbolicName()
	{
		return Messages.getString("text.video.combo");
	}
}
