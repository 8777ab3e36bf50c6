package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager.DocAttribute;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gestore dei documenti: ricerca, lettura, inserimento ed eliminazione dei
 * documenti (ivddocs) e dei valori dei loro attributi (ivdjoinda).<br>
 * Le situazioni da segnalare passano dal {@link DocSaveCntrl} del chiamante,
 * che decide se proseguire.
 */
public class DocsManager {

	/**
	 * Order must match the column indexes read in select(); changing one means changing the other.
	 */
	private static final String COLS = "did, dname, ddescr, dcrtdate, dcrtuser, dmoddate, dmoduser"; //$NON-NLS-1$

	private SqlAgent agent = null;
	private EnvironmentManager env = null;
	private String user = null;

	/**
	 * Costruttore
	 * @param agent agente sql del database di IntView
	 * @param env ambiente (attributi e permessi)
	 * @param user utente che opera (autore di inserimenti e modifiche)
	 */
	public DocsManager(SqlAgent agent, EnvironmentManager env, String user) {
		this.agent = agent;
		this.env = env;
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Ricerca dei documenti; i criteri vuoti o null non filtrano.<br>
	 * Nome, descrizione e valore sono cercati come parte del testo, senza distinguere le maiuscole.
	 * @param name parte del nome
	 * @param descr parte della descrizione
	 * @param attrId codice di un attributo che il documento deve avere
	 * @param attrValue parte del valore dell'attributo
	 * @return documenti trovati, con gli attributi e senza il file
	 * @throws IntViewException
	 */
	public synchronized List<Document> findDocuments(String name, String descr, String attrId, String attrValue) throws IntViewException {
		// 1=1 lets every criterion be appended with "and", including when there is none.
		StringBuilder where = new StringBuilder(" where 1=1"); //$NON-NLS-1$
		List<Object> parms = new ArrayList<Object>();
		if (!empty(name)) {
			where.append(" and upper(dname) like ?"); //$NON-NLS-1$
			parms.add(like(name));
		}
		if (!empty(descr)) {
			where.append(" and upper(ddescr) like ?"); //$NON-NLS-1$
			parms.add(like(descr));
		}
		// Either attribute criterion alone filters; given together, both must hold on the same
		// attribute row.
		if (!empty(attrId) || !empty(attrValue)) {
			where.append(" and exists (select 1 from ivdjoinda a where a.ddocid=d.did"); //$NON-NLS-1$
			if (!empty(attrId)) {
				where.append(" and a.dattrid=?"); //$NON-NLS-1$
				// The attribute id is trimmed and compared exactly, not with like.
				parms.add(attrId.trim());
			}
			if (!empty(attrValue)) {
				where.append(" and upper(a.dattrval) like ?"); //$NON-NLS-1$
				parms.add(like(attrValue));
			}
			where.append(")"); //$NON-NLS-1$
		}
		// Keeps the name and id order of the query and lets attribute rows find their document by
		// id.
		Map<Long, Document> docs = new LinkedHashMap<Long, Document>();
		for (Document d : select("select " + COLS + " from ivddocs d" + where + " order by dname, did", parms)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			docs.put(d.getId(), d);
		// The same where clause and parameters are reused, so all attributes of each document
		// found are loaded, not only the matching one.
		loadAttributes(docs, " where ddocid in (select did from ivddocs d" + where + ")", parms); //$NON-NLS-1$ //$NON-NLS-2$
		return new ArrayList<Document>(docs.values());
	}

	/**
	 * Documento con il nome indicato; se ce n'e' piu' d'uno, dopo l'avviso di caricamento, il piu' recente
	 * @param name nome del documento
	 * @param cntrl controllo degli avvisi
	 * @param withData true carica anche il file
	 * @param withAttributes true carica anche gli attributi
	 * @return documento, null se non esiste o se l'avviso e' rifiutato
	 * @throws IntViewException
	 */
	public synchronized Document getDocumentByName(String name, DocSaveCntrl cntrl, boolean withData, boolean withAttributes) throws IntViewException {
		// Highest did first, so l.get(0) is the one with the highest key when names repeat.
		List<Document> l = select("select " + COLS + " from ivddocs d where dname=? order by did desc", Arrays.asList(name)); //$NON-NLS-1$ //$NON-NLS-2$
		if (l.isEmpty())
			return null;
		// A single match loads with no warning; refusing the warning returns null, as for a
		// missing name.
		if (l.size() > 1 && !cntrl.loadWarning(String.format(Messages.getString("message.docs.loadmany"), l.size(), name))) //$NON-NLS-1$
			return null;
		Document d = l.get(0);
		if (withAttributes) {
			Map<Long, Document> m = new LinkedHashMap<Long, Document>();
			m.put(d.getId(), d);
			loadAttributes(m, " where ddocid=?", Arrays.asList(d.getId())); //$NON-NLS-1$
		}
		if (withData)
			loadData(d);
		return d;
	}

	/**
	 * Carica il file del documento
	 * @param d documento
	 * @throws IntViewException
	 */
	public synchronized void loadData(Document d) throws IntViewException {
		// Read permission is checked before every file load, including loads from
		// getDocumentByName.
		if (!env.canRead())
			throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.docs.noauth"), user), null); //$NON-NLS-1$
		ResultSet rs = agent.executeSelect("select ddata from ivddocs where did=?", false, null, Arrays.asList(d.getId())); //$NON-NLS-1$
		try {
			if (!rs.next())
				throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.docs.notfound"), d.getDocName()), null); //$NON-NLS-1$
			d.setFileData(rs.getBytes(1));
		} catch (IntViewException e) {
			// The not-found error above is rethrown as is, not turned into a read error.
			throw e;
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.docs.read"), e); //$NON-NLS-1$
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Inserisce il documento con i suoi attributi; avvisa se manca un attributo obbligatorio
	 * o se esiste gia' un documento con lo stesso nome.<br>
	 * Date e utenti mancanti sono quelli attuali; gli attributi non ancora definiti lo diventano.
	 * @param d documento (al ritorno ha la sua chiave)
	 * @param cntrl controllo degli avvisi
	 * @return true se inserito, false se un avviso e' stato rifiutato
	 * @throws IntViewException
	 */
	public synchronized boolean insertDocument(Document d, DocSaveCntrl cntrl) throws IntViewException {
		if (!env.canAdd())
			throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.docs.noauth"), user), null); //$NON-NLS-1$
		// Each missing mandatory attribute has its own warning; refusing any one stops before
		// anything is written.
		for (DocAttribute a : env.getAttributes()) {
			if (a.mandatory && empty(d.getAttribute(a.id))
					&& !cntrl.addWarning(String.format(Messages.getString("message.docs.mandatory"), a.description))) //$NON-NLS-1$
				return false;
		}
		// A duplicate name is only a warning; once accepted, a second document with the same name
		// is inserted.
		if (!select("select " + COLS + " from ivddocs d where dname=?", Arrays.asList(d.getDocName())).isEmpty() //$NON-NLS-1$ //$NON-NLS-2$
				&& !cntrl.addWarning(String.format(Messages.getString("message.docs.exists"), d.getDocName()))) //$NON-NLS-1$
			return false;
		// Missing dates and users default to now and the current user; modify date and user copy
		// the creation ones.
		if (d.getCreationDate() == null)
			d.setCreationDate(new Date());
		if (d.getModifyDate() == null)
			d.setModifyDate(d.getCreationDate());
		if (d.getCrtUser() == null)
			d.setCrtUser(user);
		if (d.getModUser() == null)
			d.setModUser(d.getCrtUser());
		agent.executeUpdate("insert into ivddocs (dname, ddescr, dcrtdate, dcrtuser, dmoddate, dmoduser, ddata) values (?, ?, ?, ?, ?, ?, ?)", //$NON-NLS-1$
				Arrays.asList(d.getDocName(), d.getDescription(), new Timestamp(d.getCreationDate().getTime()), d.getCrtUser(),
						new Timestamp(d.getModifyDate().getTime()), d.getModUser(), d.getFileData()));
		// la chiave generata: l'ultimo documento con questo nome
		ResultSet rs = agent.executeSelect("select max(did) from ivddocs where dname=?", false, null, Arrays.asList(d.getDocName())); //$NON-NLS-1$
		try {
			rs.next();
			d.setId(rs.getLong(1));
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.docs.read"), e); //$NON-NLS-1$
		} finally {
			agent.closeSelect(rs);
		}
		// Each attribute key goes through env.checkAttribute before its row is inserted.
		for (Map.Entry<String, String> a : d.getAttributes().entrySet()) {
			env.checkAttribute(a.getKey());
			agent.executeUpdate("insert into ivdjoinda (ddocid, dattrid, dattrval) values (?, ?, ?)", //$NON-NLS-1$
					Arrays.asList(d.getId(), a.getKey(), a.getValue()));
		}
		return true;
	}

	/**
	 * Elimina il documento e i suoi attributi, dopo l'avviso di eliminazione
	 * @param d documento
	 * @param cntrl controllo degli avvisi
	 * @return true se eliminato, false se l'avviso e' stato rifiutato
	 * @throws IntViewException
	 */
	public synchronized boolean deleteDocument(Document d, DocSaveCntrl cntrl) throws IntViewException {
		if (!env.canDelete())
			throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.docs.noauth"), user), null); //$NON-NLS-1$
		if (!cntrl.delWarning(String.format(Messages.getString("message.docs.delete"), d.getDocName()))) //$NON-NLS-1$
			return false;
		// Attribute rows go first, then the document row.
		agent.executeUpdate("delete from ivdjoinda where ddocid=?", Arrays.asList(d.getId())); //$NON-NLS-1$
		agent.executeUpdate("delete from ivddocs where did=?", Arrays.asList(d.getId())); //$NON-NLS-1$
		return true;
	}

	/**
	 * Chiude il gestore (la connessione resta al chiamante)
	 */
	public synchronized void close() {
		// The agent is not closed; after this, any call that uses agent or env fails with a
		// NullPointerException.
		agent = null;
		env = null;
	}

	/**
	 * The query must return the COLS columns in their order; every row becomes a Document without
	 * attributes or file.
	 */
	private List<Document> select(String sql, List<?> parms) throws IntViewException {
		List<Document> l = new ArrayList<Document>();
		ResultSet rs = agent.executeSelect(sql, false, null, parms);
		try {
			while (rs.next()) {
				Document d = new Document();
				d.setId(rs.getLong(1));
				d.setDocName(rs.getString(2));
				d.setDescription(rs.getString(3));
				d.setCreationDate(rs.getTimestamp(4));
				d.setCrtUser(rs.getString(5));
				d.setModifyDate(rs.getTimestamp(6));
				d.setModUser(rs.getString(7));
				l.add(d);
			}
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.docs.read"), e); //$NON-NLS-1$
		} finally {
			agent.closeSelect(rs);
		}
		return l;
	}

	private void loadAttributes(Map<Long, Document> docs, String where, List<?> parms) throws IntViewException {
		// With no documents there is nothing to attach, so the query is skipped.
		if (docs.isEmpty())
			return;
		ResultSet rs = agent.executeSelect("select ddocid, dattrid, dattrval from ivdjoinda" + where + " order by ddocid, dattrid", //$NON-NLS-1$ //$NON-NLS-2$
				false, null, parms);
		try {
			while (rs.next()) {
				// Rows for documents not in the map are skipped; the attribute id is trimmed, the
				// value is kept as read.
				Document d = docs.get(rs.getLong(1));
				if (d != null)
					d.setAttribute(rs.getString(2).trim(), rs.getString(3));
			}
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.docs.read"), e); //$NON-NLS-1$
		} finally {
			agent.closeSelect(rs);
		}
	}

	private static boolean empty(String s) {
		// Null and blank strings both count as empty, so they never filter.
		return s == null || s.trim().isEmpty();
	}

	private static String like(String s) {
		// e.g. " abc " becomes "%ABC%"; combined with upper() on the column, the match ignores
		// case.
		return "%" + s.trim().toUpperCase() + "%"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
