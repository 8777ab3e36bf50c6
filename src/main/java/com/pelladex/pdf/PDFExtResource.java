package com.pelladex.pdf;

import org.w3c.dom.Node;

/**
 * Risorsa esterna sovrapposta alle pagine (riquadro, immagine, testo), letta dal file XML
 * delle risorse. E' disegnata sulle pagine del suo ambito (scope) e, se e' indicata una
 * riga di controllo (ifRow), solo dove il testo della pagina soddisfa la condizione.
 */
public interface PDFExtResource {

	float getCol();

	float getRow();

	String getScope();

	/**
	 * ifRow, ifFromCol, ifToCol, ifOperator and ifValue together form the condition checked
	 * against the page text.
	 */
	int getIfRow();

	int getIfFromCol();

	int getIfToCol();

	String getIfOperator();

	String getIfValue();

	/**
	 * true se la risorsa e' un modello ripetuto per ogni riga che soddisfa la condizione
	 */
	boolean isIfDynamic();

	int getzIndex();

	boolean isActive();

	void setActive(boolean active);

	/**
	 * Imposta le proprieta' dagli elementi figli del nodo XML
	 */
	void propertyFromXML(Node node) throws Exception;
}
