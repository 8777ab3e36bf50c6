package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.VideoCoordinate;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

/**
 * Barra di scorrimento del subfile, a destra delle righe della pagina: mostra la posizione della
 * pagina nel subfile e sposta la pagina visualizzata.
 */
public class SubfileDecoration extends GenericCustomWidget implements Listener
{
	/* Record di controllo del subfile */
	private VideoRecord sflCtl=null;
	/* Area della decorazione */
	private VideoCoordinate coordinate=null;

	/**
	 * @param sflCtl VideoRecord record di controllo del subfile
	 * @param coordinate VideoCoordinate area occupata (a destra della pagina)
	 */
	public SubfileDecoration(VideoRecord sflCtl, VideoCoordinate coordinate)
	{
		// No video field: everything the decoration shows comes from the control record.
		super(null);
		this.sflCtl=sflCtl;
		this.coordinate=coordinate;
	}

	@Override
	public void loadParameters(String[] parms) throws IntViewException
	{
	}

	@Override
	public Control loadWidgetCorrelated(Composite parent) throws IntViewException
	{
		try
		{
			Slider s=new Slider(parent, SWT.VERTICAL);
			// At least 1, so the thumb and page step stay positive when the record reports 0 rows
			// per page.
			int pag=Math.max(sflCtl.getSflPag(), 1);
			// The selection is 0-based and the page start is 1-based. The maximum is at least one
			// page, so the thumb fits: 25 records, 10 per page and start 11 give selection 10, max
			// 25, thumb 10.
			s.setValues(sflCtl.getSflPageStart()-1, 0, Math.max(sflCtl.getSflCount(), pag), pag, 1, pag);
			s.addListener(SWT.Selection, this);
			return s;
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"),getSymbolicName()), e);
		}
	}

	@Override
	public void handleEvent(Event event)
	{
		// Back to 1-based: selection 10 shows the page starting at record 11.
		sflCtl.showSflPage(((Slider) event.widget).getSelection()+1);
	}

	public VideoCoordinate getCoordinate()
	{
		return coordinate;
	}

	public static String getSymbolicName()
	{
		return Messages.getString("text.video.sfldec");
	}
}
