/*
 * Rebuilds the ivfieldactions table from a folder of XML field descriptions, adding rows that
 * attach lookup actions to fields. The constructor runs everything: loadBusiness opens the SQL
 * agent, then every matching file is parsed and the table is emptied before any inserts. parseXML
 * walks FILE/RECORD/FIELD elements and calls saveToSql for each TEXT element it finds. saveToSql
 * writes rows only for text starting with "Docu:" or "CDate:", in a transaction of its own for
 * each call. The agent field is shared by all methods and is set only by loadBusiness, which must
 * run first.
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

public class GenerateArtActionGervasoni {

	/**
	 * Set by loadBusiness and used by every later step; it stays null if sql.type names no known
	 * server.
	 */
	private SqlAgent agent = null;
	
	/**
	 * All work happens in the constructor; exceptions from it are printed and the program then
	 * ends normally.
	 */
	public static void main(String[] args) {
		
		try {
			// Exactly one argument, the repository folder, is accepted; otherwise the usage
			// message is printed and the process exits with status 0.
			if (args.length != 1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateArtActionGervasoni(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public GenerateArtActionGervasoni(String repoPath) throws Exception {

		// Opens the connection before the folder is checked, so a bad path still needs the
		// explicit closeConnection below.
		loadBusiness();
		
		File repository = new File(repoPath);
		// listFiles returns null when the path is not a readable directory: the run stops before
		// the table is touched.
		File[] files = repository.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}
		});
		if (files == null) {
			agent.closeConnection();
			throw new Exception("Il repository " + repoPath + " non è una cartella leggibile!\nImpossibile continuare");
		}
		
		// Every existing row is removed before parsing, so the table ends up holding only rows
		// produced by this run.
		agent.executeUpdate("delete from ivfieldactions");
		// A failure in one file is printed and the loop moves on; rows already committed for that
		// file stay in the table.
		for (File xmlFile : files)
		try {
			parseXML(xmlFile);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		agent.closeConnection();
	}
	
	/**
	 * Reads one XML file and passes file name, record name, field name and decoded TEXT value to
	 * saveToSql. The three names persist across loop iterations, so each TEXT uses the NAME values
	 * most recently seen, even from an earlier FIELD or RECORD.
	 */
	private void parseXML(File xmlFile) throws Exception {

		System.out.println("Parsing "+ xmlFile.getName());
		String file=null;
		String record=null;
		String field=null;
		String loader=null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(xmlFile);
		// These are the document's top-level nodes, so a FILE element is processed only when it is
		// the root element.
		NodeList nl = doc.getChildNodes();
		AS400TextConverter astc = new AS400TextConverter();
		for (int i=0; i<nl.getLength();i++) {
			Node node = nl.item(i);

			if (node.getNodeName().equals("FILE")) {
				for (int j=0;j<node.getChildNodes().getLength();j++) {
					Node child = node.getChildNodes().item(j);
					if (child.getNodeName().equals("RECORD")) {

						for (int k=0; k< child.getChildNodes().getLength(); k++) {
							Node recordChild = child.getChildNodes().item(k);
							
							// The record NAME must come before its FIELD elements, or those fields
							// are saved under the previous record name.
							if (recordChild.getNodeName().equals("NAME"))
								record = recordChild.getFirstChild().getNodeValue();
							if (recordChild.getNodeName().equals("FIELD")) {
							
								for (int h=0; h< recordChild.getChildNodes().getLength(); h++) {
									Node fieldChild = recordChild.getChildNodes().item(h);
									
									// A TEXT element that comes before its field's NAME is saved
									// with the previous field's name.
									if (fieldChild!=null) {
										if (fieldChild.getNodeName().equals("NAME")) {
											 field = fieldChild.getFirstChild().getNodeValue();
										}
										else {
											if (fieldChild.getNodeName().equals("TEXT")) {
												// getNodeValue takes the text of the first VALUE
												// child, and removeApex is then applied to it.
												loader = astc.removeApex(getNodeValue(fieldChild.getChildNodes()));
												saveToSql(file, record, field, loader);
											}
										}
									}
								}
							}
						}
					}
					else {
						if (child.getNodeName().equals("NAME"))
							file = child.getFirstChild().getNodeValue();
						}
				}
			}
			
		}
	}

	/**
	 * Turns one field's TEXT value into action rows: "Docu:" gives one document-search row, plus
	 * seven article queries when the parameters mention CODART; "CDate:" gives one date row; any
	 * other prefix writes nothing.
	 */
	private void saveToSql(String file, String record, String field, String loader) {
		if (loader.startsWith("Docu:")) {
			// split drops trailing empty tokens, so at least four non-empty-ended tokens are
			// needed; parts[3] is read outside the try block, and a shorter value throws out to
			// the constructor, which skips the rest of that XML file.
			String[] parts = loader.split(":");
			
			// A fourth token of exactly "and" means no row is written for this field.
			if (parts[3].equals("and"))
				return;
			
			// Rebuilding replaces only index 3, for example "Docu:A:B:eq:C" becomes
			// "Docu:A:B:==:C".
			loader = "";
			
			// rebuild the parameters replacing the fourth token with "=="
			for (int i=0; i<parts.length; i++) {
				if (i!=0)
					loader += ":";
				if (i==3)
					loader += "==";
				else
					loader += parts[i];
			}
			// Each call opens and commits its own transaction, so a failure rolls back only this
			// field's rows.
			ResultSet rs=null;
			try {
				agent.openTransaction();
				// The select is used only to obtain a cursor for moveToInsertRow and insertRow,
				// which need an updatable result set.
				rs = agent.executeSelect("select * from ivfieldactions", false);
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				// ivaprg numbers the actions of one field: 0 for the document search, 1 to 7 for
				// the article rows below.
				rs.updateInt("ivaprg",0);
				rs.updateString("ivaclass","ADocu");
				rs.updateString("ivadescr","Ricerca documenti correlati");
				rs.updateString("ivaclassparms",loader);
				rs.updateString("ivamenu","");
				rs.insertRow();

				// The test is case-sensitive and applies to the rebuilt parameter string,
				// including the "==" token.
				if (loader.contains("CODART")) {
					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",1);
					rs.updateString("ivaclass","ASql");
					rs.updateString("ivadescr","Interrogazione articolo");
					rs.updateString("ivamenu","");
					// The $LIBFILE$ and $FIELD$ placeholders are stored as written; the column
					// aliases carry a label and a source column joined by "@".
					rs.updateString("ivaclassparms","select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f where acdart like '$FIELD$%' and astato=0 order by \"Codice@ACDART\"");
					rs.insertRow();

					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",2);
					rs.updateString("ivaclass","ASql");
					rs.updateString("ivadescr","Giacenze per deposito");
					rs.updateString("ivamenu","");
					// Stock per depot is computed in the query as initial quantity plus receipts
					// minus issues.
					rs.updateString("ivaclassparms","select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by \"Articolo@ACDART\"");	
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",3);
					rs.updateString("ivaclass","ASql");
					rs.updateString("ivadescr","Venduto per articolo");
					rs.updateString("ivamenu","");
					rs.updateString("ivaclassparms","select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+20000000)  as \"Data@SDATDO\",snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.stati00e as a  left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.scodic = c.pcodic  where a.sstato=0 and scodar like '$FIELD$%' order by \"Articolo@SCODAR\", \"Data@SDATDO\", \"Numero@SNUMDO\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",4);
					rs.updateString("ivaclass","ASql");
					rs.updateString("ivadescr","Acquistato per articolo");
					rs.updateString("ivamenu","");
					rs.updateString("ivaclassparms","select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+20000000)  as \"Data@SFDTFT\",sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.stafo00e as a  left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.sfcodi = c.pcodic  where a.sfstat=0 and sfcoda like '$FIELD$%' order by \"Articolo@SFCODA\", \"Data@SFDTFT\", \"Numero@SFNUFT\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",5);
					rs.updateString("ivaclass","ASql");
					rs.updateString("ivadescr","Dettaglio ordini clienti");
					rs.updateString("ivamenu","");
					// The customer-order query and the supplier-order query below differ only in
					// oclifo ('C' or 'F') and in the labels of the party columns.
					rs.updateString("ivaclassparms","select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+20000000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Cliente@OCODCL\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\",  \"Numero@ONUMOR\"");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",6);
					rs.updateString("ivaclass","ASql");
					rs.updateString("ivadescr","Dettaglio ordini fornitori");
					rs.updateString("ivamenu","");
					rs.updateString("ivaclassparms","select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+20000000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Fornitore@OCODCL\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\", \"Numero@ONUMOR\"");
					rs.insertRow();

					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",7);
					rs.updateString("ivaclass","AImg");
					rs.updateString("ivadescr","Immagine dell'articolo");
					rs.updateString("ivamenu","");
					// Image parameters are a semicolon-separated list: folder path with
					// placeholders, the field placeholder, then three fixed values.
					rs.updateString("ivaclassparms","$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica;0;0");
					rs.insertRow();
				}

				// Closing the cursor before the commit releases it inside the transaction that
				// owns it.
				rs.close();
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			} catch (Exception e) {
				e.printStackTrace();
				// A rollback failure is ignored so that the original exception stays the one
				// printed.
				try {
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				} catch (Exception e1) {
				}
				return;
			}				
		}
		else
		{
			// For "CDate:" only the second colon token is stored; a value with no second token
			// fails inside the try and is rolled back.
			if (loader.startsWith("CDate:")) {
				String[] parts = loader.split(":");
				
				ResultSet rs=null;
				try {
					agent.openTransaction();
					rs = agent.executeSelect("select * from ivfieldactions", false);
					
					rs.moveToInsertRow();
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield",field);
					rs.updateString("ivarecord",record);
					rs.updateString("ivafile",file);
					rs.updateInt("ivaprg",0);
					rs.updateString("ivaclass","ADate");
					rs.updateString("ivadescr","Selezione data");
					rs.updateString("ivaclassparms",parts[1]);
					rs.updateString("ivamenu","");
					rs.insertRow();
	
					rs.close();
					agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
					} catch (Exception e1) {
					}
				}				
			}
		}
		
		
	}

	
	/**
	 * Reads connection settings from the Java XML properties file intviewexts.xml in the intview
	 * folder under the user's home directory, builds the agent for sql.type and opens its
	 * connection.
	 */
	private void loadBusiness() throws Exception {
		String propsPath = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
		Properties props = new Properties();
		File propsFile = new File(propsPath);
		if (!propsFile.exists())
			throw new Exception("Il file delle proprietà " + propsPath + " non esiste!\nImpossibile continuare");

		// loadFromXML expects the standard Java properties XML format, not a plain key=value file.
		props.loadFromXML(new FileInputStream(propsFile));
		
		String sqlType = props.getProperty("sql.type");
		agent = null;
		// The agent is chosen by matching sql.type against each server name; if sql.type is
		// missing the match itself fails, and if it matches no type the agent stays null and
		// the loadProperties call below fails.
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
				}
			}
		}
		agent.loadProperties(props);
		// The connection opened here stays open until the constructor closes it after all files
		// are processed.
		agent.openConnection(true);
		
	}
	
	/**
	 * Returns the text of the first VALUE child's first child node, or null when there is no VALUE
	 * child.
	 */
	private String getNodeValue(NodeList nl) throws Exception {
		for (int x=0;x<nl.getLength();x++) {
			Node child = nl.item(x);
			if (child.getNodeName().equals("VALUE")) 
				return child.getFirstChild().getNodeValue(); 
		}
		return null;
	}
}
