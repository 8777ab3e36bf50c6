package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoAttribute;
import com.pelladex.intview.video.VideoField;

import java.text.DecimalFormatSymbols;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Campo di input/output standard: una casella di testo lunga quanto il campo.<br>
 * I campi alfanumerici vanno in maiuscolo se non hanno CHECK(LC); i numerici accettano solo
 * cifre, segno e separatori. Con ER (auto enter) il campo pieno invia il video.
 */
public class IOCustomWidget extends GenericCustomWidget implements Listener
{
	public IOCustomWidget(VideoField videoField)
	{
		super(videoField);
	}

	public IOCustomWidget(VideoField videoField, int widgetStyle)
	{
		super(videoField, widgetStyle);
	}

	@Override
	public Control loadWidgetCorrelated(Composite parent) throws IntViewException
	{
		try
		{
			int style=SWT.BORDER | widgetStyle;
			if(videoField.getType()==VideoFieldType.NUMERIC)
				style|=SWT.RIGHT;
			Text t=new Text(parent, style);
			// At least 1, since SWT rejects a text limit of 0; the limit is also the length that
			// triggers auto enter.
			t.setTextLimit(Math.max(videoField.getFieldCoordinates().getNumOfCols(), 1));
			// The text is set before the listeners are added, so the initial value is neither
			// filtered nor uppercased and does not trigger auto enter.
			t.setText(videoField.getFieldValue());
			// Output fields are shown read-only; checkWidgetValue never writes them back either.
			if(videoField.getScope()==VideoFieldScope.OUTPUT)
				t.setEditable(false);
			t.addListener(SWT.Verify, this);
			t.addListener(SWT.Modify, this);
			t.addListener(SWT.FocusIn, this);
			t.addListener(SWT.FocusOut, this);
			return t;
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"),getSymbolicName()), e);
		}
	}

	@Override
	public void handleEvent(Event event)
	{
		switch(event.type)
		{
			case SWT.FocusIn:
				setRowColPosition();
				break;
			case SWT.FocusOut:
				// The value goes back to the field only while online video events are on.
				if(IntViewEnvironment.ONLINE_VIDEO_EVENT)
					checkWidgetValue(event.widget);
				break;
			case SWT.Verify:
				verify(event);
				break;
			case SWT.Modify:
				// Campo pieno con auto enter: invio del video
				if(IntViewEnvironment.ONLINE_VIDEO_EVENT && event.widget instanceof Text && isActive(VideoAttributeType.FIELD_AUTO_ENTER))
				{
					Text t=(Text) event.widget;
					// With a limit of 5, the fifth character sends the video.
					if(t.getCharCount()>=t.getTextLimit())
						forceEnter(t);
				}
				break;
		}
	}

	/**
	 * Controllo dei caratteri digitati
	 * 
	 * @param e Event di verifica
	 */
	private void verify(Event e)
	{
		// An empty insertion is a deletion or a selection change; it always passes.
		if(e.text==null || e.text.isEmpty())
			return;
		if(videoField.getType()==VideoFieldType.ALFANUMERIC)
		{
			// Uppercasing the event text changes what is inserted, so typed or pasted letters
			// arrive uppercase unless CHECK(LC) is active.
			if(!isActive(VideoAttributeType.FIELD_LOWERCASE))
				e.text=e.text.toUpperCase();
			return;
		}
		// Client locale first, the JVM default otherwise; the separators come from it, e.g. ','
		// decimal and '.' grouping for Italian.
		DecimalFormatSymbols dfs=new DecimalFormatSymbols(IntViewEnvironment.getClientLocale()==null ? java.util.Locale.getDefault() : IntViewEnvironment.getClientLocale());
		// Il punto del tastierino numerico diventa il separatore decimale locale
		if(e.text.length()==1 && VideoBuilder.checkKeypadDecimal(new org.eclipse.swt.events.VerifyEvent(e)))
			e.text=String.valueOf(dfs.getDecimalSeparator());
		// One bad character rejects the whole insertion, not only that character; "1.234,5" passes
		// with Italian separators.
		for(char c : e.text.toCharArray())
		{
			if(!Character.isDigit(c) && c!='-' && c!='+' && c!=' ' && c!=dfs.getDecimalSeparator() && c!=dfs.getGroupingSeparator())
			{
				e.doit=false;
				return;
			}
		}
	}

	/**
	 * Indica se un attributo del campo e' attivo
	 * 
	 * @param type VideoAttributeType
	 * @return boolean
	 */
	protected boolean isActive(VideoAttributeType type)
	{
		// A missing attribute counts as inactive.
		VideoAttribute va=videoField.getAttributes().get(type);
		return va!=null && va.isActive();
	}

	/**
	 * Testo presente nel controllo
	 * 
	 * @param w Widget controllo del campo
	 * @return String, null se il controllo non e' gestito
	 */
	protected String getWidgetValue(Widget w)
	{
		if(w instanceof Text)
			return ((Text) w).getText();
		if(w instanceof Combo)
			return ((Combo) w).getText();
		return null;
	}

	/**
	 * Verifica il valore del controllo e lo riporta nel campo. Un valore numerico non valido
	 * viene segnalato nei messaggi del programma e il fuoco resta sul campo.
	 * 
	 * @param w Widget controllo del campo
	 * @return boolean true se il valore e' valido
	 */
	public boolean checkWidgetValue(Widget w)
	{
		String val=getWidgetValue(w);
		// An unhandled or disposed control has nothing to copy and counts as valid.
		if(val==null || w.isDisposed())
			return true;
		// Output and constant fields are never written back.
		if(videoField.getScope()==VideoFieldScope.OUTPUT || videoField.getScope()==VideoFieldScope.CONSTANT)
			return true;
		if(videoField.getType()==VideoFieldType.NUMERIC && videoField.getEdtMask()!=null)
		{
			try
			{
				// Parse then format through the edit mask, so the stored text is always in the
				// mask's form.
				String s=videoField.getEdtMask().getStringFromNumber(videoField.getEdtMask().getNumberFromString(val));
				// Solo per i valori cambiati, cosi' il campo non risulta modificato per la sola formattazione
				if(!val.equals(videoField.getFieldValue()))
				{
					videoField.setFieldValue(s);
					if(w instanceof Text && !((Text) w).getText().equals(s))
						((Text) w).setText(s);
				}
			}
			catch(IntViewException e)
			{
				// A value the mask cannot parse leaves the field value unchanged and shows the
				// error as the program message.
				videoField.getFather().getFather().getManager().getManager().setPgmMessage(e.getMessage());
				return false;
			}
			return true;
		}
		// Only a change is written, so an untouched field is not marked as modified.
		if(!val.equals(videoField.getFieldValue()))
			videoField.setFieldValue(val);
		return true;
	}

	@Override
	public void loadParameters(String[] parms) throws IntViewException
	{
	}

	public static String getSymbolicName()
	{
		return Messages.getString("text.video.dftio");
	}
}
