/*
 * Rebuilds the ivfieldactions table from a folder of XML field descriptions; the folder path is
 * the only command-line argument. The constructor first connects through loadBusiness, which picks
 * an SqlAgent from the sql.type entry of a properties file in the user's home. It then empties the
 * table and hands each .xml file to parseXML. parseXML walks FILE, RECORD and FIELD elements,
 * carries the latest file, record and field names forward, and passes each TEXT value to
 * saveToSql. saveToSql inserts rows only for values beginning with "Docu:" or "CDate:", each call
 * in its own transaction, and the connection is closed once every file has been tried.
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

public class GenerateArtActionPanealba {
	
	/**
	 * Set by loadBusiness before anything else runs; the delete, every insert and the final close
	 * all go through this one connection, shared by all files of a run.
	 */
	private SqlAgent agent=null;

	public static void main(String[] args) {
		try {
			// Any argument count other than one prints the usage message and exits with status 0
			// before a connection is opened.
			if (args.length!=1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateArtActionPanealba(args[0]);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	public GenerateArtActionPanealba(String path) throws Exception {
		
		// Must run first: both the null-directory branch and the delete below use agent.
		loadBusiness();
		
		File dir = new File(path);
		
		// listFiles returns null when the path is not a readable directory: the run stops before
		// the table is touched.
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}
		});
		if (files==null) {
			agent.closeConnection();
			throw new Exception("Il repository "+path+" non è una cartella leggibile!\nImpossibile continuare");
		}
		// All rows are removed before any file is parsed, so rows from earlier runs do not stay
		// beside the new ones; if every file fails, the table is left empty.
		agent.executeUpdate("delete from ivfieldactions");
		
		for (File xmlFile : files) {
			
			// An exception from one file is printed and the loop goes on to the next file,
			// including an exception from saveToSql's split checks. Rows already committed for the
			// failing file stay in the table.
			try {
				parseXML(xmlFile);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}
		
		agent.closeConnection();
		
	}

	private void parseXML(File xmlFile) throws Exception{
		
		String file=null;
		String record= null;
		String field=null;
		String loader= null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// no external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(xmlFile);
		   
		// These are the children of the document node itself, so FILE must be the root element for
		// anything to be saved.
		NodeList topNodes = doc.getChildNodes();
		
		AS400TextConverter astc = new AS400TextConverter();
		
		for (int i=0;i<topNodes.getLength();i++) {
			
			Node node = topNodes.item(i);
			
		   	if (node.getNodeName().equals("FILE")) {
		   		
		   		for (int j=0;j<node.getChildNodes().getLength();j++) {
		   			
		   			// A NAME child of FILE sets file for every later RECORD, so a NAME placed
		   			// after a RECORD leaves that record's rows with the previous value, or with
		   			// null if there is none.
		   			Node child = node.getChildNodes().item(j);
		   			
		   			if (child.getNodeName().equals("RECORD")) {
		   				
		   				for (int k=0;k<child.getChildNodes().getLength();k++) {
				   			
				   			Node recordChild = child.getChildNodes().item(k);
				   			
				   			if (recordChild.getNodeName().equals("NAME")) {
				   				// An empty NAME element has no first child, and the resulting
				   				// NullPointerException abandons the rest of this file.
				   				record =recordChild.getFirstChild().getNodeValue();
				   			}
				   			
				   			if (recordChild.getNodeName().equals("FIELD")) {
				   				
				   				for (int h=0;h<recordChild.getChildNodes().getLength();h++) {
				   					
				   					Node fieldChild = recordChild.getChildNodes().item(h);
				   					
				   					if (fieldChild==null)
				   						continue;
				   					
				   					// record and field are never reset between elements. A FIELD
				   					// whose TEXT comes before its NAME, or that has no NAME, is
				   					// saved under the previous FIELD's name.
				   					if (fieldChild.getNodeName().equals("NAME"))
				   						field=fieldChild.getFirstChild().getNodeValue();
				   					else {
				   							if (fieldChild.getNodeName().equals("TEXT")) {
				   								// getNodeValue returns null when TEXT has no VALUE
				   								// child; removeApex passes the null on, and saveToSql
				   								// throws on it.
				   								loader=astc.removeApex(getNodeValue(fieldChild.getChildNodes()));
				   								// Runs once per TEXT element, so a FIELD with two
				   								// TEXT children is saved twice.
				   								saveToSql(file,record,field,loader);
				   							}
				   					}
				   					
				   				}
				   				
				   			}
				   		}
		   				
		   			} else {
		   				if (child.getNodeName().equals("NAME"))
	   						file=child.getFirstChild().getNodeValue();
		   			}
		   			
		   		}
		   		
		   	}
			
		}
		
	}
	
	/**
	 * Maps one loader string to rows of ivfieldactions, each keyed by the file, record and field
	 * names plus ivaprg; loaders that start with neither "Docu:" nor "CDate:" write nothing.
	 */
	private void saveToSql(String file, String record, String field,String loader) {
		
		/* DOCUMENTI*/
		
		if (loader.startsWith("Docu:")) {
			
			// Rebuilds the string with the fourth segment replaced by "==", so "Docu:A:B:x:C"
			// becomes "Docu:A:B:==:C". Fewer than four segments makes parts[3] throw outside the
			// try, which ends parsing of this file; a fourth segment of "and" skips the field.
			String[] parts = loader.split(":");
			if (parts[3].equals("and"))
				return;
				
			loader="";
			for (int i=0;i<parts.length;i++) {
				if (i!=0)
					loader+=":";
				if (i==3) {
					loader+="==";
				} else
					loader+=parts[i];
			}
			
			ResultSet rs = null;
			
			try {
				
				agent.openTransaction();
				// The result set only serves as a cursor for insertRow. The rows for this field
				// are committed together at the end, and the catch block rolls them back on
				// failure.
				rs = agent.executeSelect("select * from ivfieldactions",false);
				
				rs.moveToInsertRow();
				
				rs.updateString("ivauser","*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				// ivaprg numbers the actions of one field: 0 for the document search, 1 to 7 for
				// the article actions added below. A repeated file, record and field triple
				// inserts the same numbers again.
				rs.updateInt("ivaprg",0);
				rs.updateString("ivaclass", "ADocu");
				rs.updateString("ivadescr","Ricerca documenti correlati");
				rs.updateString("ivaclassparms", loader);
				
				rs.insertRow();
				
				// Only loaders whose rebuilt text contains CODART get the seven article actions.
				// Their query templates keep the $LIBFILE$ and $FIELD$ placeholders unreplaced in
				// the stored text.
				if (loader.contains("CODART")) {
					
					//Interrogazione articolo
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",1);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Interrogazione articolo");
					rs.updateString("ivaclassparms","select acdart as \"Codice@A.ACDART\", adescr as \"Descrizione@A.ADESCR\", afamig as \"Famiglia@A.AFAMIG\", vcdrag as \"Marchio@B.VCDRAG\", apzcol as \"Pezzi collo@A.APZCOL\", atipar as \"Tip@A.ATIPAR\", acamor as \"Campo ordinamento@A.ACAMOR\", adesag as \"Descrizione Aggiuntiva@A.ADESAG\" from $LIBFILE$.artic01f as a left outer join $LIBFILE$.vendisdf as b on a.acdart=b.keyven where adescr like '%$FIELD$%' and astato=0 order by \"Codice@A.ACDART\"");
					
					rs.insertRow();
					
					//Giacenze per deposito
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",2);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Giacenze per deposito");
					// Here and in the later queries $FIELD$ must match the start of the article
					// code (like '$FIELD$%'), while the article query above matches it anywhere in
					// adescr.
					rs.updateString("ivaclassparms","select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by \"Articolo@ACDART\"");
					
					rs.insertRow();
					
					//Venduto per articolo
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",3);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Venduto per articolo");
					rs.updateString("ivaclassparms","select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+19400000)  as \"Data@SDATDO\",snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.stati00e as a  left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.scodic = c.pcodic  where a.sstato=0 and scodar like '$FIELD$%' order by \"Articolo@SCODAR\", \"Data@SDATDO\", \"Numero@SNUMDO\"");
					
					rs.insertRow();
					
					//Acquistato per articolo
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",4);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Acquistato per articolo");
					rs.updateString("ivaclassparms","select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+19400000)  as \"Data@SFDTFT\",sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.stafo00e as a  left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.sfcodi = c.pcodic  where a.sfstat=0 and sfcoda like '$FIELD$%' order by \"Articolo@SFCODA\", \"Data@SFDTFT\", \"Numero@SFNUFT\"");
					
					rs.insertRow();
					
					//Dettaglio ordini clienti
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",5);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Dettaglio ordini clienti");
					rs.updateString("ivaclassparms","select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Cliente@OCODCL\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\",  \"Numero@ONUMOR\"");
					
					rs.insertRow();
					
					//Dettaglio ordini fornitori
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",6);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Dettaglio ordini fornitori");
					rs.updateString("ivaclassparms","select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Fornitore@OCODCL\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\", \"Numero@ONUMOR\"");
					
					rs.insertRow();
					
					
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",7);
					rs.updateString("ivaclass", "AImg");
					rs.updateString("ivadescr","Immagine dell'articolo");
					rs.updateString("ivaclassparms","$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica;0;0");
					
					rs.insertRow();
					
				}
				
				rs.close();
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
				
			} catch (Exception e) {
				// On failure the exception is printed and the transaction rolled back, which also
				// closes rs.
				e.printStackTrace();
				try {
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				} catch (Exception e1) {
				}
			}
			
			
		} else
			if (loader.startsWith("CDate:")) {
				
				// Only the second segment is stored, so "CDate:X:Y" saves "X". A loader of just
				// "CDate:" splits to a single element, so parts[1] throws inside the try and the
				// transaction is rolled back.
				String[] parts = loader.split(":");
				
				ResultSet rs = null;
				
				try {
					
					agent.openTransaction();
					rs = agent.executeSelect("select * from ivfieldactions",false);
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",0);
					rs.updateString("ivaclass", "ADate");
					rs.updateString("ivadescr","Selezione data");
					rs.updateString("ivaclassparms", parts[1]);
					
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

	/**
	 * Reads intviewexts.xml, in XML properties format, from the intview folder of the user's home
	 * and passes the whole set to the agent chosen by sql.type.
	 */
	private void loadBusiness() throws Exception{
		
		String fProps = System.getProperty("user.home")+File.separator+"intview"+File.separator+"intviewexts.xml";
		Properties props = new Properties();
		
		File propsFile = new File(fProps);
		
		if (!propsFile.exists()) {
			throw new Exception("Il file delle proprietà "+fProps+" non esiste!\nImpossibile continuare");
		}
		
		props.loadFromXML(new FileInputStream(propsFile));
		
		String sqlType = props.getProperty("sql.type");
		
		agent = null;
		// The agent comes from the case whose server name equals sql.type exactly. If sql.type is
		// absent, equals throws; if no type matches or the match has no case, agent stays null and
		// loadProperties throws.
		for (SqlServerType type : SqlServerType.values()) {
			if (sqlType.equals(type.getServerName())) {
				switch (type) {
					case MYSQL :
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
	 * Returns the text of the first VALUE child, or null if there is none; a VALUE with no content
	 * throws a NullPointerException.
	 */
	private String getNodeValue(NodeList nodes) throws Exception{
		
		for (int i=0;i<nodes.getLength();i++) {
			
			Node child = nodes.item(i);
			
			if (child.getNodeName().equals("VALUE"))
				return child.getFirstChild().getNodeValue();
					
		}
		
		return null;
		
	}

}
