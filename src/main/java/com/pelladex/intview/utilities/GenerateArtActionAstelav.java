/*
 * Command-line utility that reads every .xml file in the directory given as its only argument and
 * turns the field definitions it finds into rows of the ivfieldactions table. The constructor
 * first opens a database connection through loadBusiness, then runs parseXML on each file and
 * closes the connection at the end. parseXML walks FILE, RECORD and FIELD elements, keeping the
 * current file, record and field names, and hands them to saveToSql for each field's TEXT value.
 * saveToSql keeps only "Docu:" loaders and writes them in a transaction per field, adding seven
 * query and image actions when the loader mentions CODART.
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

public class GenerateArtActionAstelav
{
	/**
	 * Set by loadBusiness and used by the constructor and saveToSql, so loadBusiness must run
	 * before anything else touches it.
	 */
	private SqlAgent agent=null;
	
	public static void main(String[] args)
	{
		try
		{
			// Exactly one argument is required; otherwise a message is printed and the process
			// exits with status 0.
			if (args.length != 1)
			{
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateArtActionAstelav(args[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public GenerateArtActionAstelav(String repositoryPath) throws Exception
	{
		// The connection is opened before the directory is checked, which is why the
		// unreadable-directory branch below must close it before throwing.
		loadBusiness();
		
		File repository = new File(repositoryPath);

		// listFiles returns null if the path is not a readable directory: the run stops here.
		File[] xmlFiles = repository.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}
		});
		if (xmlFiles == null)
		{
			agent.closeConnection();
			throw new Exception("Il repository "+repositoryPath+" non è una cartella leggibile!\nImpossibile continuare");
		}

		// Files are parsed independently: an exception in one is printed and the loop moves to the
		// next, and rows already committed for earlier fields stay in the table.
		for (File xmlFile : xmlFiles)
		{
			try
			{
				parseXML(xmlFile); 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		agent.closeConnection();
	}
	
	private void parseXML(File xmlFile) throws Exception
	{
		String file = null;
		String record = null;
		String field = null;
		String loader = null;

		// Validation is off and external entities are not resolved, so parsing needs no DTD or
		// external resource.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(xmlFile);

		// Only the document's direct children are scanned, so the root element itself must be
		// named FILE or nothing is written for that file.
		NodeList nl = doc.getChildNodes();

		AS400TextConverter astc = new AS400TextConverter();

		for (int i=0;i<nl.getLength();i++)
		{
			Node node = nl.item(i);
			if (node.getNodeName().equals("FILE"))
			{
				for (int j=0;j<node.getChildNodes().getLength();j++)
				{
					Node child = node.getChildNodes().item(j);
					if (child.getNodeName().equals("RECORD"))
					{
						for (int k=0;k<child.getChildNodes().getLength();k++)
						{
							Node recordChild = child.getChildNodes().item(k);
							// The record name comes from the first child node of NAME, and it
							// carries over to every FIELD that follows until the next RECORD's
							// NAME replaces it.
							if (recordChild.getNodeName().equals("NAME"))
								record = recordChild.getFirstChild().getNodeValue();
							if (recordChild.getNodeName().equals("FIELD"))
							{
								// Within a FIELD, NAME must come before TEXT, because saveToSql
								// uses whatever field was last set; a FIELD without NAME reuses
								// the previous field's name.
								for (int h=0;h<recordChild.getChildNodes().getLength();h++)
								{
									Node fieldChild = recordChild.getChildNodes().item(h);
									if (fieldChild==null)
										continue;
									if (fieldChild.getNodeName().equals("NAME"))
										field = fieldChild.getFirstChild().getNodeValue();
									else if (fieldChild.getNodeName().equals("TEXT"))
									{
										// getNodeValue returns the text of the first VALUE child
										// under TEXT, or null when there is none.
										loader = getNodeValue(fieldChild.getChildNodes());
										loader = astc.removeApex(loader);
										// The file name is taken from FILE's NAME child when the
										// walk reaches it, so a NAME placed after the RECORD
										// elements leaves file null for those rows.
										saveToSql(file,record,field,loader);
									}
								}
							}
						}
					}
					else if (child.getNodeName().equals("NAME"))
						file = child.getFirstChild().getNodeValue();
				}
			}
		}
	}
	
	private void saveToSql(String file,String record,String field,String loader)
	{
		// Any loader not starting with the exact, case-sensitive prefix "Docu:" produces no rows.
		if (!loader.startsWith("Docu:"))
			return;
		
		// At least four colon-separated parts are needed; a shorter loader throws
		// ArrayIndexOutOfBoundsException here, outside the try, which ends parseXML for the rest
		// of that file.
		String[] parts = loader.split(":");
		
		// Loaders whose fourth part is "and" are skipped entirely.
		if (parts[3].equals("and"))
			return;
		
		// Rebuilds the loader with the fourth part replaced by "==", for example "Docu:A:B:eq:X"
		// splits into five parts and becomes "Docu:A:B:==:X"; empty parts at the end were already
		// dropped by split.
		loader = "";
		for (int i=0;i<parts.length;i++)
		{
			if (i!=0)
				loader += ":";
			
			if (i==3)
				loader += "==";
			else
				loader += parts[i];
		}
		
		ResultSet rs = null;
		
		try
		{
			// Each field gets its own transaction, so a failure on one field rolls back only that
			// field's rows.
			agent.openTransaction();
			
			// Rows are added through the result set's insert row, so the agent must return an
			// updatable result set over ivfieldactions.
			rs = agent.executeSelect("select * from ivfieldactions",false);
			
			// Action 0 is always the related-document search, storing the rebuilt loader as its
			// parameters; actions 1 to 7 follow only for CODART loaders.
			rs.moveToInsertRow();
			rs.updateString("ivauser","*ALL");
			rs.updateString("ivafield",field);
			rs.updateString("ivarecord",record);
			rs.updateString("ivafile",file);
			rs.updateInt("ivaprg",0);
			rs.updateString("ivaclass","ADocu");
			rs.updateString("ivadescr","Ricerca documenti correlati");
			rs.updateString("ivaclassparms",loader);
			rs.insertRow();
			
			// The check matches CODART anywhere in the rebuilt loader string.
			if (loader.contains("CODART"))
			{
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",1);
				rs.updateString("ivaclass","ASql");
				rs.updateString("ivadescr","Interrogazione articolo");
				// The $LIBFILE$ and $FIELD$ placeholders are stored as literal text; this class
				// never substitutes them.
				rs.updateString("ivaclassparms","select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f where acdart like '$FIELD$%' and astato=0 order by acdart");
				rs.insertRow();
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",2);
				rs.updateString("ivaclass","ASql");
				rs.updateString("ivadescr","Giacenze per deposito");
				rs.updateString("ivaclassparms","select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by acdart");
				rs.insertRow();
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",3);
				rs.updateString("ivaclass","ASql");
				rs.updateString("ivadescr","Venduto per articolo");
				rs.updateString("ivaclassparms","select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+19400000)  as \"Data@SDATDO\""+
						",snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\" " +
						" from ASTELAVDAT.stati00e as a " +
						" left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart " +
						" left outer join ASTELAVDAT.piano01e  as c on a.scodic = c.pcodic " +
						" where a.sstato=0 and scodar like '$FIELD$%' order by scodar, sdatdo, snumdo");
				rs.insertRow();
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",4);
				rs.updateString("ivaclass","ASql");
				rs.updateString("ivadescr","Acquistato per articolo");
				rs.updateString("ivaclassparms","select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+19400000)  as \"Data@SFDTFT\""+
						",sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\" " +
						" from ASTELAVDAT.stafo00e as a " +
						" left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart " +
						" left outer join ASTELAVDAT.piano01e  as c on a.sfcodi = c.pcodic " +
						" where a.sfstat=0 and sfcoda like '$FIELD$%' order by sfcoda, sfdtft, sfnuft");
				rs.insertRow();
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",5);
				rs.updateString("ivaclass","ASql");
				rs.updateString("ivadescr","Dettaglio ordini clienti");
				// This action and the next use the same query, apart from oclifo 'C' here versus
				// 'F' below and the column labels for customer versus supplier.
				rs.updateString("ivaclassparms","select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\""+
						", otipor as \"Tipo@OTIPOR\"" +
						", onumor as \"Numero@ONUMOR\""+
						", oqtord as \"Quantità ordinata@OQTORD\""+
						", oqtcon as \"Quantità consegnata@OQTCON\""+
						", ocodcl as \"Cliente@OCODCL\", pragso as \"Descrizione cliente@PRAGSO\" " +
						" from $LIBFILE$.ordin07f as a " +
						" left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart " +
						" left outer join ASTELAVDAT.piano01e  as c on a.ocodcl = c.pcodic " +
						" where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by ocdart, otipor, oanno , onumor");
				rs.insertRow();
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",6);
				rs.updateString("ivaclass","ASql");
				rs.updateString("ivadescr","Dettaglio ordini fornitori");
				rs.updateString("ivaclassparms","select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\""+
						", otipor as \"Tipo@OTIPOR\"" +
						", onumor as \"Numero@ONUMOR\""+
						", oqtord as \"Quantità ordinata@OQTORD\""+
						", oqtcon as \"Quantità consegnata@OQTCON\""+
						", ocodcl as \"Fornitore@OCODCL\", pragso as \"Descrizione fornitore@PRAGSO\" " +
						" from $LIBFILE$.ordin07f as a " +
						" left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart " +
						" left outer join ASTELAVDAT.piano01e  as c on a.ocodcl = c.pcodic " +
						" where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by ocdart, otipor, oanno , onumor");
				rs.insertRow();
				
				rs.moveToInsertRow();
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield",field);
				rs.updateString("ivarecord",record);
				rs.updateString("ivafile",file);
				rs.updateInt("ivaprg",7);
				rs.updateString("ivaclass","AImg");
				rs.updateString("ivadescr","Immagine dell'articolo");
				// Image action parameters are one semicolon-separated string holding a path, the
				// field placeholder and a mode word.
				rs.updateString("ivaclassparms","$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica");
				rs.insertRow();
			}
			
			// The commit is reached only if every insert succeeded; on an exception the
			// transaction is rolled back below, which also closes rs.
			rs.close();
			agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
		}
		catch(Exception e)
		{
			// Any failure in the inserts is printed and rolled back, and a failing rollback is
			// ignored, so parseXML continues with the next field either way.
			e.printStackTrace();
			try
			{
				agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
			}
			catch(Exception e1)
			{
			}
		}
	}

	private void loadBusiness() throws Exception
	{
		// Settings are read from intview/intviewexts.xml under the user's home directory, in the
		// XML format of java.util.Properties.
		String propsPath = System.getProperty("user.home") + File.separator
				+ "intview" + File.separator + "intviewexts.xml";

		Properties props = new Properties();

		File propsFile = new File(propsPath);
		if (!propsFile.exists())
			throw new Exception("Il file delle proprietà "+propsPath +" non esiste!\nImpossibile continuare");

		props.loadFromXML(new FileInputStream(propsFile));

		// A missing sql.type makes the equals call below throw NullPointerException, and a value
		// matching no server name leaves agent null, so the run fails before any file is read.
		String sqlType = props.getProperty("sql.type");

		agent = null;

		// Each server type's name is compared with sql.type, and the agent class is picked from
		// the matching type.
		for (SqlServerType type : SqlServerType.values())
		{
			if (sqlType.equals(type.getServerName()))
			{
				switch (type)
				{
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
		agent.openConnection(true);
	}

	/**
	 * Scans only direct children and returns the first child node's value of the first VALUE
	 * element, or null when no VALUE exists.
	 */
	private String getNodeValue(NodeList nl) throws Exception
	{
		for (int x=0;x<nl.getLength();x++)
		{
			Node child = nl.item(x);
			if (child.getNodeName().equals("VALUE"))
				return child.getFirstChild().getNodeValue();
		}
		
		return null;
	}
}
