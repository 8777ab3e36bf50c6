package com.pelladex.intview.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;

/**
 * Tabelle del database di IntView, comuni a tutti i server SQL.<br>
 * Nelle definizioni i tipi che cambiano da server a server sono segnaposti:
 * $ID chiave generata, $TS data e ora, $BLOB dati binari; i nomi tra apici inversi
 * sono riscritti dall'agente nella quotatura del suo server.<br>
 * I flag sono char(1) con '1'/'0' (vedi SqlAgent.fixSql).
 */
final class IntViewTables {

	/**
	 * Nome database (lo stesso di ExtensionManager.DB_NAME)
	 */
	static final String DB_NAME = "intviewdb"; //$NON-NLS-1$

	/**
	 * Each entry is {table name, column list}; create() and names() follow this order.
	 */
	private static final String[][] TABLES = {
		// azioni (ActionsManager): anagrafica, legame con i campi, utenti abilitati
		{ "ivnactions", "id integer not null, ivaclass varchar(256), ivadescr varchar(256), ivamenu varchar(256), ivafallback varchar(256), ivaclassparms varchar(4000), ivaprg integer default 0 not null, primary key (id)" },
		{ "ivnfieldactions", "ivafile varchar(128) not null, ivarecord varchar(128) not null, ivafield varchar(128) not null, azione integer not null, primary key (ivafile, ivarecord, ivafield, azione)" },
		{ "ivnuseractions", "`user` varchar(128) not null, azione integer not null, primary key (`user`, azione)" },
		// azioni dei campi nella forma precedente (ActionsManager.saveActions, utilities)
		{ "ivfieldactions", "ivauser varchar(128) not null, ivafile varchar(128) not null, ivarecord varchar(128) not null, ivafield varchar(128) not null, ivaprg integer not null, ivaclass varchar(256), ivadescr varchar(256), ivamenu varchar(256), ivafallback varchar(256), ivaclassparms varchar(4000), primary key (ivauser, ivafile, ivarecord, ivafield, ivaprg)" },
		// aiuto dei campi (GenerateHelp)
		{ "ivfieldhelp", "ivhfile varchar(128) not null, ivhrecord varchar(128) not null, ivhfield varchar(128) not null, ivhtext varchar(4000), ivhhelpfile varchar(1024), primary key (ivhfile, ivhrecord, ivhfield)" },
		// documenti, valori dei loro attributi, definizioni degli attributi, permessi degli utenti
		{ "ivddocs", "did $ID, dname varchar(256) not null, ddescr varchar(1024), dcrtdate $TS, dcrtuser varchar(128), dmoddate $TS, dmoduser varchar(128), ddata $BLOB, primary key (did)" },
		{ "ivdjoinda", "ddocid bigint not null, dattrid varchar(30) not null, dattrval varchar(1024), primary key (ddocid, dattrid)" },
		{ "ivdattrs", "dattrid varchar(30) not null, dattrdesc varchar(256), ivdmandatory char(1) default '0' not null, ivdevervisible char(1) default '0' not null, ivdsfssave char(1) default '0' not null, primary key (dattrid)" },
		{ "ivdauth", "dauser varchar(128) not null, ivdaadd char(1) default '0' not null, ivdaread char(1) default '0' not null, ivdamodify char(1) default '0' not null, ivdadel char(1) default '0' not null, primary key (dauser)" },
	};

	private IntViewTables() {
	}

	/**
	 * Crea le tabelle mancanti nello schema indicato
	 * @param toServer riscrittura dei nomi quotati per il server
	 * @param conn connessione al database
	 * @param schema schema delle tabelle (null per il database della connessione)
	 * @param id tipo della chiave generata
	 * @param ts tipo data e ora
	 * @param blob tipo dei dati binari
	 * @throws Exception
	 */
	static void create(UnaryOperator<String> toServer, Connection conn, String schema, String id, String ts, String blob) throws Exception {
		for (String[] t : TABLES)
			createTable(toServer, conn, schema, t[0], t[1].replace("$ID", id).replace("$TS", ts).replace("$BLOB", blob));
	}

	/**
	 * Crea, se manca, la tabella degli indici documentali ivdindex: una riga per documento
	 * (ddocid) e una colonna per ogni attributo indicizzato
	 * @param agent agente (aperto sul database di IntView se chiuso)
	 * @param toServer riscrittura dei nomi quotati per il server
	 * @param schema schema della tabella (null per il database della connessione)
	 * @param attrs codici degli attributi (lettere, cifre e _)
	 * @return esito
	 * @throws IntViewException
	 */
	static boolean createIndex(SqlAgent agent, UnaryOperator<String> toServer, String schema, List<String> attrs) throws IntViewException {
		try {
			if (agent.conn == null || agent.conn.isClosed()) agent.openConnection(true);
			StringBuilder cols = new StringBuilder("ddocid bigint not null");
			for (String a : attrs) {
				// Codes go unquoted into the DDL, so only a letter followed by letters, digits or
				// _ passes; "2a" or "a-b" fails as SqlException.
				if (!a.matches("[A-Za-z][A-Za-z0-9_]*"))
					throw new IllegalArgumentException(a);
				cols.append(", ").append(a).append(" varchar(1024)");
			}
			// An existing ivdindex is left as it is, so attributes added later get no column. An
			// empty list gives a table with ddocid only.
			createTable(toServer, agent.conn, schema, "ivdindex", cols.append(", primary key (ddocid)").toString());
			return true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.createdb"), e);
		}
	}

