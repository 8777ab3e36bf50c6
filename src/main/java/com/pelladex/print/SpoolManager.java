package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.pdf.PDFGenerator;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintImageType;
import com.pelladex.pdf.enumerations.PrintSortOrder;
import com.pelladex.pdf.printer.PrinterParameters;
import com.pelladex.print.events.PrintConversionEvent;
import com.pelladex.print.exceptions.PDFSpoolException;
import com.pelladex.print.exceptions.SpoolException;
import com.pelladex.print.exceptions.UserSpoolException;
import com.pelladex.print.exports.ExcelConversionParms;
import com.pelladex.print.exports.ExcelParser;
import com.pelladex.print.exports.IMGParser;
import com.pelladex.print.exports.WordParser;
import com.pelladex.print.interfaces.PrintConversionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;
import org.eclipse.swt.widgets.Shell;

/**
 * Gestisce la coda stampe.
 * @category SpoolManager
 */
public class SpoolManager extends AbstractTableModel {

	/** directory base memorizzazione file **/
	public static final String BASE_DIR = ".vela";

	/** directory modelli excel **/
	public static final String PATTERNS_DIR = "patterns";

	private static final long serialVersionUID = 1L;

	private String user = null; // utente dei lavori in stampa

	/** Elenco listener eventi di conversione **/
	private static Vector<PrintConversionListener> eventListeners = new Vector<PrintConversionListener>();

    /** Oggetto che contiene la lista degli spools **/
    private SpooledFileList spoolList = null;

    /**
     * Costruttore principale. Chiama quello secondario.
     */
    public SpoolManager() {
    	this(null);
    }

    /**
     * Costruttore secondario.
     */
    public SpoolManager(String user) {
    	setUser(user);
    }

    /**
     * Carica gli spools (lavori stampati) esistenti su AS400 in un JTable.
     * @param squaSys	Oggetto connessione ad AS400
     * @exception com.pelladex.print.exceptions.SpoolException	in caso di problemi
     */
    public void loadSpools(AS400 squaSys) throws SpoolException {
	// Loading needs a user filter. The no-argument constructor leaves user null, so setUser must
	// be called before this.
	if (user == null) {
	    throw new UserSpoolException();
	}

	try {
	    // La logica di generazione e memorizzazione degli spool si trova nella classe SortedSpoolList
	    spoolList = new SortedSpoolList(squaSys);
	    spoolList.setUserFilter(user);
	    // Blocks until the list is fully built, so the size passed to setArr is the final count.
	    // Table listeners are notified before setArr runs.
	    spoolList.openSynchronously();
	    fireTableDataChanged();
	    ((SortedSpoolList)spoolList).setArr(spoolList.size());
	} catch (Exception e) {
	    throw new SpoolException(e.toString());
	}
    }

    /**
     * Restituisce l'utente collegato.
     *
     * @return	String	utente attuale
     */
    public String getUser() {
        return user;
    }

    /**
     * Imposta l'utente collegato.
     *
     * @param user	nuovo utente
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Ordina gli spools per il campo indicato.
     * @param pso parametro di ordinamento
     */
    public void sort(PrintSortOrder pso) {
    	((SortedSpoolList)spoolList).sort(pso);
    }

	/**
	* Restituisce la riga specificata.
	*
	* @param	row	indice di riga
	* @return	SpooledFile	oggetto stampa
	*/
	public SpooledFile getSpoolFile(int row) throws Exception {
		return (SpooledFile)spoolList.getObject(row);
	}

	/**
	* Cancella lo spool alla riga indicata.
	*
	* @param	row	indice di riga
	*/
	public void delSpoolFile(int row) throws Exception {
		((SpooledFile)spoolList.getObject(row)).delete();
	}

