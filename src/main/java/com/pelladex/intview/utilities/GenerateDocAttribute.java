package com.pelladex.intview.utilities;

import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * One-off utility that gives each row of ivddocs an ivdjoinda row with attribute DATDOC, holding
 * the creation date as yyyyMMdd.
 */
public class GenerateDocAttribute {

	// Oggetto per accesso al db
	private SqlAgent agent = null;
	
	public static void main(String[] args) {
		try {
			new GenerateDocAttribute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Costruttore
	 * @throws Exception
	 */
	public GenerateDocAttribute() throws Exception {
		// The agent must exist and be connected before createAttribute runs; loadBusiness throws
		// if the properties file is missing.
		loadBusiness();
		createAttribute();
		agent.closeConnection();
	}
	
	/**
	 * Crea l'attributo DATDOC con la data di creazione per ogni documento
	 */
	private void createAttribute() {
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		ResultSet rs = null;
		try {
			// Each document runs in its own transaction: one that fails is reported and rolled
			// back, and the others are still processed.
			rs = agent.executeSelect("select * from ivddocs", false);
			while (rs.next()) {
				try {
					agent.openTransaction();
					// A dcrtdate of 2023-04-05 becomes "20230405". A null dcrtdate throws inside
					// format, so that document gets no attribute.
					String date = df.format(rs.getDate("dcrtdate"));
					long id = rs.getLong("did");
					// The ddocid=-1 filter is used only to get an updatable result set to insert
					// through. The row itself is added with moveToInsertRow.
					ResultSet rs1 = agent.executeSelect("select * from ivdjoinda where ddocid=-1", false);
					rs1.moveToInsertRow();
					rs1.updateLong("ddocid", id);
					rs1.updateString("dattrid", "DATDOC");
					rs1.updateString("DATTRVAL", date);
					rs1.insertRow();
					rs1.close();
					agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
				} catch (Exception e) {
					e.printStackTrace();
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				}
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Caricamento delle informazioni di load
	 * @throws Exception 
	 */
	private void loadBusiness() throws Exception {
		
		// Percorso del file di definizione delle proprietà di sistema
		String fProps = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
		Properties props = new Properties();
		File propsFile = new File(fProps);
		if (propsFile.exists()) {	
			// Caricamento
			props.loadFromXML(new FileInputStream(propsFile));
		} else { 
			throw new Exception("Il file delle proprietà " + fProps + " non esiste!\nImpossibile continuare");
		}	
		String sqlType = props.getProperty("sql.type");
		agent = null;
		for (SqlServerType type : SqlServerType.values()) {
			// Throws NullPointerException if sql.type is absent. If no enum value matches, agent
			// stays null and loadProperties below fails.
			if (sqlType.equals(type.getServerName())) {
				switch (type) {
					case MYSQL:
						agent = new MySqlAgent();
						break;
					case POSTGRESQL:
						agent = new PostgreSqlAgent();
						break;
					case DB2400:
						agent = new DB2400SqlAgent();
						break;
					case SQLSERVER:
						agent = new SqlServerAgent();
						break;
					default:
						break;
				}
			}
		}
		// Caricamento delle properties
		agent.loadProperties(props);
		agent.openConnection(true);

	}
	
}
