/*
 * Holds the data of one application action: implementing class, description, submenu, fallback
 * action, parameters, an association flag, an id and a sequence number. Every string starts as
 * null and both integers start at -1. equals and hashCode compare all eight fields, so two Action
 * objects with the same values count as equal. ActionGestUteEditor reads getIdAz as the key for
 * the user associations it loads and saves.
 */
package com.pelladex.intview.actions;

/**
 * Descrive un'azione dell'applicazione.<br>
 */

public class Action {
	private String actionClass = null;
	private String actionDescr = null;
	private String actionSubmenu = null;
	private String fallbackAction = null;
	private String actionParms = null;
	private boolean associato = false;
	/**
	 * This id is the value ActionGestUteEditor puts into its ivnuseractions queries.
	 */
	private int idAz = -1;
	private int actionSeq = -1;
	
	/**
	 * Every string field starts as null, including fallbackAction, although its setter never
	 * leaves it null.
	 */
	public Action() {
		super();
		actionClass = null;
		actionDescr = null;
		actionParms = null;
		actionSubmenu = null;
		fallbackAction = null;
	}

	public String getActionClass() {
		return actionClass;
	}

	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}

	public String getActionParms() {
		return actionParms;
	}

	public void setActionParms(String actionParms) {
		this.actionParms = actionParms;
	}

	public String getActionDescr() {
		return actionDescr;
	}

	public void setActionDescr(String actionDescr) {
		this.actionDescr = actionDescr;
	}

	public String getActionSubmenu() {
		return actionSubmenu;
	}

	public void setActionSubmenu(String actionSubmenu) {
		this.actionSubmenu = actionSubmenu;
	}

	public String getFallbackAction() {
		return fallbackAction;
	}

	/**
	 * A null argument is stored as "", so getFallbackAction returns non-null after any call to
	 * this setter. Because equals tells null from "", an Action whose fallback was never set does
	 * not equal one set with setFallbackAction(null).
	 */
	public void setFallbackAction(String fallbackAction) {
		this.fallbackAction = fallbackAction;
		if (fallbackAction == null)
			this.fallbackAction = "";
	}

	public boolean isAssociato() {
		return associato;
	}

	public void setAssociato(boolean associato) {
		this.associato = associato;
	}

	public int getIdAz() {
		return idAz;
	}

	public void setIdAz(int idAz) {
		this.idAz = idAz;
	}

	public int getActionSeq() {
		return actionSeq;
	}

	public void setActionSeq(int actionSeq) {
		this.actionSeq = actionSeq;
	}

	/**
	 * Combines the same eight fields that equals compares, using multiplier 31, so equal objects
	 * always get equal hashes. The boolean adds 1231 or 1237, as Boolean.hashCode does.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((actionClass == null) ? 0 : actionClass.hashCode());
		result = prime * result
				+ ((actionDescr == null) ? 0 : actionDescr.hashCode());
		result = prime * result
				+ ((actionParms == null) ? 0 : actionParms.hashCode());
		result = prime * result + actionSeq;
		result = prime * result
				+ ((actionSubmenu == null) ? 0 : actionSubmenu.hashCode());
		result = prime * result + (associato ? 1231 : 1237);
		result = prime * result
				+ ((fallbackAction == null) ? 0 : fallbackAction.hashCode());
		result = prime * result + idAz;
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a plain Action.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Action other = (Action) obj;
		// Each string field uses the same null-safe test: two nulls match, while null against any
		// value does not.
		if (actionClass == null) {
			if (other.actionClass != null)
				return false;
		} else if (!actionClass.equals(other.actionClass))
			return false;
		if (actionDescr == null) {
			if (other.actionDescr != null)
				return false;
		} else if (!actionDescr.equals(other.actionDescr))
			return false;
		if (actionParms == null) {
			if (other.actionParms != null)
				return false;
		} else if (!actionParms.equals(other.actionParms))
			return false;
		if (actionSeq != other.actionSeq)
			return false;
		if (actionSubmenu == null) {
			if (other.actionSubmenu != null)
				return false;
		} else if (!actionSubmenu.equals(other.actionSubmenu))
			return false;
		if (associato != other.associato)
			return false;
		if (fallbackAction == null) {
			if (other.fallbackAction != null)
				return false;
		} else if (!fallbackAction.equals(other.fallbackAction))
			return false;
		if (idAz != other.idAz)
			return false;
		return true;
	}

}
