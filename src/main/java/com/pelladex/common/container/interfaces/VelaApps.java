package com.pelladex.common.container.interfaces;

import com.pelladex.common.business.PropertyManager;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * Sottosistema che un applicativo contenitore carica al proprio interno.
 */
public interface VelaApps {

	/**
	 * Invocato quando si vuole chiudere il sottosistema.
	 * @return boolean - true se il sottosistema puo' essere chiuso
	 */
	boolean appClose();

	/**
	 * Invocato la prima volta che viene caricato il sottosistema.
	 * @param composite	struttura padre cui appartiene il sistema
	 * @param props		gestione properties dell'applicativo contenitore
	 * @return Composite - il componente creato dal sottosistema
	 */
	Composite appLoad(Composite composite, PropertyManager props);

	/**
	 * Invocato quando cambiano le properties dell'applicativo contenitore.
	 * @param props	gestione properties aggiornata
	 * @return boolean - esito dell'aggiornamento
	 */
	boolean appRestart(PropertyManager props);

	/**
	 * @return String - nome del sottosistema
	 */
	String getAppName();

	/**
	 * Inserisce i menu del sottosistema nel menu dell'applicativo contenitore.
	 * @param menu	menu dell'applicativo contenitore
	 * @return boolean - esito dell'operazione
	 */
	boolean setMenu(Menu menu);
}
