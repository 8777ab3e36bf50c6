package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;
import com.pelladex.intview.video.views.CustDateChoser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Azione. Sceglie una data da un calendario e la scrive nel campo.<br>
 * Parametri: <code>formato;separatore</code> (formato tra {@link CustDateChoser#SUPPORTED_FORMAT},
 * separatore facoltativo tra giorno, mese e anno: "ddMMyyyy" con "/" scrive 31/12/2024).
 * La data gia' presente nel campo e' quella iniziale del calendario.
 */
public class ADate extends GenericCustomAction {

	/**
	 * With no parameters the first supported format is used as is, with no separator.
	 */
	private String format = CustDateChoser.SUPPORTED_FORMAT[0];
	private String separator = "";

	public ADate(VideoField videoField) {
		super(videoField);
	}

	@Override
	/**{@inheritDoc}*/
	public void loadParameters(String parms) throws IntViewException {
		if (parms == null || parms.isEmpty())
			return;
		// Limit 2 means everything after the first ";" is the separator, so the separator may
		// itself contain ";".
		String[] s = parms.split(";", 2);
		format = s[0];
		if (s.length > 1)
			separator = s[1];
	}

	@Override
	/**{@inheritDoc}*/
	public boolean startAction() throws IntViewException {
		// Il separatore va dopo ogni gruppo di lettere uguali, tranne l'ultimo: ddMMyyyy -> dd/MM/yyyy
		String pattern = separator.isEmpty() ? format : format.replaceAll("(d++|M++|y++)(?!$)", "$1" + Matcher.quoteReplacement("'" + separator.replace("'", "''") + "'"));
		// The separator sits in the pattern as a quoted literal (its own quotes doubled), so its
		// letters are never read as date fields. For example, "ddMMyyyy" with "-" gives
		// dd'-'MM'-'yyyy. The same pattern parses the current text and formats the chosen date.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Strict parsing: an impossible date such as 31/02 fails instead of rolling over, so the
		// calendar starts from today.
		sdf.setLenient(false);
		Date dft = null;
		try {
			dft = sdf.parse(getFieldText().trim());
		} catch (Exception e) {
			// campo vuoto o non valido: il calendario parte da oggi
		}
		Date d = new CustDateChoser(getShell()).open(dft);
		// A cancelled choice leaves the field unchanged but still returns true, so no alternative
		// action runs.
		if (d == null)
			return true;
		String value = sdf.format(d);
		Control c = getControl();
		if (c instanceof Text) {
			((Text) c).setText(value);
			c.setFocus();
		}
		// When an IO widget sits over a Text, the new value goes through the widget check;
		// otherwise it is written straight to the field.
		if (videoField.getCustomWidgetAttached() instanceof IOCustomWidget && c instanceof Text)
			((IOCustomWidget) videoField.getCustomWidgetAttached()).checkWidgetValue(c);
		else
			videoField.setFieldValue(value);
		return true;
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.datechoice");
	}

	public synchronized static GenericCustomActionEditor getEditor() {
		return new ADateEditor();
	}
}