	/**
	 * Lettura del catalogo JDBC
	 */
	interface Catalog {
		ResultSet read(DatabaseMetaData md) throws Exception;
	}

	/**
	 * Legge il catalogo sulla connessione dell'agente (aperta sul database di IntView se chiusa)
	 * @param agent agente
	 * @param c lettura
	 * @return tabelle o campi
	 * @throws IntViewException
	 */
	static ResultSet catalog(SqlAgent agent, Catalog c) throws IntViewException {
		try {
			if (agent.conn == null || agent.conn.isClosed()) agent.openConnection(true);
			// The ResultSet is returned open, and the caller closes it.
			return c.read(agent.conn.getMetaData());
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		}
	}

	private static void createTable(UnaryOperator<String> toServer, Connection conn, String schema, String name, String cols) throws Exception {
		DatabaseMetaData md = conn.getMetaData();
		// On servers that store unquoted names in upper case the search is in upper case, e.g.
		// ivddocs as IVDDOCS.
		boolean upper = md.storesUpperCaseIdentifiers();
		if (schema != null && upper) schema = schema.toUpperCase();
		// The name is a search pattern in which _ and % are wildcards; the table names here
		// contain neither.
		try (ResultSet rs = md.getTables(conn.getCatalog(), schema, upper ? name.toUpperCase() : name, null)) {
			// An existing table is never altered, even if its columns differ from the definition.
			if (rs.next()) return;
		}
		try (Statement s = conn.createStatement()) {
			// The whole statement goes through toServer, so backtick names such as `user` get the
			// server's delimiters.
			s.executeUpdate(toServer.apply("create table " + (schema == null ? "" : schema + ".") + name + " (" + cols + ")"));
		}
	}

	/**
	 * Nomi delle tabelle
	 * @return nomi
	 */
	static String[] names() {
		String[] names = new String[TABLES.length];
		for (int i = 0; i < names.length; i++) names[i] = TABLES[i][0];
		return names;
	}

	/**
	 * Utenti letti dal catalogo del server
	 * @param agent agente
	 * @param sql select con il nome utente nella prima colonna
	 * @return utenti
	 * @throws IntViewException
	 */
	static SqlUser[] users(SqlAgent agent, String sql) throws IntViewException {
		ResultSet rs = agent.executeSelect(sql, false);
		try {
			List<SqlUser> l = new ArrayList<SqlUser>();
			while (rs.next()) l.add(new SqlUser(rs.getString(1).trim()));
			return l.toArray(new SqlUser[l.size()]);
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Esito di una select sul catalogo del server con l'utente come parametro
	 * @param agent agente
	 * @param sql select con un valore booleano o un conteggio nella prima colonna
	 * @param userName utente
	 * @return true se la prima riga ha un valore vero o diverso da zero
	 * @throws IntViewException
	 */
	static boolean check(SqlAgent agent, String sql, String userName) throws IntViewException {
		// The user name is bound as a parameter, not pasted into the SQL.
		ResultSet rs = agent.executeSelect(sql, false, null, Arrays.asList(userName));
		try {
			// No row gives false, and only the first row is read.
			return rs.next() && rs.getBoolean(1);
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Riscrive i nomi tra apici inversi (fuori dai letterali) con i delimitatori del server
	 * @param sql istruzione
	 * @param open delimitatore iniziale
	 * @param close delimitatore finale
	 * @param upper true se il server conserva i nomi in maiuscolo
	 * @return istruzione riscritta
	 */
	static String quote(String sql, String open, String close, boolean upper) {
		// Null or text without a backtick is returned as it is.
		if (sql == null || sql.indexOf('`') < 0) return sql;
		StringBuilder b = new StringBuilder(sql.length());
		boolean literal = false, name = false;
		for (char c : sql.toCharArray()) {
			// A doubled quote toggles twice, so in 'it''s `x`' the backticks stay inside the
			// literal and are kept.
			if (c == '\'' && !name) literal = !literal;
			if (c == '`' && !literal) {
				b.append(name ? close : open);
				name = !name;
			} else b.append(name && upper ? Character.toUpperCase(c) : c);
		}
		return b.toString();
	}
}
