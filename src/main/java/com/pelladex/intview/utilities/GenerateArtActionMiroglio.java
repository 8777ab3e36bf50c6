/*
 * Fills the ivfieldactions table with lookup actions taken from a directory of XML screen
 * descriptions. main passes the directory to the constructor, which first reads connection
 * settings and opens the shared agent through loadBusiness, then empties the table and hands each
 * .xml file to parseXML. parseXML walks FILE, RECORD and FIELD elements, keeping the latest file,
 * record and field names, and sends every field TEXT value to saveToSql. saveToSql acts only on
 * values starting with "Docu:" or "CDate:" and writes each field's rows in its own transaction on
 * the shared agent, which the constructor closes once all files are done.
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
 * All work happens inside the constructor and there are no other public methods besides main, so
 * creating one instance means one full regeneration run.
 */
public class GenerateArtActionMiroglio
{
	/**
	 * Set once by loadBusiness and used by every later step; if loadBusiness throws, the
	 * constructor exits through that exception before agent is used.
	 */
	private SqlAgent agent = null;
	/**
	 * Twelve user codes. For each one, saveToSql writes its own copy of actions 3, 4, 9, 10, 11
	 * and 12, while the other actions go under the single user "*ALL".
	 */
	private static final String[] users = {"UTENTE01", "UTENTE02", "UTENTE03", "UTENTE04", "UTENTE05", 
		                                   "UTENTE06", "UTENTE07", "UTENTE08", "UTENTE09", 
		                                   "UTENTE10", "UTENTE11", "UTENTE12"};
	
	public static void main(String[] args)
	{
		try
		{
			// Any argument count other than one prints the usage message and exits with status 0,
			// so a wrong call is not signalled through the exit code.
			if (args.length != 1)
			{
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			// The instance is not kept because the constructor does the whole job; any exception
			// it throws, such as one for a missing properties file, is only printed here.
			new GenerateArtActionMiroglio(args[0]);
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	public GenerateArtActionMiroglio(String repoPath) throws Exception
	{
		// Must come first: it creates and connects agent, which the directory check, the delete
		// and every insert rely on.
		loadBusiness();
		
		//Ottiene l'elenco di tutti i file xml
		File repository = new File(repoPath);
		File[] files = repository.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// Lower-casing the name first makes the match case-insensitive, so both "A.XML"
				// and "b.Xml" are accepted.
				return name.toLowerCase().endsWith(".xml");
			}
			
		});
		// listFiles returns null when the path is not a readable directory: the run stops before
		// the table is touched.
		if (files == null)
		{
			agent.closeConnection();
			throw new Exception("Il repository "+repoPath+" non è una cartella leggibile!\n"+
					"Impossibile continuare");
		}
		// Every existing row is removed before any file is read, so the table ends up holding only
		// what this run generates; it is emptied even when the directory has no XML files.
		agent.executeUpdate("delete from ivfieldactions");
		// Files are processed in the order listFiles returns them, and java.io.File does not
		// promise that order is sorted.
		for (File xmlFile: files)
		{
			try
			{
				// A failure in one file, such as a malformed document or a NAME element without
				// text, is printed and the loop moves on; rows already written for that file stay,
				// because each saveToSql call commits on its own.
				parseXML(xmlFile);
			}
			catch(Exception err)
			{
				err.printStackTrace();
			}
		}
		
		// Reached once the loop finishes; per-file errors are caught inside the loop, so they do
		// not prevent this close.
		agent.closeConnection();
	}
	
