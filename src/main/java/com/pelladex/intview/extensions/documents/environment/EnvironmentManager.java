package com.pelladex.intview.extensions.documents.environment;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.DocsManager;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ambiente della gestione documentale: definizioni degli attributi (ivdattrs)
 * e permessi dell'utente (ivdauth).<br>
 * Un utente senza riga in ivdauth, o nessun utente (i servizi che memorizzano
 * per conto del sistema), ha tutti i permessi.
 */
public class EnvironmentManager {

	/**
	 * Definizione di un attributo dei documenti
	 */
	public static class DocAttribute {
		public final String id;
		public final String description;
		public final boolean mandatory;

		DocAttribute(String id, String description, boolean mandatory) {
			this.id = id;
			this.description = description;
			this.mandatory = mandatory;
		}
	}

	private SqlAgent agent = null;
	private String user = null;
	private DocsManager docsManager = null;
	/** attributi definiti per codice (null se non ancora letti) */
	private Map<String, DocAttribute> attributes = null;
	/** permessi: inserimento, lettura, eliminazione (null se non ancora letti) */
	private boolean[] auth = null;

	/**
	 * Costruttore
	 * @param agent agente sql del database di IntView
	 * @param user utente dei permessi (null: nessuna restrizione)
	 */
	public EnvironmentManager(SqlAgent agent, String user) {
		this.agent = agent;
		this.user = user;
	}

	/**
	 * @param docsManager gestore dei documenti che usa l'ambiente
	 */
	public void setDocsManager(DocsManager docsManager) {
		this.docsManager = docsManager;
	}

	public DocsManager getDocsManager() {
		return docsManager;
	}

	/**
	 * @return attributi definiti, in ordine di codice
	 * @throws IntViewException
	 */
	public synchronized Collection<DocAttribute> getAttributes() throws IntViewException {
		if (attributes == null) {
			Map<String, DocAttribute> m = new LinkedHashMap<String, DocAttribute>();
			// The definitions are read once and kept until close. The LinkedHashMap keeps the
			// order by code.
			ResultSet rs = agent.executeSelect("select dattrid, dattrdesc, ivdmandatory from ivdattrs order by dattrid", false);
			try {
				while (rs.next())
					m.put(rs.getString(1).trim(), new DocAttribute(rs.getString(1).trim(), rs.getString(2), "1".equals(rs.getString(3))));
			} catch (Exception e) {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.docs.env"), e);
			} finally {
				agent.closeSelect(rs);
			}
			// The cache is assigned only after a full read, so a failure leaves it null and the
			// next call reads again.
			attributes = m;
		}
		// This is a view of the cached map, so attributes added by checkAttribute appear in it.
		return attributes.values();
	}

	/**
	 * Definisce l'attributo se non esiste (descrizione uguale al codice)
	 * @param attrId codice dell'attributo
	 * @throws IntViewException
	 */
	public synchronized void checkAttribute(String attrId) throws IntViewException {
		getAttributes();
		if (attributes.containsKey(attrId))
			return;
		// The attribute is inserted with its code as description. The cache is updated only after
		// the insert succeeds. The code is not trimmed here.
		agent.executeUpdate("insert into ivdattrs (dattrid, dattrdesc) values (?, ?)", Arrays.asList(attrId, attrId));
		// The new attribute goes at the end, so the code order holds only until the next reload.
		attributes.put(attrId, new DocAttribute(attrId, attrId, false));
	}

	/**
	 * @return true se l'utente puo' inserire documenti
	 * @throws IntViewException
	 */
	public boolean canAdd() throws IntViewException {
		return loadAuth()[0];
	}

	/**
	 * @return true se l'utente puo' leggere il file dei documenti
	 * @throws IntViewException
	 */
	public boolean canRead() throws IntViewException {
		return loadAuth()[1];
	}

	/**
	 * @return true se l'utente puo' eliminare documenti
	 * @throws IntViewException
	 */
	public boolean canDelete() throws IntViewException {
		return loadAuth()[2];
	}

	private synchronized boolean[] loadAuth() throws IntViewException {
		if (auth != null)
			return auth;
		// With no user, or with no row for the user, every permission stays granted.
		boolean[] a = { true, true, true };
		if (user != null) {
			ResultSet rs = agent.executeSelect("select ivdaadd, ivdaread, ivdadel from ivdauth where dauser=?", false, null,
					Arrays.asList(user.trim()));
			try {
				// Only the first row counts. Index 0, 1 and 2 map to add, read and delete, and
				// each is granted only when its column is exactly "1".
				if (rs.next())
					for (int i = 0; i < a.length; i++)
						a[i] = "1".equals(rs.getString(i + 1));
			} catch (Exception e) {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.docs.env"), e);
			} finally {
				agent.closeSelect(rs);
			}
		}
		// The result is kept even when it comes from the defaults. A failed read leaves auth null,
		// so the next call reads again.
		return auth = a;
	}

	/**
	 * Chiude l'ambiente: le definizioni saranno rilette al prossimo uso
	 */
	public synchronized void close() {
		attributes = null;
		auth = null;
		docsManager = null;
	}
}
