package com.pelladex.intview.video;

import com.pelladex.intview.enums.VideoAttributeType;

/**
 * Attributo di un campo o di un record (DSPATR, COLOR, tasti funzionali, parole chiave di
 * record...) condizionato dagli indicatori.
 */
public class VideoAttribute {
	/* Tipo di attributo */
	private VideoAttributeType attrType = null;
	/* Espressione di indicatori che condiziona l'attributo (null = sempre attivo) */
	private String attrInd = null;
	/* Testo associato (messaggio d'errore, descrizione del tasto funzionale) */
	private String attrText = null;
	/* Indicatore di risposta (tasti funzionali: CF03(03)) */
	private String indResp = null;
	/* Attributo attivo secondo gli indicatori correnti */
	private boolean active = false;

	public VideoAttributeType getAttrType() {
		return attrType;
	}

	public void setAttrType(VideoAttributeType attrType) {
		this.attrType = attrType;
	}

	public String getAttrInd() {
		return attrInd;
	}

	public void setAttrInd(String attrInd) {
		this.attrInd = attrInd;
	}

	public String getAttrText() {
		return attrText;
	}

	public void setAttrText(String attrText) {
		this.attrText = attrText;
	}

	public String getIndResp() {
		return indResp;
	}

	public void setIndResp(String indResp) {
		this.indResp = indResp;
	}

	/**
	 * active starts false and is set by the caller from the current indicators. An attribute with
	 * a null attrInd still reads inactive until it is set.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