	/**
	 * Names are read in document order. A FILE's NAME child must come before its RECORD children,
	 * and a RECORD's NAME before its FIELD children; otherwise rows take the earlier value, which
	 * is null at the start of each file.
	 */
	private void parseXML(File xmlFile) throws Exception
	{
		// These locals live for the whole document, so a RECORD or FIELD without its own NAME
		// reuses the name left by the previous one.
		String file = null;
		String record = null;
		String field = null;
		String loader = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        //Non risolve le entità esterne
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Parse errors propagate to the constructor, which then skips the whole file.
        Document doc = db.parse(xmlFile);       
        // Only the document's direct children are scanned, so FILE is found only when it is the
        // root element; FILE elements nested deeper are ignored.
        NodeList nl = doc.getChildNodes();
        // One converter is shared by every TEXT value in this document.
        AS400TextConverter astc = new AS400TextConverter();
        
        //Scorre i nodi FILE, RECORD e FIELD
        for (int i=0; i<nl.getLength(); i++)
        { 
        	Node node = nl.item(i);
        	if (node.getNodeName().equals("FILE"))
        	{
        		for (int j=0; j<node.getChildNodes().getLength(); j++)
        		{
        			Node child = node.getChildNodes().item(j);
        			if (child.getNodeName().equals("RECORD"))
        			{
        				for (int k=0; k<child.getChildNodes().getLength(); k++)
        				{
        					Node recordChild = child.getChildNodes().item(k);
        					// getFirstChild is null for an empty NAME element, which raises a
        					// NullPointerException and ends parsing of this file.
        					if (recordChild.getNodeName().equals("NAME"))
        						record = recordChild.getFirstChild().getNodeValue();
        					if (recordChild.getNodeName().equals("FIELD"))
        					{
        						for (int h=0; h<recordChild.getChildNodes().getLength(); h++)
        	        			{
        							Node fieldChild = recordChild.getChildNodes().item(h);
        							if (fieldChild != null)
        							{
        								// NAME and TEXT are checked child by child, so a TEXT that
        								// comes before its field's NAME is saved under the
        								// previous field's name.
        								if (fieldChild.getNodeName().equals("NAME"))
        									field = fieldChild.getFirstChild().getNodeValue();
			        					else
			        						if (fieldChild.getNodeName().equals("TEXT"))
			        						{
			        							// getNodeValue returns the text of the first VALUE
			        							// child of TEXT; that text goes through removeApex
			        							// before saveToSql classifies it by prefix.
			        							loader = astc.removeApex(getNodeValue(fieldChild.getChildNodes()));
			        							// Called once per TEXT element, so a field with
			        							// several TEXT children is saved several times, and
			        							// each call opens and commits its own transaction.
			        							saveToSql(file, record, field, loader);
			        						}
        							}
        	        			}
        					}        						
        				}
        			}
        			else
        				if (child.getNodeName().equals("NAME"))
        					file = child.getFirstChild().getNodeValue();
        		}
        	}
        }
	}
	
