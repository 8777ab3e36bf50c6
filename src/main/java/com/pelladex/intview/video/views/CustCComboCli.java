package com.pelladex.intview.video.views;

import java.lang.reflect.Field;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Casella a discesa del client desktop che rende disponibile la sua casella di testo interna
 * (per la navigazione tra i campi e l'aiuto contestuale).
 */
public class CustCComboCli extends CCombo {

	public CustCComboCli(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// Sottoclasse ammessa: aggiunge solo l'accesso alla casella di testo
	}

	/**
	 * Casella di testo interna della combo
	 * 
	 * @return Text
	 */
	public Text getTextWidget() {
		try {
			// Reads the private field "text" of SWT CCombo by reflection; any failure becomes an
			// unchecked IllegalStateException.
			Field f = CCombo.class.getDeclaredField("text");
			f.setAccessible(true);
			return (Text) f.get(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
