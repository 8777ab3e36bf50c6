/*
 * Reads the properties file in the user's home to choose a database agent from sql.type and to get
 * the help-file directory from env.help.file.path. It then pairs each .htm or .html file in that
 * directory with the first XML file in the repository directory whose base name starts with the
 * help file's base name. Each pair becomes one row in ivfieldhelp, written in its own committed
 * transaction. The connection that loadBusiness opens is closed after the loop over help files.
 */
package com.pelladex.intview.utilities;

import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.sql.ResultSet;
import java.util.Properties;

public class GenerateHelp {

	// Oggetto per accesso al db
	private SqlAgent agent = null;
	
	public static void main(String[] args) {
		try {
			// Exactly one argument, the repository path, is expected; otherwise a message is
			// printed and the program exits with status 0.
			if (args.length != 1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateHelp(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Costruttore
	 * @throws Exception
	 */
	public GenerateHelp(final String repoPath) throws Exception {
		// This must run first, because it sets agent, which createHelp and closeConnection use,
		// and it returns the help directory scanned below.
		String hpath = loadBusiness();
		File repository = new File(repoPath);
		File[] files = repository.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}
		});
		File helpDir = new File(hpath);
		File[] filesH = helpDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".htm") || name.toLowerCase().endsWith(".html")) {
					return true;
				}
				return false;
			}
		});
		for (File helpFile : filesH) {
			try {
				// The base name runs up to the last dot and is upper-cased, so "Ordini.htm"
				// becomes "ORDINI". The filter ensures there is a dot.
				String name = helpFile.getName().substring(0, helpFile.getName().lastIndexOf(".")).toUpperCase();
				for (File xmlFile : files) {
					String namexml = xmlFile.getName().substring(0, xmlFile.getName().lastIndexOf(".")).toUpperCase();
					// This is a prefix match on upper-cased names: help "ORD" matches
					// "ORDINI.xml". The break keeps only the first match in listFiles order, which
					// the API does not specify.
					if (namexml.startsWith(name)) {
						createHelp(namexml, helpFile.getName());
						break;
					}
				}
			} catch (Exception e) {
				// A failure is printed and the loop moves on to the next help file.
				e.printStackTrace();
			}
		}
		agent.closeConnection();
	}
	
	/**
	 * Crea una voce di aiuto
	 * @param video Nome della videata
	 * @param help Nome del file di aiuto
	 */
	private void createHelp(String video, String help) {
		ResultSet rs = null;
		try {
			agent.openTransaction();
			// The whole table is selected only to get a result set that can take an insert row.
			rs = agent.executeSelect("select * from ivfieldhelp", false);
			rs.moveToInsertRow();
			// Only the screen name and the help file are filled; field, record and text are left
			// as empty strings.
			rs.updateString("ivhfield", "");
			rs.updateString("ivhrecord", "");
			rs.updateString("ivhtext", "");
			rs.updateString("ivhfile", video);
			// The placeholder and the backslash are stored literally, whatever the platform, for
			// example "$ENV_HELP_FILES_PATH$\ordini.htm".
			rs.updateString("ivhhelpfile", "$ENV_HELP_FILES_PATH$\\" + help);
			rs.insertRow();
			rs.close();
			agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caricamento delle informazioni di load
	 * @return Path dei file help
	 * @throws Exception 
	 */
	private String loadBusiness() throws Exception {
		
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
		String helpPath = props.getProperty("env.help.file.path");
		agent = null;
		for (SqlServerType type : SqlServerType.values()) {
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
		return helpPath;
	}
	
}