	/**
	 * Only two loader prefixes produce rows. A "Docu:" value whose fourth ':'-separated part is
	 * not "and" and which contains CODART after rewriting writes 81 rows; a "CDate:" value writes
	 * one. Any other value is ignored without error.
	 */
	private void saveToSql(String file, String record, String field, String loader)
	{
		//Controlla se è key_Document
		if (loader.startsWith("Docu:"))
		{
			// split drops trailing empty parts, so the value needs at least four non-trailing
			// parts. "Docu:a:b" yields three, and parts[3] then throws
			// ArrayIndexOutOfBoundsException outside the try below, which stops parsing of the
			// current file.
			String[] parts = loader.split(":");
			// This is an exact comparison, so "AND" or " and" do not match and go on to the
			// rewrite.
			if (parts[3].equals("and"))
				//C'è l'indice e non sostituisco il carattere
				return;
			else
			{
				//Sostituisco il carattere nell'indice
				loader = "";
				// Rebuilds the value with the fourth part replaced by "==". For example,
				// "Docu:A:B:x:CODART" splits into [Docu, A, B, x, CODART] and becomes
				// "Docu:A:B:==:CODART". The rebuilt string is used only by the CODART test below,
				// and no row stores it.
				for (int i=0; i<parts.length; i++)
				{
					if (i != 0)
						loader += ":";
					if (i == 3)
						loader += "==";
					else
						loader += parts[i];
				}
			}
			
			ResultSet rs = null;
			try
			{
				// The transaction covers all inserts for this field, so a failure partway through
				// leaves none of its rows; when CODART is absent, the transaction is committed
				// with nothing written.
				agent.openTransaction();
				// The result set is used only as a cursor for inserting into ivfieldactions; its
				// existing rows are never read.
				rs = agent.executeSelect("select * from ivfieldactions", false);
				
				//1) Interrogazione totale
				//Inserisco solo se compare CODART		
				if (loader.contains("CODART"))
				{
					// Every row follows the same pattern: move to the insert row, set all seven
					// columns, then insertRow. Because each column is set every time, no value
					// carries over from the previous row.
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 1);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Interrogazione articolo");
					// Column aliases take the form label@expression, as in "Codice@ACDART". The
					// $LIBFILE$ and $FIELD$ markers are stored as literal text, and nothing in
					// this class replaces them.
					rs.updateString("ivaclassparms", "select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", " +
							                         "afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f " +
							                         "where acdart like '$FIELD$%' and astato=0 order by acdart");
					rs.insertRow();
					
					//2) Giacenze
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 2);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Giacenze per deposito");
					rs.updateString("ivaclassparms", "select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", "+
													 "stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" "+
													 "from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b "+
													 "on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by acdart");
					rs.insertRow();

					//Per ogni utente inserisco il resto
					for (String user: users)
					{					
						//3) Venduto
						rs.moveToInsertRow();
						// With twelve users and six actions each, this loop inserts 72 rows,
						// giving every listed user the prg values 3, 4, 9, 10, 11 and 12 for this
						// field.
						rs.updateString("ivauser", user);
						rs.updateString("ivafield", field);
						rs.updateString("ivarecord", record);
						rs.updateString("ivafile", file);
						rs.updateInt("ivaprg", 3);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Venduto per articolo");
						rs.updateString("ivaclassparms", "select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", "
														+ "(sdatdo+19400000)  as \"Data@SDATDO\",snumdo as \"Numero@SNUMDO\", "
														+ "sqtaar as \"Quantità@SQTAAR\", round(simpcs/sqtaar, 3) as \"Prezzo@SIMPCS/SQTAAR\", simpcs as \"Importo@SIMPCS\", "
														+ "scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\" "
														+ " from $LIBFILE$.stati00e as a "
														+ " left outer join $LIBFILE$.artic01f "
														+ " as b on a.scodar = b.acdart "
														+ " left outer join $LIBFILE$.piano01e "
														+ " as c on a.scodic = c.pcodic "
														+ " where a.sstato=0 and scodar like '$FIELD$%' order by scodar, sdatdo, snumdo");
						rs.insertRow();

						//4) Acquistato
						rs.moveToInsertRow();
						rs.updateString("ivauser", user);
						rs.updateString("ivafield", field);
						rs.updateString("ivarecord", record);
						rs.updateString("ivafile", file);
						rs.updateInt("ivaprg", 4);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Acquistato per articolo");
						rs.updateString("ivaclassparms", "select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", "
								  					   + "(sfdtft+19400000)  as \"Data@SFDTFT\",sfnuft as \"Numero@SFNUFT\", "
								  					   + "sfqta as \"Quantità@SFQTA\", round(sfisco/sfqta, 3) as \"Prezzo@SFISCO/SFQTA\", sfisco as \"Importo@SFISCO\", "
								  					   + "sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\" "
								  					   + " from $LIBFILE$.stafo00e as a "
								  					   + " left outer join $LIBFILE$.artic01f "
								  					   + " as b on a.sfcoda = b.acdart "
								  					   + " left outer join $LIBFILE$.piano01e "
								  					   + " as c on a.sfcodi = c.pcodic "
								  					   + " where a.sfstat=0 and sfcoda like '$FIELD$%' order by sfcoda, sfdtft, sfnuft");
						rs.insertRow();

						//9) Data ultima ricezione ordini
						rs.moveToInsertRow();
						rs.updateString("ivauser", user);
						rs.updateString("ivafield", field);
						rs.updateString("ivarecord", record);
						rs.updateString("ivafile", file);
						rs.updateInt("ivaprg", 9);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Lista ultima data ricezione ordini");
						rs.updateString("ivaclassparms", "select odrcli as \"Cliente@ODRCLI\", pragso as \"Descrizione@PRAGSO\", odrind as \"Ind.Sped.@ODRIND\"," 
														+" odrart as \"Articolo@ODRART\", adescr as \"Descrizione@ADESCR\", odrdat as \"Ult.Ric.@ODRDAT\"" 
														+ " from $LIBFILE$.odric00f as a left outer join $LIBFILE$.piano01e as b on a.odrcli=b.pcodic" 
														+ " left outer join $LIBFILE$.artic01f as c on a.odrart=c.acdart" 
														+ " where odrart like '$FIELD$%' order by odrcli, odrind");
						rs.insertRow();
						
						//10) Dettaglio ordini CLIENTI
						rs.moveToInsertRow();
						rs.updateString("ivauser", user);
						rs.updateString("ivafield", field);
						rs.updateString("ivarecord", record);
						rs.updateString("ivafile", file);
						rs.updateInt("ivaprg", 10);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Dettaglio ordini clienti");
						rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", " +
							  					   	   "(odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", " +
							  					   	   "onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", "+ 
							  					   	   "oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Cliente@OCODCL\", "+
							  					       "pragso as \"Descrizione cliente@PRAGSO\" " + 
							  					       " from $LIBFILE$.ordin07f as a " +
							  					       " left outer join $LIBFILE$.artic01f " +
							  					       " as b on a.ocdart = b.acdart " +
							  					       " left outer join $LIBFILE$.piano01e " +
							  					       " as c on a.ocodcl = c.pcodic " +
							  					       " where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' " +
							  					       "and oclifo='C' and otprig between 2 and 3 " +
							  					       "order by ocdart, otipor, oanno , onumor");
						rs.insertRow();
						
						//11) Dettaglio ordini FORNITORI
						rs.moveToInsertRow();
						rs.updateString("ivauser", user);
						rs.updateString("ivafield", field);
						rs.updateString("ivarecord", record);
						rs.updateString("ivafile", file);
						rs.updateInt("ivaprg", 11);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Dettaglio ordini fornitori");
						rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", " +
							  					   	   	   "(odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", " +
							  					   	   	   "onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", "+
							  					   	   	   "oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Fornitore@OCODCL\", "+
							  					   	   	   "pragso as \"Descrizione fornitore@PRAGSO\" " + 
							  					   	   	   " from $LIBFILE$.ordin07f as a " +
							  					   	   	   " left outer join $LIBFILE$.artic01f " +
							  					   	   	   " as b on a.ocdart = b.acdart " +
							  					   	   	   " left outer join $LIBFILE$.piano01e " +
							  					   	   	   " as c on a.ocodcl = c.pcodic " +
							  					   	   	   " where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' " +
							  					   	   	   "and oclifo='F' and otprig between 2 and 3 " +
							  					   	   	   "order by ocdart, otipor, oanno , onumor");
						rs.insertRow();
						
						//12) Cicli MRP
						rs.moveToInsertRow();
						rs.updateString("ivauser", user);
						rs.updateString("ivafield", field);
						rs.updateString("ivarecord", record);
						rs.updateString("ivafile", file);
						rs.updateInt("ivaprg", 12);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Visualizzi cicli MRP");
						rs.updateString("ivaclassparms", "select a.acdart as \"Articolo@A.ACDART\", adescr as \"Descrizione@ADESCR\", "
														+ "diprog as \"Progressivo@DIPROG\",  "
														+ "dicdco as \"Lavorazione@DICDCO\", tlvdes as \"Descrizione Lav@TLVDES\", " 
														+ "diqta as \"Tempo@DIQTA\", dtimes as \"SetUp@DTIMES\", ditium as \"Tipo Tempo@DITIUM\", " 
														+ "dfornl as \"Fornitore@DFORNL\", pragso as \"Descr.For.@PRAGSO\", "
														+ "aordpr as \"T.O.@AORDPR\" "
														+ " from $LIBFILE$.artic02e as a inner join $LIBFILE$.artic01f as b on a.acdart=b.acdart"
														+ " inner join $LIBFILE$.disti04f on a.acdart=dicdar and ditdis='0' and distat=0 and dialte<>'2'"
														+ " left outer join $LIBFILE$.tablv00f on dicdco=tlvlav" 
														+ " left outer join $LIBFILE$.piano01e on dfornl=pcodic"
														+ " where a.astato=0  and a.acdart like '$FIELD$%' and aordpr<>''"
														+ "order by a.acdart, diprog");
						rs.insertRow();

					}
										
