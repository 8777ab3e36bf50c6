/*
 * Default widget for a video field: a plain SWT Label showing the field value. Clicking or
 * focusing the label records the field's row and column through the base class helper. It takes no
 * parameters.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class LabelCustomWidget extends GenericCustomWidget implements Listener
{
	public LabelCustomWidget(VideoField videoField)
	{
		super(videoField);
	}
	
	public LabelCustomWidget(VideoField videoField, int widgetStyle)
	{
		super(videoField, widgetStyle);
	}

	@Override
	public Control loadWidgetCorrelated(Composite parent) throws IntViewException
	{
		try
		{
			int style=widgetStyle;
			// An explicit style is kept as given. Only with SWT.NONE do non-constant numeric
			// fields get right-aligned.
			if(style==SWT.NONE && videoField.getScope() != VideoFieldScope.CONSTANT && (videoField.getType()==VideoFieldType.NUMERIC))
				style=SWT.RIGHT;
			
			Label l=new Label(parent, style);
			// SWT labels treat & as a mnemonic marker, so each & is doubled to show literally,
			// e.g. A&B is set as A&&B.
			l.setText(videoField.getFieldValue().replaceAll("\\&", "\\&\\&"));
			// Both mouse-down and focus-in reach handleEvent, which records the position.
			l.addListener(SWT.MouseDown, this);
			l.addListener(SWT.FocusIn, this);
			return l;
		}
		catch(Exception e)
		{
			// Any failure while building the label is wrapped in a VideoException.
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"),getSymbolicName()), e);
		}
	}

	@Override
	public void handleEvent(Event event)
	{
		this.setRowColPosition();
	}

	@Override
	public void loadParameters(String[] parms) throws IntViewException
	{
		
	}

	public static String getSymbolicName()
	{
		return Messages.getString("text.video.dftlabel");
	}
}
