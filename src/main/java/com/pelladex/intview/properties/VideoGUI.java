package com.pelladex.intview.properties;

import org.eclipse.swt.widgets.Composite;

/**
 * Pannello di modifica di un gruppo di proprieta' nella finestra delle proprieta' del video
 * 
 * @see IntViewVideoProperties
 */
public interface VideoGUI {

	/**
	 * Costruisce il pannello
	 * 
	 * @param parent Composite contenitore
	 * @return Composite pannello costruito
	 */
	public Composite getUI(Composite parent);

	/**
	 * Elimina il pannello
	 */
	public void disposeUI();

	/**
	 * Riporta nelle proprieta' i valori del pannello
	 * 
	 * @throws Exception
	 */
	public void saveData() throws Exception;
}