					//5) Visualizza ciclo
					rs.moveToInsertRow();
					// The remaining rows go back to "*ALL". Counting the two before the loop and
					// these seven (prg 5, 15, 6, 7, 8, 13, 14), one CODART field yields 2 + 72 + 7
					// = 81 rows, inserted out of prg order.
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 5);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Visualizza ciclo");
					rs.updateString("ivaclassparms", "select a.acdart as \"Articolo@A.ACDART\", adescr as \"Descrizione@ADESCR\", "
							                       + "diprog as \"Progressivo@DIPROG\",  "
							                       + "dicdco as \"Lavorazione@DICDCO\", tlvdes as \"Descrizione Lav@TLVDES\", " 
							                       + "diqta as \"Tempo@DIQTA\", dtimes as \"SetUp@DTIMES\", ditium as \"Tipo Tempo@DITIUM\", " 
							                       + "dfornl as \"Fornitore@DFORNL\", pragso as \"Descr.For.@PRAGSO\", "
							                       + "aordpr as \"T.O.@AORDPR\" "
							                       + " from $LIBFILE$.artic02e as a inner join $LIBFILE$.artic01f as b on a.acdart=b.acdart"
							                       + " inner join $LIBFILE$.disti04f on a.acdart=dicdar and ditdis='0' and distat=0 and dialte<>'2'"
							                       + " left outer join $LIBFILE$.tablv00f on dicdco=tlvlav" 
							                       + " left outer join $LIBFILE$.piano01e on dfornl=pcodic" 
							                       + " where a.astato=0  and a.acdart like '$FIELD$%' order by a.acdart, diprog");
					rs.insertRow();
					
					//15) Visualizza Distinta
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 15);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Visualizza Distinta");
					rs.updateString("ivaclassparms", "select a.acdart as \"Articolo@A.ACDART\", b.adescr as \"Descrizione@B.ADESCR\", "
												   + "diprog as \"Progressivo@DIPROG\",  "
												   + "dicdco as \"Componente@DICDCO\", c.adescr as \"Descrizione Cmp@C.ADESCR\", " 
												   + "diqta as \"Qtà@DIQTA\" , dialte as \"Altern.@DIALTE\" "
												   + "from $LIBFILE$.artic02e as a inner join $LIBFILE$.artic01f as b on a.acdart=b.acdart"
												   + " inner join $LIBFILE$.disti04f on a.acdart=dicdar and ditdis='A' and distat=0 "
												   + "left outer join $LIBFILE$.artic01f as c on dicdco=c.acdart "
												   + "where a.astato=0  and a.acdart like '$FIELD$%' order by a.acdart, diprog");
					rs.insertRow();
								
					//6) Saldo Conto Lavoro
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 6);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Saldo c/lavoro");
					rs.updateString("ivaclassparms", "select a.mpcont as \"Fornitore@A.MPCONT\", pragso as \"Descrizione@PRAGSO\", "
							   + "mpcoda as \"Articolo@MPPART\", adescr as \"Descrizione@ADESCR\", "
							   + "sum(mpqta*smolti) as \"Saldo\""
							   + " from $LIBFILE$.magpa00f as a inner join $LIBFILE$.piano01e as b on a.mpcont=b.pcodic"
							   + " inner join $LIBFILE$.artic01f as c on a.mpcoda=c.acdart inner join "
							   + " sagagen.segmag as d on a.mptpop=stipo1 and a.mpsegn=stipo2"
							   + " where mpcoda like '$FIELD$%' and mpstat=0 and mptpmv<>1 and mflag1<>'1'"
							   + " group by a.mpcont , pragso , mpcoda , adescr"
							   + " order by a.mpcont , pragso , mpcoda , adescr");
					rs.insertRow();
					
					//7) Immagine Articolo
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 7);
					// The class switches to "AImg" here and at prg 14, and the parameter string is
					// then ';'-separated rather than SQL.
					rs.updateString("ivaclass", "AImg");
					rs.updateString("ivadescr", "Immagine dell'articolo");
					rs.updateString("ivaclassparms", "$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica;1;0");
					rs.insertRow();
					
					//8) Avanzamento
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 8);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Situazione generale avanzamento");
					rs.updateString("ivaclassparms", "select staart as \"Articolo@STAART\", stades as \"Descrizione@STADES\", "+
							"tiprie as \"Deposito@TIPRIE\", statip as \"T.O.@STATIP\", staann as \"A.O.@STAANN\", stanum as \"Num.O.@STANUM\", " +
							"staprg as \"Prog.O.@STAPRG\", staprc as \"Prog.Ciclo@STAPRC\", stalav as \"Cod.Lav.@STALAV\", tlvdes " +
							"\"Descrizione@TLVDES\", staDAT1 as \"Data Ult.Lv.@STADAT1\", staqta as \"Quantità@STAQTA\", " +
							"stabrc \"Nr.Bolla Lav.@STABRC\" , stalav1 \"Lav.Succ.@STALAV1\" , stalav2 \"Lav.Succ.@STALAV2\" " +
							"from $LIBFILE$.ap08900f as a left outer join $LIBFILE$.tablv00f as b on a.stalav=b.tlvlav "+
							"where staart like '$FIELD$%' and tiprie<>'98' "+
							"order by staprc, staart, statip, staann, stanum, staprg, tiprie");
					rs.insertRow();
					
					//13) Lista DDT per articolo
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 13);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Lista DDT per aticolo");
					rs.updateString("ivaclassparms", "select bccont as \"Articolo@BCCONT\", adescr as \"Descrizione@ADESCR\", " +
													 "(bodata+19400000)  as \"Data@BODATA\", btpbol as \"Tipo@BTPBOL\", " +
													 "bnubol as \"Numero@BNUBOL\", bquant as \"Quantità@BQUANT\", "+
													 "bcodcl as \"Cliente/For@BCODCL\", pragso as \"Descrizione@PRAGSO\", " +
													 "ddtsdas as \"Data Sped@DDTSDAS\", ddtsmat as \"Matr Wrk@DDTSMAT\"  " +
													 " from $LIBFILE$.bolle07f as a " +
													 " left outer join $LIBFILE$.artic01f " +
													 " as b on a.bccont = b.acdart " +
													 " left outer join $LIBFILE$.piano01e " +
													 " as c on a.bcodcl = c.pcodic " +
													 " left outer join $LIBFILE$.ddtsp00f " +
													 " as d on a.bodata = d.ddtsdat and a.btpbol = d.ddtstip and "+
													 " a.bnubol = d.ddtsnum" +
													 " where a.bstato=0 and bccont like '$FIELD$%'" +
													 " and btriga between '2' and '4'" +
													 " order by bccont, bodata, bnumbo");
					rs.insertRow();
					
					//14) Schede Imballo
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", 14);
					rs.updateString("ivaclass", "AImg");
					rs.updateString("ivadescr", "Schede imballo");
					// Same layout as prg 7, but with a fixed directory in place of the
					// $ENV_IMAGES_PATH$ and $LIBFILE$ markers.
					rs.updateString("ivaclassparms", "\\\\fileserver.example\\schedeimballo;$FIELD$;automatica;1;0");
					rs.insertRow();
				}
				// The cursor is closed and the commit made only when every insert above has
				// succeeded.
				rs.close();
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			}
			catch(Exception err)
			{
				// On failure the error is printed, the transaction rolled back and this loader
				// abandoned. Processing carries on with the next field.
				err.printStackTrace();
				try
				{
					// Rollback errors are swallowed, so the original failure, already printed, is
					// the one reported.
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				}
				catch(Exception e)
				{
				}
				return;
			}			
			
			return;
		}
		
		//Controlla se è cdate
		if (loader.startsWith("CDate:"))
		{
			// Only the second ':'-separated part is used: "CDate:X:Y" stores "X" as the parameters
			// and ignores "Y". A bare "CDate:" splits into a single part, so parts[1] throws
			// inside the try, and the field is rolled back and skipped.
			String[] parts = loader.split(":");
			ResultSet rs = null;
			try
			{
				agent.openTransaction();
				rs = agent.executeSelect("select * from ivfieldactions", false);
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				// Each CDate field gets a single row with prg 0 and class "ADate", under "*ALL".
				rs.updateInt("ivaprg", 0);
				rs.updateString("ivaclass", "ADate");
				rs.updateString("ivadescr", "Selezione data");
				rs.updateString("ivaclassparms", parts[1]);
				rs.insertRow();
				rs.close();
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			}
			catch(Exception err)
			{
				// Errors are printed, the transaction rolled back, and the field is skipped without
				// stopping the parse.
				err.printStackTrace();
				try
				{
					agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Reads intview/intviewexts.xml under the user's home directory as an XML Properties file,
	 * then builds the agent that matches its sql.type entry.
	 */
	private void loadBusiness() throws Exception
	{
		//Legge le proprietà
		String fProps = System.getProperty("user.home")+File.separator+"intview"+File.separator+"intviewexts.xml";
		Properties props = new Properties();
		File propsFile = new File(fProps);
		// Checked up front so a missing file gives a readable message; the exception reaches main
		// through the constructor, and nothing else runs.
		if (!propsFile.exists())
			throw new Exception("Il file delle proprietà "+fProps+" non esiste!\n"+
					"Impossibile continuare");
		props.loadFromXML(new FileInputStream(propsFile));
		
		///Crea un agente per database
		String sqlType = props.getProperty("sql.type");
		//Decide quale interfaccia avviare
		agent = null;
		// sql.type must equal the server name of a SqlServerType value exactly, including case. If
		// the property is absent, sqlType is null and equals throws a NullPointerException; if no
		// value matches, agent stays null and the loadProperties call below throws instead.
		for (SqlServerType type: SqlServerType.values())
			if (sqlType.equals(type.getServerName()))
				switch(type)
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
		// The whole Properties object is passed to the agent, which reads its own settings from
		// it; the connection is opened only after that.
		agent.loadProperties(props);
		agent.openConnection(true);
	}
	
	//Restituisce una stringa con il valore del nodo
	private String getNodeValue(NodeList nl) throws Exception
	{
		// Scans only the direct children of the given list and returns the text of the first VALUE
		// element found; any later VALUE elements are ignored.
		for (int x=0; x<nl.getLength(); x++)
		{
			Node child = nl.item(x);
			if (child.getNodeName().equals("VALUE"))
				return child.getFirstChild().getNodeValue();
		}
		// Returns null when there is no VALUE child, and that null is then passed on to
		// removeApex.
		return null;
	}
}
