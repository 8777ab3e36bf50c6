package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ClassException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customactions.GenericCustomAction;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;

/**
 * Caricamento per nome degli oggetti personalizzati dei video: widget (pacchetto
 * com.pelladex.intview.video.customwidgets) e azioni (pacchetto
 * com.pelladex.intview.video.customactions). Un nome con il punto e' il nome completo della
 * classe.<br>
 * Il gestore di un widget ha la forma <code>Nome</code> oppure
 * <code>Nome:parametro1;parametro2...</code>
 */
public class CustomLoader {

	public static final String WIDGETS_PACKAGE = "com.pelladex.intview.video.customwidgets.";
	public static final String ACTIONS_PACKAGE = "com.pelladex.intview.video.customactions.";

	/**
	 * Crea il widget personalizzato del campo e gli passa i parametri
	 * 
	 * @param vf VideoField campo a cui si associa il widget
	 * @param custMgr String gestore (nome e parametri)
	 * @return GenericCustomWidget
	 * @throws IntViewException ClassException se la classe non e' un widget valido
	 */
	public static GenericCustomWidget loadCustomWidget(VideoField vf, String custMgr) throws IntViewException {
		// Example: "Calendar:a;b" gives class Calendar and parameters {"a", "b"}.
		String name = custMgr.trim();
		String[] parms = new String[0];
		int i = name.indexOf(':');
		if (i >= 0) {
			// Parameters are split on ';' and not trimmed; "Name:" yields one empty parameter, and
			// no colon yields none.
			parms = name.substring(i + 1).split(";");
			name = name.substring(0, i).trim();
		}
		// The widget class needs a public constructor that takes a VideoField.
		GenericCustomWidget w = newInstance(GenericCustomWidget.class, WIDGETS_PACKAGE, name, vf);
		w.loadParameters(parms);
		return w;
	}

	/**
	 * Crea l'azione personalizzata del campo
	 * 
	 * @param vf VideoField campo su cui agisce l'azione
	 * @param actionClass String nome della classe dell'azione
	 * @return GenericCustomAction
	 * @throws ClassException se la classe non e' un'azione valida
	 */
	public static GenericCustomAction loadCustomAction(VideoField vf, String actionClass) throws ClassException {
		return newInstance(GenericCustomAction.class, ACTIONS_PACKAGE, actionClass, vf);
	}

	/**
	 * Classe di un'azione personalizzata
	 * 
	 * @param actionClass String nome della classe
	 * @return Class
	 * @throws ClassException se la classe non e' un'azione valida
	 */
	public static Class<? extends GenericCustomAction> getCustomActionClass(String actionClass) throws ClassException {
		return getClass(GenericCustomAction.class, ACTIONS_PACKAGE, actionClass);
	}

	private static <T> Class<? extends T> getClass(Class<T> base, String pkg, String name) throws ClassException {
		try {
			String n = name.trim();
			// A name containing a dot is taken as a full class name, otherwise the package prefix
			// is added; asSubclass rejects classes that do not extend the base type.
			return Class.forName(n.indexOf('.') >= 0 ? n : pkg + n).asSubclass(base);
		} catch (Exception e) {
			// Every loading failure, ClassCastException included, is reported as ClassException
			// with the name as given.
			throw new ClassException(ExceptionType.ERROR, String.format(Messages.getString("error.commons.classload"), name), e);
		}
	}

	private static <T> T newInstance(Class<T> base, String pkg, String name, VideoField vf) throws ClassException {
		Class<? extends T> c = getClass(base, pkg, name);
		try {
			// getConstructor finds public constructors only; an exception thrown inside the
			// constructor also ends up here.
			return c.getConstructor(VideoField.class).newInstance(vf);
		} catch (Exception e) {
			throw new ClassException(ExceptionType.ERROR, String.format(Messages.getString("error.commons.classload"), name), e);
		}
	}
}
