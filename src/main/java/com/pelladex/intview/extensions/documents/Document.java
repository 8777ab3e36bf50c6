package com.pelladex.intview.extensions.documents;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Documento della gestione documentale (tabella ivddocs) con i valori dei suoi
 * attributi (tabella ivdjoinda).<br>
 * Un documento nuovo ha id 0 fino all'inserimento.
 */
public class Document {

	/** chiave del documento (did) */
	private long id = 0;
	private String docName = null;
	private String description = null;
	private Date creationDate = null;
	private Date modifyDate = null;
	private String crtUser = null;
	private String modUser = null;
	/** contenuto del file (null se non caricato) */
	private byte[] fileData = null;
	/** valori degli attributi per codice attributo */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getCrtUser() {
		return crtUser;
	}

	public void setCrtUser(String crtUser) {
		this.crtUser = crtUser;
	}

	public String getModUser() {
		return modUser;
	}

	public void setModUser(String modUser) {
		this.modUser = modUser;
	}

	public byte[] getFileData() {
		return fileData;
	}

	/**
	 * The array is stored as given. Null means the content has not been loaded.
	 */
	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	/**
	 * Imposta il valore di un attributo
	 * @param attrId codice dell'attributo
	 * @param value valore
	 */
	public void setAttribute(String attrId, String value) {
		// The map keeps insertion order, so attributes are listed in the order they were set.
		// Setting an existing code replaces its value and leaves it in the same place.
		attributes.put(attrId, value);
	}

	/**
	 * @param attrId codice dell'attributo
	 * @return valore dell'attributo (null se assente)
	 */
	public String getAttribute(String attrId) {
		return attributes.get(attrId);
	}

	/**
	 * @return attributi del documento (codice, valore)
	 */
	public Map<String, String> getAttributes() {
		// This is the document's own map, not a copy. Changes made through it change the document.
		return attributes;
	}
}
