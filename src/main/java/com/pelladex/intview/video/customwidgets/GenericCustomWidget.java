/*
 * Abstract base for custom video-field widgets. It holds the VideoField, the SWT style and the
 * control registered through activateWidget. Subclasses take their parameters in loadParameters
 * and build their control in loadWidgetCorrelated. connectActions then wires a custom action to
 * the activated control for mouse-down and hover. Helpers reach the owning file through
 * videoField.getFather().getFather() to simulate Enter or record the field's row and column.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customactions.CustomActionVideo;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

public abstract class GenericCustomWidget
{
	protected VideoField videoField=null;
	/**
	 * Null until activateWidget is called. Until then connectActions attaches nothing and
	 * getInternalWidget returns null.
	 */
	private Control internalWidget=null;
	protected boolean defaultWidth=false;
	protected int widgetStyle=SWT.NONE;
	
	public GenericCustomWidget(VideoField videoField)
	{
		this(videoField, SWT.NONE);
	}

	public GenericCustomWidget(VideoField videoField, int widgetStyle)
	{
		this.videoField=videoField;
		this.widgetStyle=widgetStyle;
		localInit();
	}
	
	private void localInit()
	{
		defaultWidth=false;
	}

	public abstract void loadParameters(String[] parms) throws IntViewException;

	public static String getSymbolicName()
	{
		return Messages.getString("text.video.genericobj");
	}
	
	public abstract Control loadWidgetCorrelated(Composite parent) throws IntViewException;

	public Collection<VideoAttributeType> getCustomVideoAttributes()
	{
		// Null means the widget adds no custom video attributes.
		return null;
	}
	
	public VideoField getVideoField()
	{
		return videoField;
	}
	
	public void activateWidget(Control internalWidget)
	{
		this.internalWidget=internalWidget;
	}
	
	public void setVideoField(VideoField videoField)
	{
		this.videoField = videoField;
	}

	public Control getInternalWidget()
	{
		return internalWidget;
	}

	public boolean getDefaultWidth()
	{
		return defaultWidth;
	}
	
	/**
	 * Builds a synthetic Enter KeyDown event and hands it straight to the active record's
	 * handleEvent, without posting it through the display queue.
	 */
	protected void forceEnter(Widget w)
	{
		Display display=w.getDisplay();
		Event evt=new Event();
		evt.keyCode=SWT.CR;
		evt.display=display;
		evt.type=SWT.KeyDown;
		evt.widget=w;
		videoField.getFather().getFather().getManager().getActiveRecord().handleEvent(evt);
	}

	public void connectActions(CustomActionVideo customActionVideo)
	{
		try
		{
			// Listeners can only be added after activateWidget. Any exception here is swallowed,
			// so a failed wiring leaves the widget without actions.
			if(internalWidget!=null)
			{
				internalWidget.addListener(SWT.MouseDown, customActionVideo);
				internalWidget.addListener(VideoBuilder.getMouseHoverEvent(), customActionVideo);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	protected void setRowColPosition()
	{
		// Lets the owning file record this field's row and column.
		videoField.getFather().getFather().setDSRowCol(videoField);
	}
}
