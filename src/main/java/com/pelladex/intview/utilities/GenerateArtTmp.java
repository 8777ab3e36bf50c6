/*
 * Adds one extra query action to ivfieldactions for article fields described in a folder of XML
 * files; the folder path is the only command-line argument. The constructor connects through
 * loadBusiness, which picks an SqlAgent from the sql.type entry of a properties file in the user's
 * home. It then passes each .xml file to parseXML and closes the connection. parseXML walks FILE,
 * RECORD and FIELD elements, carries the latest names forward, and hands every TEXT value to
 * saveToSql. Nothing is deleted first, so a second run tries to insert the same rows again.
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

public class GenerateArtTmp {

	/**
	 * Set by loadBusiness; used for every insert and for the final close.
	 */
	private SqlAgent agent=null;

	public static void main(String[] args) {

		try {
			// A wrong argument count prints the usage message and exits without connecting.
			if (args.length!=1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateArtTmp(args[0]);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
	}

	public GenerateArtTmp(String path) throws Exception{
		
		loadBusiness();
		
		File dir = new File(path);
		
		// listFiles returns null when the path is not a readable directory: the run stops here.
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}
		});
		if (files==null) {
			agent.closeConnection();
			throw new Exception("Il repository "+path+" non è una cartella leggibile!\nImpossibile continuare");
		}
		
		for (File xmlFile : files) {
			
			// A failing file is printed and skipped; rows committed before the failure stay in the
			// table.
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
		   
		// FILE must be the document's root element. file, record and field keep their last values
		// across siblings, so each NAME must come before the RECORD or TEXT it labels.
		NodeList topNodes = doc.getChildNodes();
		
		AS400TextConverter astc = new AS400TextConverter();
		
		for (int i=0;i<topNodes.getLength();i++) {
			
			Node node = topNodes.item(i);
			
		   	if (node.getNodeName().equals("FILE")) {
		   		
		   		for (int j=0;j<node.getChildNodes().getLength();j++) {
		   			
		   			Node child = node.getChildNodes().item(j);
		   			
		   			if (child.getNodeName().equals("RECORD")) {
		   				
		   				for (int k=0;k<child.getChildNodes().getLength();k++) {
				   			
				   			Node recordChild = child.getChildNodes().item(k);
				   			
				   			if (recordChild.getNodeName().equals("NAME")) {
				   				record =recordChild.getFirstChild().getNodeValue();
				   			}
				   			
				   			if (recordChild.getNodeName().equals("FIELD")) {
				   				
				   				for (int h=0;h<recordChild.getChildNodes().getLength();h++) {
				   					
				   					Node fieldChild = recordChild.getChildNodes().item(h);
				   					
				   					if (fieldChild==null)
				   						continue;
				   					
				   					if (fieldChild.getNodeName().equals("NAME"))
				   						field=fieldChild.getFirstChild().getNodeValue();
				   					else {
				   							if (fieldChild.getNodeName().equals("TEXT")) {
				   								// A TEXT without a VALUE child yields null here, and
				   								// saveToSql's startsWith then throws, which ends
				   								// parsing of this file.
				   								loader=astc.removeApex(getNodeValue(fieldChild.getChildNodes()));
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
	 * Returns the content of the first VALUE child, or null when there is none.
	 */
	private String getNodeValue(NodeList nodes) throws Exception{
		
		for (int i=0;i<nodes.getLength();i++) {
			
			Node child = nodes.item(i);
			
			if (child.getNodeName().equals("VALUE"))
				return child.getFirstChild().getNodeValue();
					
		}
		
		return null;
		
	}

	private void saveToSql(String file, String record, String field,
			String loader) {

		//Lista ultima ricezione ordini per gli articoli
		if (loader.startsWith("Docu:")) {
			
			// Replaces the fourth segment with "==", so "Docu:A:B:x:C" becomes "Docu:A:B:==:C".
			// Fewer than four segments throws here, before the try; a fourth segment of "and"
			// skips the field.
			String[] parts = loader.split(":");
			if (parts[3].equals("and"))
				return;

			loader="";
			for (int i=0;i<parts.length;i++) {
				if (i!=0)
					loader+=":";
				if (i==3)
					loader+="==";
				else
					loader+=parts[i];
			}
			
			ResultSet rs = null;
			
			try {
				
				// Without CODART, no transaction is opened and nothing is written. With it, one
				// ASql row is inserted with ivaprg 12, clear of the 0 to 7 that
				// GenerateArtActionPanealba assigns to the same field.
				if (loader.contains("CODART")) {

					agent.openTransaction();
					rs = agent.executeSelect("select * from ivfieldactions",false);
					
					rs.moveToInsertRow();
					
					rs.updateString("ivauser","*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg",12);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr","Lista ultima ricezione ordini");
					// $LIBFILE$ and $FIELD$ stay as placeholders in the stored text, and $FIELD$
					// must match the start of odrart.
					rs.updateString("ivaclassparms","select odrcli as \"Cliente@ODRCLI\", pragso as \"Descrizione@PRAGSO\", odrind as \"Ind.Sped.@ODRIND\", odrart as \"Articolo@ODRART\", adescr as \"Descrizione@ADESCR\", odrdat as \"Ult.Ric.@ODRDAT\" from $LIBFILE$.odric00f as a left outer join $LIBFILE$.piano01e as b on a.odrcli=b.pcodic left outer join $LIBFILE$.artic01f as c on a.odrart=c.acdart where odrart like '$FIELD$%' order by odrcli, odrind");
					
					rs.insertRow();
					
					rs.close();
					agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
					
				}
				
			} catch (Exception e) {
				// The exception is printed and the open transaction rolled back.
				e.printStackTrace();
				try {
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				} catch (Exception e1) {
				}
			}
			
			
		}
		
	}

	/**
	 * Loads intviewexts.xml from the intview folder under the user's home; a missing file throws
	 * before any connection exists.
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
		// If sql.type is missing, equals throws. If no type matches, agent stays null and
		// loadProperties throws, and main prints the exception.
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
	
}
