/*
 * Adds a hover tooltip to a label, with the text fetched by an SQL query passed as the first
 * parameter. On hover the listener loads the tooltip if none is cached yet, with $LIBFILE$
 * replaced by the owning file's library name and $FIELD$ by the label's text, then shows it in an
 * auto-hiding balloon. Nothing in this class clears the cache, so once a row is found that text is
 * reused on every later hover.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

public class CLabelSqlTt extends LabelCustomWidget
{
	private String sql=null;
	/**
	 * Private and only assigned in loadTooltip. It stays null when there is no row or an error,
	 * which makes the next hover query again.
	 */
	private String tooltiptext;
	private SqlAgent sqla;
	
	public CLabelSqlTt(VideoField videoField)
	{
		super(videoField);
	}

	@Override
	public Control loadWidgetCorrelated(Composite parent) throws IntViewException
	{
		Control c=super.loadWidgetCorrelated(parent);
		c.addListener(VideoBuilder.getMouseHoverEvent(), l->
		{
			if(tooltiptext==null)
				loadTooltip();
			createAndShowBalloonToolTip(parent.getShell(), tooltiptext, true);
		});
		return c;
	}
	
	/**
	 * Serializes loads on this widget. Failures are printed, not thrown, so a hover never
	 * propagates a database error.
	 */
	private synchronized void loadTooltip()
	{
		ResultSet rs=null;
		try
		{
			if(sqla==null)
				sqla=getVideoField().getFather().getFather().getManager().getManager().getManager().getSqlSystemAgent();
			
			// the query may reference the file library ($LIBFILE$) and the label text ($FIELD$)
			String query=sql;
			VideoFile vf=getVideoField().getFather().getFather();
			query=query.replace("$LIBFILE$", vf.getFileLibName());
			if(query.contains("$FIELD$"))
			{
				String txt="";
				// When the internal widget is not a Label, $FIELD$ becomes an empty string.
				if(getInternalWidget() instanceof Label)
				{
					Label lab=(Label) this.getInternalWidget();
					txt=lab.getText();
				}
				// Quotes are doubled to keep the label text inside a quoted SQL literal.
				query=query.replace("$FIELD$", txt.replace("'", "''"));
			}
			query=SqlUtilities.fixNewLine(query);

			rs=sqla.executeSelect(query, false);
			// Only the first column of the first row is taken, trimmed.
			if(rs.next())
				this.tooltiptext=String.valueOf(rs.getObject(1)).trim();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs!=null)
				sqla.closeSelect(rs);
		}
	}
	
	private void createAndShowBalloonToolTip(final Shell shell, final String message,
			final boolean autohide)
	{
		// Empty or missing text shows no balloon at all.
		if(message==null || message.isEmpty())
			return;
		final ToolTip tt=new ToolTip(shell, SWT.ICON_INFORMATION);
		tt.setText(message);
		tt.setAutoHide(autohide);
		tt.setVisible(true);
	}
	
	public static String getSymbolicName()
	{
		return Messages.getString("text.video.LabTt");
	}

	@Override
	public void loadParameters(String[] parms) throws IntViewException
	{
		try
		{
			// A null or empty parms array is reported as a malformed-parameters DataException.
			sql=parms[0];
		}
		catch(Exception e)
		{
			throw new DataException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"),getSymbolicName()), e);
		}
	}
}
