package com.pelladex.intview.help;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Gestore dell'aiuto in linea: legge le voci della tabella ivfieldhelp (scritte da GenerateHelp)
 * con l'agente sql delle estensioni.<br>
 * Una voce vale per videata (ivhfile), record (ivhrecord) e campo (ivhfield); l'aiuto generale
 * di una videata ha record e campo vuoti ed e' anche l'aiuto dei campi che non ne hanno uno.
 * Le voci lette restano in memoria fino a close.
 */
public class HelpManager {

	/* Voce del campo e voce generale della videata, prima quella del campo */
	private static final String SQL = "select ivhtext, ivhhelpfile from ivfieldhelp where ivhfile = ? and " //$NON-NLS-1$
			+ "((ivhrecord = ? and ivhfield = ?) or (ivhrecord = '' and ivhfield = '')) order by ivhfield desc"; //$NON-NLS-1$

	private final HashMap<String, HelpObj> helps = new HashMap<String, HelpObj>();

	/**
	 * Carica l'aiuto di un campo o, con campo e record null, quello generale della videata
	 * 
	 * @param agent		agente sql
	 * @param field		nome del campo (null per l'aiuto generale)
	 * @param record	nome del record (null per l'aiuto generale)
	 * @param video		nome della videata
	 * @return HelpObj	voce trovata, null se non ce n'e'
	 * @throws IntViewException
	 */
	public HelpObj loadHelp(SqlAgent agent, String field, String record, String video) throws IntViewException {
		// A null field or record becomes "", so the general help matches the empty columns of the
		// table.
		String fld = field == null ? "" : field, rec = record == null ? "" : record; //$NON-NLS-1$ //$NON-NLS-2$
		// The key has the form video/record/field, for example "V1//" for the general help of V1.
		String key = video + "/" + rec + "/" + fld; //$NON-NLS-1$ //$NON-NLS-2$
		// containsKey also finds cached nulls, so a missing entry is not queried again.
		if (helps.containsKey(key))
			return helps.get(key);
		HelpObj ho = null;
		ResultSet rs = null;
		try {
			rs = agent.executeSelect(SQL, false, null, Arrays.asList(video, rec, fld));
			// Only the first row is used. The descending order on ivhfield puts the field's own
			// entry before the general one, whose field is empty.
			if (rs.next())
				ho = new HelpObj(value(rs.getString(1)), value(rs.getString(2)));
		} catch (Exception e) {
			throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.load"), e); //$NON-NLS-1$
		} finally {
			if (rs != null)
				agent.closeSelect(rs);
		}
		// The entry is stored even when it is null.
		helps.put(key, ho);
		return ho;
	}

	/* Un valore vuoto vale come assente */
	private static String value(String s) {
		// Values are trimmed, and a blank value counts as absent.
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	/**
	 * Libera le voci in memoria
	 */
	public void close() {
		helps.clear();
	}
}