	/**
	* Sospende o rilascia se in sospensione lo spool alla riga indicata.
	*
	* @param	row	indice di riga
	*/
	public void hldSpoolFile(int row) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		// When this attribute reads "*YES" the spool is released. Any other value puts it on hold
		// with *IMMED, so each call toggles the state.
		if (trans.getStringAttribute(57).equals("*YES")) {
			trans.release();
		} else {
			trans.hold("*IMMED");
		}
	}

	/**
	* Risponde al messaggio dello spool.
	*
	* @param	row	indice di riga
	* @param	reply	messaggio
	*/
	public void rplySpoolFileMsg(int row, String reply) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		// With no pending message there is nothing to answer, and the reply is dropped silently.
		if (trans.getMessage() != null) {
		    trans.answerMessage(reply);
		}
	}

	/**
	* Assegna al bean le proprietà dello spool alla riga indicata.
	*
	* @param	row	indice di riga
	* @return 	PrintProperties	proprietà di stampa dello spool
	*/
	public PrintProperties getPrintProperties(int row) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		PrintProperties pp = new PrintProperties();
		pp.setCopies(trans.getIntegerAttribute(28));
		pp.setStartPage(trans.getIntegerAttribute(108));
		pp.setEndPage(trans.getIntegerAttribute(43));
		pp.setPages(trans.getIntegerAttribute(111));
		pp.setSave(trans.getStringAttribute(100));
		pp.setUserData(trans.getStringAttribute(116));
		return pp;
	}

   /**
    * Imposta le proprietà dello spool.
    * @param	row	indice di riga
    * @param 	pp	proprietà di stampa dello spool
    */
    public void setPrintProperties(int row, PrintProperties pp) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		PrintParameterList ppl = new PrintParameterList();
		// Page count is read in getPrintProperties but not written back here. The other five
		// values are set in a single setAttributes call.
		ppl.setParameter(28, pp.getCopies());
		ppl.setParameter(108, pp.getStartPage());
		ppl.setParameter(43, pp.getEndPage());
		ppl.setParameter(100, pp.getSave());
		ppl.setParameter(116, pp.getUserData());
		trans.setAttributes(ppl);
    }

    /**
     * Esporta lo spool per la riga specificata in formato PDF, IMG o XLS specificando la locazione e il nome.
     * @param row				indice di riga
     * @param squaSys			oggetto connessione ad AS400
     * @param filePC			file PC generato
     * @param fileType			tipo di file generato
     * @param resource			attivazione caricamento file JAR opzionali
     * @param cpi				valore sovrascrittura CPI
     * @param propConn			oggetto parametri connessione a AS400
     * @param localShell		shell locale
     * @param print				true stampa estrema
     * @param printer			nome stampante
     * @param printAsImage		true stampa come grafica
     * @return					array file esportato
     * @throws Exception
     **/
    public File[] getPcSpoolFile(int row, AS400 squaSys, File filePC, PrintDocType fileType, String resource, String cpi, PropertyManager propConn, Shell localShell, boolean print, String printer, boolean printAsImage) throws Exception {
		PrintParameter prPar = new PrintParameter();

		SpooledFile sf = (SpooledFile) spoolList.getObject(row);
		// A PDF request stays PDF only when this attribute is "*SCS". Any other value switches it
		// to PDFE, which the static method sends to IMGParser and not through the FTP path.
		if (fileType == PrintDocType.PDF) {
		    if (sf.getStringAttribute(90).equals("*SCS")) {
		    	fileType = PrintDocType.PDF;
		    } else {
		    	fileType = PrintDocType.PDFE;
		    }
		}

		prPar.setName(sf.getName());
		prPar.setJobName(sf.getJobName());
		prPar.setJobNumber(sf.getJobNumber());
		prPar.setNumber(sf.getNumber());
		prPar.setJobUser(sf.getJobUser());
		prPar.setUserData(sf.getStringAttribute(116));
		prPar.setSpoolFile(sf);

		prPar.setPageLen(sf.getFloatAttribute(78).intValue());
		prPar.setPageWidth(sf.getFloatAttribute(81).intValue());
		prPar.setFormType(sf.getStringAttribute(48));

		// Correzione della larghezza pagina per i sistemi V4R3
		if (prPar.getPageWidth() < 70) {
		    if ((squaSys.getVersion() == 4) && (squaSys.getRelease() == 3))
			prPar.setPageWidth(prPar.getPageWidth() + 160);
		}

		return getPcSpoolFile(prPar, squaSys, filePC, fileType,	resource, cpi, propConn, localShell, print, printer, printAsImage);
    }

    /**
     * Esporta lo spool per la riga specificata in formato PDF, IMG o XLS specificando la locazione e il nome.
     * @param trans				oggetto dati spool
     * @param squaSys			oggetto connessione ad AS400
     * @param filePC			file PC generato
     * @param fileType			tipo di file generato
     * @param resource			attivazione caricamento file JAR opzionali
     * @param cpi				valore sovrascrittura CPI
     * @param propConn			oggetto parametri connessione a AS400
     * @param localShell		shell locale
     * @param print				true stampa estrema
     * @param printer			nome stampante
     * @param printAsImage		true stampa come grafica
     * @return					array file esportato
     * @throws Exception
     **/
    public synchronized static File[] getPcSpoolFile(PrintParameter trans, AS400 squaSys, File filePC, PrintDocType fileType, String resource, String cpi, PropertyManager propConn, Shell localShell, boolean print, String printer, boolean printAsImage) throws Exception {

		if (fileType == PrintDocType.TIF) {
		    return getTIF(trans.getSpoolFile(), filePC, PrintImageType.TIFF);
		} else if (fileType == PrintDocType.GIF) {
		    return getTIF(trans.getSpoolFile(), filePC, PrintImageType.GIF);
		} else if (fileType == PrintDocType.PDFE) {
			return getPDFE(trans.getSpoolFile(), filePC);
		} else {
		    // Provo a reperire il file con le informazioni necessarie alla conversione
		    fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Reperimento informazioni dettagliate spool"));

			String splName = trans.getName();
			String jobName = trans.getJobName();
			String jobNumber = trans.getJobNumber();
			String jobUser = trans.getJobUser();
			String splNumber = Integer.toString(trans.getNumber());

			int splLen = trans.getPageLen();
			int splWidth = trans.getPageWidth();

		    // Tento di ricavare un nome file di transito significativo per usarlo nell'AS400
		    String nomeFileAs = "STAMPA";
		    fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Generazione nome file transito"));
		    try {
				InetAddress addr = InetAddress.getLocalHost();

				// Compongo il nome con le cifre dell'indirizzo IP locale, partendo dal fondo
				String ipAddr = addr.getHostAddress();
				nomeFileAs = "F";
				int i = 0;
				for (int j = ipAddr.length() - 1; j > 0 && i < 9; j--) {
				    if (ipAddr.charAt(j) >= '0' && ipAddr.charAt(j) <= '9') {
						i++;
						nomeFileAs += ipAddr.substring(j, j + 1);
				    }
				}
		    } catch (Exception err) {
		    	// silenzia l'errore
		    }

		    fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Creazione oggetti su AS400"));
		    CommandCall asCmd = new CommandCall(squaSys);
		    try {
		    	runCmd(asCmd, "CRTLIB SAGAPDF AUT(*ALL) TEXT('Libreria di appoggio conv. PDF')");
		    } catch (Exception e) {
		    	// errore ignorato
		    }

		    try {
		    	// Deletes any leftover transit file with the same name. The name depends only on
		    	// the local address, so two conversions from the same machine share it. This
		    	// method is static synchronized, which keeps calls in this JVM from running at the
		    	// same time.
		    	runCmd(asCmd, "DLTF SAGAPDF"+"/"+nomeFileAs);
		    } catch (Exception e) {
		    	// errore ignorato
		    }
		    // The transit file must exist before CPYSPLF can copy into it. The two earlier steps
		    // ignore their own errors so that an existing library, or a file that is not there,
		    // does not stop the run. This CRTPF is not guarded, so a failure here ends the
		    // conversion.
		    runCmd(asCmd, "CRTPF FILE(SAGAPDF"+"/"+nomeFileAs+") RCDLEN(512) SIZE(*NOMAX) AUT(*ALL)");

		    // Ottengo lo spool sull'AS400
		    if (fileType == PrintDocType.PDF) {
		    	// The PDF, XLS and DOC branches run the same copy. Any other type that reaches
		    	// this branch creates the transit file but copies nothing into it.
		    	runCmd(asCmd, "CPYSPLF FILE("+splName.trim()+") TOFILE(SAGAPDF"+"/"+nomeFileAs+") JOB("+jobNumber.trim()+"/"+jobUser.trim()+"/"+jobName.trim()+") SPLNBR("+splNumber.trim()+") CTLCHAR(*PRTCTL)");
		    } else if (fileType == PrintDocType.XLS) {
		    	runCmd(asCmd, "CPYSPLF FILE("+splName.trim()+") TOFILE(SAGAPDF"+"/"+nomeFileAs+") JOB("+jobNumber.trim()+"/"+jobUser.trim()+"/"+jobName.trim()+") SPLNBR("+splNumber.trim()+") CTLCHAR(*PRTCTL)");
		    } else if (fileType == PrintDocType.DOC) {
		    	runCmd(asCmd, "CPYSPLF FILE("+splName.trim()+") TOFILE(SAGAPDF"+"/"+nomeFileAs+") JOB("+jobNumber.trim()+"/"+jobUser.trim()+"/"+jobName.trim()+") SPLNBR("+splNumber.trim()+") CTLCHAR(*PRTCTL)");
		    }

		    // Removes any earlier output first, so the converters always write to a fresh file.
		    if (filePC.exists()) {
		    	filePC.delete();
		    }

		    String tempDir = System.getProperty("java.io.tmpdir");
		    // The current time in milliseconds gives each call its own temporary file name in the
		    // system temp directory.
		    File fileTemp = new File(tempDir+ File.separator + new Date().getTime() +"velaPDF.tmp");

		    int contaFtp = 0;
		    boolean serFtp = true;
		    fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Reperimento dati via FTP"));
		    // Fino a tre tentativi in caso di errore di trasferimento
		    while (contaFtp < 3 && serFtp) {
				// Cleared at the start of each pass. Only the CopyStreamException handler sets it
				// back to true, so a pass that completes ends the loop.
				serFtp = false;
				try {
				    // A failed pass can leave a partial temporary file, so it is removed before
				    // the next download writes to the same path.
				    if (fileTemp.exists())
				    	fileTemp.delete();
				    FTPClient ftp = new FTPClient();
				    // Data timeout of 600000 ms, that is ten minutes, for large spools.
				    ftp.setDataTimeout(600000);
				    try (FileOutputStream fos = new FileOutputStream(fileTemp)) {
				    	ftp.connect(propConn.getSysname());
				    	// A negative connect reply disconnects and throws SpoolException. This is not
				    	// a CopyStreamException, so it is not retried.
				    	if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				    		ftp.disconnect();
				    		throw new SpoolException("Errore sulla connessione FTP");
				    	}
				    	// Nella password sostituisce '£' con '#' e '§' con '@'
				    	if (!ftp.login(propConn.getUser(), propConn.getPassword().replace('\u00A3', '#').replace('\u00A7','@'))) {
				    		throw new SpoolException("Errore sulla connessione FTP");
				    	}
				    	ftp.enterLocalPassiveMode();
				    	ftp.setFileTransferMode(0);
				    	// Sets the server's name format so the IFS path /qsys.lib/... below is
				    	// accepted.
				    	ftp.sendSiteCommand("namefmt 1");

				    	if (!ftp.retrieveFile("/qsys.lib/sagapdf.lib/"+nomeFileAs+".file", fos)) {
				    		throw new SpoolException("Errore sul trasferimento FTP: " + ftp.getReplyString().trim());
				    	}
				    	fos.flush();
				    	fos.close();

				    	try {
				    		ftp.logout();
				    	} catch (IOException e) {
				    		// silenzio su errore di logout
				    	}
				    } finally {
				    	// The connection is closed also when a pass fails, so a retry does not leave it open.
				    	try {
				    		if (ftp.isConnected()) {
				    			ftp.disconnect();
				    		}
				    	} catch (IOException f) {
				    		// Silenzio del disconnect
				    	}
				    }
				} catch (CopyStreamException cse) {
				    if (contaFtp == 2) {
				    	throw cse;
				    } else {
				    	serFtp = true;
				    	contaFtp++;
				    }
				}
		    }

		    try {
		    	// The transit file is removed once it has been downloaded. An error here does not
		    	// stop the conversion.
		    	runCmd(asCmd, "DLTF SAGAPDF"+"/"+nomeFileAs);
		    } catch (Exception e) {
		    	// errore ignorato
		    }

		    fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Conversione archivio in formato PC"));
		    if (fileType == PrintDocType.PDF) {
		    	genPDF(splLen, splWidth, fileTemp, filePC, resource, cpi, print, printer, printAsImage);
		    }
		    if (fileType == PrintDocType.XLS) {
		    	genXLS(fileTemp, filePC, splLen, splWidth, localShell, trans);
		    }
		    if (fileType == PrintDocType.DOC) {
		    	genDOC(fileTemp, filePC, splLen, splWidth);
		    }

		    // The temporary file is removed only after a conversion returns. An exception thrown
		    // by a converter leaves it in place.
		    if (fileTemp.exists()) {
		    	fileTemp.delete();
		    }
		    asCmd = null;

		}


		File ft[] = new File[1];
		ft[0] = filePC;
		return ft;
    }

    /**
     * Reperisce e predispone per la stampa immagine
     * @param trans			oggetto stampa
     * @param filePC		file PC generato
     * @param typfil		tipo di file generato
     * @return				array file esportato
     */
	private static File[] getTIF(SpooledFile trans, File filePC, PrintImageType typfil) throws Exception {
		// Provo a reperire i file con le informazioni necessarie alla conversione
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Reperimento informazioni dettagliate stampa"));

		File ft[] = IMGParser.getTIF(trans, filePC, typfil);

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Conversione archivio in formato PC"));
		return ft;
	}

    /**
     * Reperisce e predispone per la stampa immagine
     * @param trans			oggetto stampa
     * @param filePC		file PC generato
     * @return				array file esportato
     */
	private static File[] getPDFE(SpooledFile trans, File filePC) throws Exception {
		// Provo a reperire i file con le informazioni necessarie alla conversione
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Reperimento informazioni dettagliate stampa"));

		File ft[] = IMGParser.getPDFE(trans, filePC);

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date()) + " DETT " + "Conversione archivio in formato PC"));
		return ft;
	}

    /**
     * Effettua la conversione del file PDF mediante funzione in classe esterna
     * @param len			lunghezza pagina
     * @param width			larghezza pagina
     * @param input			file di ingresso
     * @param output		file di uscita
     * @param resource		attivazione caricamento file JAR opzionali
     * @param cpi			valore sovrascrittura CPI
     * @param print			true stampa estrema
     * @param printer		nome stampante
     * @param printAsImage	true stampa come grafica
     */
    private static void genPDF(int len, int width, File input, File output, String resource, String cpi, boolean print, String printer, boolean printAsImage) throws Exception {
    	PrinterParameters pp = null;
    	// Printer parameters are built only when print is true. Otherwise null is passed and the
    	// generator only writes the file.
    	if (print) {
    		pp = new PrinterParameters();
    		pp.setPrinterName(printer);
    		pp.setPrintAsImage(printAsImage);
	    }
    	// The conversion happens inside the PDFGenerator constructor, so the instance itself is
    	// never used.
    	@SuppressWarnings("unused")
		PDFGenerator pdf = new PDFGenerator(input.getPath(), output.getPath(), len, width, resource, cpi, pp);
    }

    /**
     * Effettua la conversione del file XLS mediante funzione in classe esterna
     * @param input			file di ingresso
     * @param output		file di uscita
     * @param len			lunghezza pagina
     * @param width			larghezza pagina
     * @param localShell	shell locale
     * @param trans			oggetto stampa
     */
    private static void genXLS(File input, File output, int len, int width, Shell localShell, PrintParameter trans) throws Exception {
    	ExcelConversionParms eParms = loadXlsParms(trans);
	    ExcelParser exP = new ExcelParser();
	    eParms = exP.parse(input, output, len, width, localShell, eParms);
	    // The schema is written only when the parser returns one that asks to be saved. A null
	    // result stores nothing.
	    if ((eParms != null) && (eParms.isSave())) {
	    	storeXlsParms(eParms, trans);
	    }
    }

    /**
     * Memorizza uno schema costruito per il BO / lavoro e utente
     * @param eParms	oggetto dati schema
     * @param trans		oggetto stampa
     */
	private static void storeXlsParms(ExcelConversionParms eParms, PrintParameter trans) throws IOException {
		Path path = getXlsPath(trans);
		try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(path))) {
			oos.writeObject(eParms);
		}
	}

    /**
     * Carica uno schema costruito per il BO / lavoro e utente
     * @param trans			oggetto stampa
     * @return	ExcelConversionParms	oggetto dati schema
     */
	private static ExcelConversionParms loadXlsParms(PrintParameter trans) throws IOException, ClassNotFoundException {
		Path path = getXlsPath(trans);
		// When no saved schema exists, a new one is returned, seeded with the spool name and user
		// data. A schema read from disk is marked as loaded so the parser can tell the two cases
		// apart.
		if (!Files.exists(path)) {
			ExcelConversionParms ecp = new ExcelConversionParms();
			ecp.setSpoolName(trans.getName());
			ecp.setUserData(trans.getUserData());
			return ecp;
		} else {
			try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(path))) {
				ExcelConversionParms ecp = (ExcelConversionParms)ois.readObject();
				ecp.setLoaded(true);
				return ecp;
			}
		}
	}

    /**
     * Costruisce il path per la memorizzazione dello schema
     * @param trans		oggetto stampa
     * @return	path
     */
	private static Path getXlsPath(PrintParameter trans) throws IOException {
		Path path = Paths.get(System.getProperty("user.home"), BASE_DIR, PATTERNS_DIR);
		if (!Files.exists(path)) {
			Files.createDirectories(path);
		}
		Path baseDir = path.toAbsolutePath().normalize();
		// A null form type or "*STD" leaves it out of the file name, giving name_userdata.pattern.
		// Any other value gives name_userdata_formtype.pattern.
		if ((trans.getFormType() != null) && (!trans.getFormType().equals("*STD"))) {
			path = path.resolve(trans.getName() + "_" + trans.getUserData() + "_" + trans.getFormType() + ".pattern");
		} else {
			path = path.resolve(trans.getName() + "_" + trans.getUserData() + ".pattern");
		}
		// Name, user data and form type come from the spool, so the resolved path is normalized
		// and checked against the patterns directory. A name that resolves outside it raises
		// IOException.
		if (!path.toAbsolutePath().normalize().startsWith(baseDir)) {
			throw new IOException("Nome schema non valido: " + path.getFileName());
		}
		return path;
	}

    /**
     * Effettua la conversione del file WORD mediante funzione in classe esterna
     * @param input			file di ingresso
     * @param output		file di uscita
     * @param len			lunghezza pagina
     * @param width			larghezza pagina
     */
    private static void genDOC(File input, File output, int len, int width) throws Exception {
	WordParser woP = new WordParser();
	woP.parse(input, output, len, width);

    }

    /**
     * Processa il comando passato sull'AS400
     * @param asCmd		oggetto comando
     * @param cmd		comando
     */
    private static void runCmd(CommandCall asCmd, String cmd) throws Exception {
		// Every failure comes out as PDFSpoolException, including the one raised just below. That
		// exception is caught and wrapped again, so its message becomes the toString of the inner
		// exception.
		try {
		    if (!asCmd.run(cmd)) {
				// Se fallisce il comando, leggo l'errore
				AS400Message[] ml = asCmd.getMessageList();
				// The text of the first system message is used when there is one. With an empty
				// list, an exception with no message is thrown.
				if (ml.length > 0) {
			    	throw new PDFSpoolException(ml[0].getText());
				} else {
			    	throw new PDFSpoolException();
				}
		    }
		} catch (Exception e) {
		    throw new PDFSpoolException(e.toString());
		}
    }


    @Override
    public int getColumnCount() {
		// Must match the eleven cases in getValueAt, getColumnName and getColumnClass.
		return 11;
    }

    @Override
    public int getRowCount() {
		// Before loadSpools runs, the table is empty and every cell is null.
		if (spoolList == null)
		    return 0;
		return spoolList.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
		if (spoolList == null) {
		    return null;
		}
		SpooledFile splf = (SpooledFile) spoolList.getObject(row);
		try {
		    switch (col) {
		    case 0:
	    		return splf.getName();
		    case 1:
				return splf.getJobName();
		    case 2:
		    	return splf.getJobNumber();
		    case 3:
				return splf.getJobUser();
		    case 4:
		    	try {
		    		String dT = splf.getStringAttribute(34);
		    		// The attribute is read as a fixed-layout date. Characters 5-7, 3-5 and 1-3
		    		// become dd/mm/yy. For "1240315" this gives "15/03/24". A short or null value
		    		// shows as an empty cell.
		    		return dT.substring(5, 7) + "/" + dT.substring(3, 5) + "/" + dT.substring(1, 3);
		    	} catch (Exception e) {
		    		return "";
		    	}
		    case 5:
				if (splf.getStringAttribute(57).equals("*YES"))
				    return "si";
				return "no";
		    case 6:
				// Shows only the queue name: the text after the last "/" and before ".OUTQ". If
				// ".OUTQ" is missing, substring throws, and the catch below returns null.
				String queue = splf.getStringAttribute(-6);
				int fin = queue.indexOf(".OUTQ");
				int ini = queue.lastIndexOf("/") + 1;
				return queue.substring(ini, fin);
		    case 7:
				return Integer.toString(splf.getNumber());
		    case 8:
				return splf.getStringAttribute(116);
		    case 9:
				return Integer.toString(splf.getIntegerAttribute(111));
		    case 10:
				// A spool with no message makes getMessage null. The catch turns this into a null
				// cell.
				return splf.getMessage().getText();
		    default:
				return null;
		    }
		} catch (Exception ex) {
		    return null;
		}
    }

    @Override
    public String getColumnName(int col) {
		switch (col) {
		case 0:
		    return "Printer file";
		case 1:
		    return "Lavoro";
		case 2:
		    return "Nr.Lavoro";
		case 3:
		    return "Utente";
		case 4:
		    return "Data Creaz.";
		case 5:
		    return "Cong";
		case 6:
		    return "Coda";
		case 7:
		    return "Nr.Stampa";
		case 8:
		    return "Dati Utente";
		case 9:
		    return "Nr.Pag.";
		case 10:
		    return "Messaggio";
		default:
		    return null;
		}
    }

    @Override
    public Class<?> getColumnClass(int col) {
		switch (col) {
		case 0:
		    return String.class;
		case 1:
		    return String.class;
		case 2:
		    return String.class;
		case 3:
		    return String.class;
		case 4:
		    return String.class;
		case 5:
		    return String.class;
		case 6:
		    return String.class;
		case 7:
		    return String.class;
		case 8:
		    return String.class;
		case 9:
		    return String.class;
		case 10:
		    return String.class;
		default:
		    return null;
		}
    }

    /**
     * Sistema il listener degli eventi.
     * @param listener
     */
    public static synchronized void addConversionEventListener(PrintConversionListener listener) {
    	eventListeners.add(listener);
       }

    /**
     * Rimuove il listener degli eventi.
     * @param listener
     */
    public static synchronized void removeConversionEventListener(PrintConversionListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Scatena l'evento con il nome dello spool elaborato.
     * @param printEvent
     */
    protected static void fireConversionEvent(PrintConversionEvent printEvent) {
    	// eventListeners is a Vector, and add and remove are synchronized. Even so, a listener
    	// added or removed while this loop is running can make the iteration fail.
    	for (PrintConversionListener p : eventListeners) {
    	    p.printConversionEvent(printEvent);
    	}
    }
}
