package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintEventListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Log degli eventi del server di stampa su database H2 nella cartella del server
 * ({@value #DB_NAME}.mv.db): ogni evento e' memorizzato con data, ora e tipo ({@link LogType}).
 */
public class SQLLog implements PrintEventListener {

	/** nome del database nella cartella del server **/
	public static final String DB_NAME = "velalog"; //$NON-NLS-1$

	private Connection conn = null;

	/**
	 * Apre (creandolo se manca) il database del log
	 * @param propMgr	proprieta' del server
	 * @param path		cartella del server
	 * @throws SQLException	errore di apertura del database
	 */
	public SQLLog(PropertyManager propMgr, String path) throws SQLException {
		conn = DriverManager.getConnection("jdbc:h2:file:" + path + File.separator + DB_NAME); //$NON-NLS-1$
		try (Statement s = conn.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS PRINTLOG (ID BIGINT AUTO_INCREMENT PRIMARY KEY, " //$NON-NLS-1$
					+ "LOGTIME TIMESTAMP NOT NULL, LOGTYPE VARCHAR(10) NOT NULL, MESSAGE VARCHAR(32000))"); //$NON-NLS-1$
			s.execute("CREATE INDEX IF NOT EXISTS PRINTLOG_TIME ON PRINTLOG(LOGTIME)"); //$NON-NLS-1$
		}
	}

	/**
	 * Memorizza l'evento
	 * @see PrintEventListener#printNetEvent(PrintNetEvent)
	 */
	public synchronized void printNetEvent(PrintNetEvent pne) {
		String msg = pne.getSource().toString();
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO PRINTLOG (LOGTIME, LOGTYPE, MESSAGE) VALUES (?, ?, ?)")) { //$NON-NLS-1$
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, LogType.getType(msg).name());
			ps.setString(3, msg);
			ps.executeUpdate();
		} catch (SQLException e) {
			System.err.println(e);
		}
	}

	/**
	 * Legge gli eventi dal giorno start al giorno due compresi dei tipi indicati
	 * @param start		giorno iniziale
	 * @param due		giorno finale
	 * @param flags		bit dei tipi richiesti ({@link LogType#getFlag()}), 0 per tutti
	 * @param receiver	riceve tipo e testo di ogni evento, in ordine di registrazione
	 * @throws SQLException	errore di lettura
	 */
	public synchronized void readLogs(Date start, Date due, long flags, BiConsumer<LogType, String> receiver) throws SQLException {
		List<LogType> types = new ArrayList<LogType>();
		for (LogType t : LogType.values())
			if (flags == 0 || (flags & t.getFlag()) != 0)
				types.add(t);
		StringBuilder sql = new StringBuilder("SELECT LOGTYPE, MESSAGE FROM PRINTLOG WHERE LOGTIME >= ? AND LOGTIME < ? AND LOGTYPE IN ("); //$NON-NLS-1$
		for (int i = 0; i < types.size(); i++)
			sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
		sql.append(") ORDER BY ID"); //$NON-NLS-1$
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			ps.setTimestamp(1, day(start, 0));
			ps.setTimestamp(2, day(due, 1));
			for (int i = 0; i < types.size(); i++)
				ps.setString(i + 3, types.get(i).name());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					receiver.accept(LogType.valueOf(rs.getString(1)), rs.getString(2));
			}
		}
	}

	/**
	 * @param date	data
	 * @param add	giorni da aggiungere
	 * @return Timestamp - inizio del giorno della data piu' i giorni indicati
	 */
	private static Timestamp day(Date date, int add) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, add);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Chiude il database
	 * @throws SQLException	errore di chiusura
	 */
	public synchronized void closeDB() throws SQLException {
		if (conn != null && !conn.isClosed())
			conn.close();
	}
}
