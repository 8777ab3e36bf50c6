/*
 * Reads a directory of XML field descriptions and rebuilds the ivfieldactions table from them. The
 * constructor first calls loadBusiness, which reads database settings, picks the matching SqlAgent
 * subclass and opens the connection shared through the agent field. It then empties the table,
 * runs parseXML on each .xml file and closes the connection. parseXML walks FILE, RECORD and FIELD
 * elements, remembers the current file, record and field names, and passes every TEXT value to
 * saveToSql. saveToSql writes rows only for texts starting with "Docu:" or "CDate:" and ignores
 * any other text.
 */
package com.pelladex.intview.utilities;

import com.pelladex.intview.commons.as400.AS400TextConverter;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generates actions for fields article records.
 *
 */
public class GenerateArtAction {
	
    /**
     * Shared connection for every method. It stays null until loadBusiness sets it, and remains
     * null if sql.type matches no agent class.
     */
    private SqlAgent agent = null;
	
	/**
	 * Expects exactly one argument, the repository path. Otherwise it prints a message and exits
	 * with status 0. The whole run happens inside the constructor, so any exception it throws is
	 * only printed here.
	 */
	public static void main(String [] args) {
		try {
			if(args.length!=1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			// The instance is never used afterwards because the constructor already performs the
			// full import.
			@SuppressWarnings("unused")
			GenerateArtAction mainInstance = new GenerateArtAction(args[0]);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor.
	 * @param repositoryPath
	 */
	public GenerateArtAction(String repositoryPath) throws Exception {
        // The connection must be open before the table is cleared and rows are inserted, so this
        // call comes first.
        this.loadBusiness();

		File repository = new File(repositoryPath);
		// Lower-casing the name lets ".XML" match too. Only entries directly inside the directory
		// are listed, and File.listFiles gives no ordering guarantee.
		File[] files = repository.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}	
		});
		// listFiles returns null when the path is not a readable directory: the run stops before
		// the table is touched.
		if(files==null) {
			this.agent.closeConnection();
			throw new Exception("Il repository "+repositoryPath+" non è una cartella leggibile!\nImpossibile continuare");
		}
        // The table is emptied before any file is read, so each run rebuilds every action from the
        // repository.
        this.agent.executeUpdate("delete from ivfieldactions");
		// Each file is handled on its own, and a failure is printed before the loop moves on. Rows
		// already saved from a failing file stay in place, because saveToSql commits every field
		// separately.
		for(final File xmlFile : files) {
			try {
				parseXML(xmlFile);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

        this.agent.closeConnection();
	}

	/**
	 * The names file, record and field are declared outside the loops and keep the last value
	 * seen. A TEXT is therefore saved with whichever NAME came before it in document order. If a
	 * TEXT comes before its field's NAME, it gets the previous field's name, or null for the first
	 * field.
	 */
	private void parseXML(File xmlFile) throws Exception {
		String file = null, record = null, field = null, text = null;
		
		System.out.println("Parsing "+xmlFile.getName());
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off, so the parser does not fetch
		// content from outside the file.
		dbf.setValidating(false);
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(xmlFile);

		// These are the document's own children, so FILE is only found when it is the root
		// element.
		NodeList nl = doc.getChildNodes();
		
		AS400TextConverter converter = new AS400TextConverter();
		for(int i=0; i<nl.getLength(); i++) {
			Node node = nl.item(i);
			if(node.getNodeName().equals("FILE")) {
				for(int j=0;j<node.getChildNodes().getLength();j++) {
					Node child = node.getChildNodes().item(j);
					if(child.getNodeName().equals("RECORD")) {
						for(int k=0;k<child.getChildNodes().getLength();k++) {
							Node recordChild = child.getChildNodes().item(k);
							if(recordChild.getNodeName().equals("NAME")) {
								// An empty NAME element has no first child, so getFirstChild
								// returns null and the call throws. That stops the rest of this
								// file.
								record = recordChild.getFirstChild().getNodeValue();
							}
							if(recordChild.getNodeName().equals("FIELD")) {
								for(int h=0;h<recordChild.getChildNodes().getLength();h++) {
									Node fieldChild = recordChild.getChildNodes().item(h);
									if(fieldChild==null) continue;
									if(fieldChild.getNodeName().equals("NAME")) {
										field = fieldChild.getFirstChild().getNodeValue();
									}else if(fieldChild.getNodeName().equals("TEXT")) {
										// saveToSql runs once per TEXT element, so a FIELD with
										// two TEXT children is saved twice. getNodeValue supplies
										// the text of the TEXT element's VALUE child.
										text = converter.removeApex(getNodeValue(fieldChild.getChildNodes()));
										saveToSql(file, record, field, text);
									}
								}
							}
						}
					}else if(child.getNodeName().equals("NAME")) {
						// A NAME placed after the RECORD elements comes too late, and those
						// records are saved with a null or earlier file name.
						file = child.getFirstChild().getNodeValue();
					}
				}
			}
		}
	}

	/**
	 * Stores one field's action rows. Row fields come from the arguments, and ivaprg gives the
	 * position of each action for the same field.
	 */
	private void saveToSql(String file, String record, String field, String value) {
		if(value.startsWith("Docu:")) {
			String [] parts = value.split(":");
			// A "Docu:" text needs at least four colon-separated parts; with fewer, parts[3] throws
			// and the exception escapes to the per-file catch in the constructor, abandoning the
			// rest of that XML file. A fourth part equal to "and" skips the field entirely.
			if(parts[3].equals("and")) return;
			
			// Rejoins the parts with ':' and replaces the fourth part with "==". For example,
			// "Docu:A:B:C:D" becomes "Docu:A:B:==:D". String.split drops trailing empty strings,
			// so "Docu:A:B:C:" gives four parts and becomes "Docu:A:B:==".
			value = "";
			for(int i=0;i<parts.length;i++) {
				if(i!=0) value+=":";
				if(i==3) {
					value+="==";
				}else {
					value+=parts[i];
				}
			}
			
			ResultSet rs = null;
			try {
				// Each field's rows go in their own transaction, so a failure leaves earlier
				// fields committed. On an exception the transaction is rolled back below.
				agent.openTransaction();
				
				// The whole table is selected only to get a cursor with an insert row. JDBC's
				// moveToInsertRow and insertRow require that result set to be updatable.
				rs = agent.executeSelect("select * from ivfieldactions", false);
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 0);
				rs.updateString("ivaclass", "ADocu");
				rs.updateString("ivadescr", "Ricerca documenti correlati");
				rs.updateString("ivaclassparms", value);
				rs.insertRow();
				
				// This substring test runs on the rebuilt parameter string. When it matches, the
				// ADocu row at position 0 gets seven more rows at positions 1 to 7: six ASql
				// queries and one AImg entry.
				if(value.contains("CODART")) {
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 1);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Interrogazione articolo");
					// The $LIBFILE$ and $FIELD$ tokens are stored as literal text, and this class
					// never substitutes them.
					rs.updateString("ivaclassparms", "select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f where acdart like '$FIELD$%' and astato=0 order by \"Codice@ACDART\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 2);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Giacenze per deposito");
					rs.updateString("ivaclassparms", "select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by \"Articolo@ACDART\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 3);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Venduto per articolo");
					rs.updateString("ivaclassparms", "select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+19400000)  as \"Data@SDATDO\",snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.stati00e as a  left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.scodic = c.pcodic  where a.sstato=0 and scodar like '$FIELD$%' order by \"Articolo@SCODAR\", \"Data@SDATDO\", \"Numero@SNUMDO\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 4);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Acquistato per articolo");
					rs.updateString("ivaclassparms", "select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+19400000)  as \"Data@SFDTFT\",sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.stafo00e as a  left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.sfcodi = c.pcodic  where a.sfstat=0 and sfcoda like '$FIELD$%' order by \"Articolo@SFCODA\", \"Data@SFDTFT\", \"Numero@SFNUFT\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 5);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Dettaglio ordini clienti");
					rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Cliente@OCODCL\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\",  \"Numero@ONUMOR\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 6);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Dettaglio ordini fornitori");
					rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Fornitore@OCODCL\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\", \"Numero@ONUMOR\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 7);
					rs.updateString("ivaclass", "AImg");
					rs.updateString("ivadescr", "Immagine dell'articolo");
					// The AImg parameters are one string of five fields separated by semicolons.
					// The path part uses the same placeholders as the queries.
					rs.updateString("ivaclassparms", "$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica;0;0");
					rs.insertRow();
				}
				rs.close();
				// The commit comes after every insert for the field, so the Docu row and its extra
				// rows are saved together or not at all.
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			}catch(Exception e) {
				e.printStackTrace();
				// A failing rollback is ignored, so one bad field never stops the following fields
				// or files.
				try {
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				}catch(Exception e1) {
				}
			}
		}else if(value.startsWith("CDate:")) {
			// Unlike the Docu branch, nothing is rebuilt here, and no minimum number of parts is
			// checked before indexing.
			String [] parts = value.split(":");
			
			ResultSet rs = null;
			try {
				agent.openTransaction();
				
				rs = agent.executeSelect("select * from ivfieldactions", false);
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 0);
				rs.updateString("ivaclass", "ADate");
				rs.updateString("ivadescr", "Selezione data");
				// Only the part right after "CDate:" is stored; later parts are dropped. "CDate:"
				// with nothing after it yields a one-element array, so parts[1] throws and is caught
				// below.
				rs.updateString("ivaclassparms", parts[1]);
				rs.insertRow();
				rs.close();
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			}catch(Exception e) {
				e.printStackTrace();
				try {
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				}catch(Exception e1) {
				}
			}
		}
	}
	
	/**
	 * Reads user.home/intview/intviewexts.xml in the java.util.Properties XML format. A missing
	 * file throws before any agent exists. If sql.type is absent, getProperty returns null and the
	 * equals call below throws NullPointerException.
	 */
	private void loadBusiness() throws Exception
    {
        // get properties file
        String fProps = System.getProperty("user.home")+File.separator+"intview"+File.separator+"intviewexts.xml";

        // properties
        Properties props = new Properties();

        // get the properties file
        File propsFile = new File(fProps);
        if(!propsFile.exists())
        {
            // property file not found
            throw new Exception("Il file delle proprietà "+fProps+" non esiste!\nImpossibile continuare");
        }

        // load properties
        props.loadFromXML(new FileInputStream(propsFile));

        // get the definition of the SQL database
        String sqlType = props.getProperty("sql.type");

        // begin with a null agent
        this.agent = null;

        // creates the appropriate agent
        for(SqlServerType type : SqlServerType.values())
        {
            // The loop checks every SqlServerType against the configured name. If two types
            // reported the same name, the later one would overwrite the agent.
            if(sqlType.equals(type.getServerName()))
            {
                // found, instance the right class
                switch(type)
                {
                    case MYSQL      :
                        this.agent = new MySqlAgent();
                    break;

                    case POSTGRESQL :
                       this.agent = new PostgreSqlAgent();
                    break;

                    case DB2400     :
                       this.agent = new DB2400SqlAgent();
                    break;

                    case SQLSERVER  :
                        this.agent = new SqlServerAgent();
                    break;

                    // A matching type with no case here leaves the agent null. The loadProperties
                    // call below then throws NullPointerException.
                    default:
                        break;
                }
            }
        }

        // Settings are loaded into the agent before the connection is opened.
        this.agent.loadProperties(props);
        this.agent.openConnection(true);
    }
	
	/**
	 * Returns the text of the first direct VALUE child, or null when there is none. An empty VALUE
	 * element has no first child, and the call throws.
	 */
	private String getNodeValue(NodeList nl) throws Exception {
        for(int x = 0; x < nl.getLength(); x++)
        {
            Node child = nl.item(x);
            if(child.getNodeName().equals("VALUE"))
            {
                return child.getFirstChild().getNodeValue();
            }
        }
        return null;
    }
}
