/*
 * Serves one print-client session, fed either by text lines from a socket or by entries of a pair
 * of AS400 keyed data queues, where each line sets a job, spool, mail, SMS or document-archive
 * parameter. run chooses the data-queue loop when a key was given and the socket loop otherwise.
 * Both loops reset state with inzVars, register the server's listeners and pass each line to
 * parseRequest, which fills the fields. A "go" line runs sendSms and then sendMail, which converts
 * the spool file through SpoolManager, optionally archives, mails, zips or uploads the result by
 * FTP, and cleans up. Progress and errors go out as PrintNetEvents to the registered listeners,
 * and mail and conversion callbacks are forwarded the same way.
 */
package com.pelladex.print.network;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.SpooledFile;
import com.nexmo.messaging.sdk.NexmoSmsClient;
import com.nexmo.messaging.sdk.SmsSubmissionResult;
import com.nexmo.messaging.sdk.messages.TextMessage;
import com.pelladex.common.business.SignatureManager;
import com.pelladex.email.EmailSender;
import com.pelladex.email.events.MailSendEvent;
import com.pelladex.email.interfaces.MailEventListener;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.extensions.documents.DocsManager;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.print.PrintParameter;
import com.pelladex.print.SpoolManager;
import com.pelladex.print.events.PrintConversionEvent;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.exceptions.FtpSpoolException;
import com.pelladex.print.interfaces.PrintConversionListener;
import com.pelladex.print.interfaces.PrintEventListener;
import com.pelladex.print.interfaces.PrintServerManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Dispatcher delle ricezioni con i client di stampa
 */
public class PrintNetMajordomo extends Thread implements MailEventListener, PrintConversionListener,DocSaveCntrl
{

    /**
     * The PrintServerManager.
     */
    private PrintServerManager spoolServer = null;

    /**
     * The Socket.
     */
    private Socket socket = null;

    /**
     * The key dtaq
     */
    private String dtaqKey = null;

    /**
     * The As400.
     */
    private AS400 as400 = null;

    /**
     * The Signature manager
     */
    private SignatureManager signatureMgr = null;

    /**
     * The Event listeners.
     */
    private Vector<PrintEventListener> eventListeners = null;

    /**
     * The Printer file.
     */
    private String printerFile = null;

    /**
     * The Job.
     */
    private String job = null;

    /**
     * The User.
     */
    private String user = null;

    /**
     * The Job number.
     */
    private String jobNbr = null;

    /**
     * the name of file
     */
    private String nomeFile = null;

    /**
     * The Printer number.
     */
    private int printerNumber = 0;

    /**
     * The Page file len.
     */
    private int pageLen = 0;

    /**
     * The Page file width.
     */
    private int pageWidth = 0;

    /**
     * The Desired Resource.
     */
    private String resource = null;

    /**
     * The Desired CPI.
     */
    private String cpi = null;

    /**
     * The sender.
     */
    private String mittente = null;

    /**
     * The recipient.
     */
    private String destinatario = null;

    /**
     * The mail topic.
     */
    private String soggetto = null;

    /**
     * The mail text.
     */
    private String testo = null;

    /**
     * The Mail SMTP server.
     */
    private String smtp = null;

    /**
     * The Attachment.
     */
    private String allegati = null;

    /**
     * The Compress Attachment.
     */
    private boolean cprAllegati = false;

    /**
     * The Debug.
     */
    private boolean debug = false;

    /**
     * The SMTP Authentication type.
     */
    private String tipoAut = null;

    /**
     * The User for SMTP Authentication.
     */
    private String utente = null;

    /**
     * The Password for SMTP Authentication.
     */
    private String password = null;

    /**
     * The Saving Directory.
     */
    private String directory = null;

    /**
     * The Signature name
     */
    private String signatureName = null;

    /**
     * The sender phone number
     */
    private String smsFrom = null;

    /**
     * The recipient phone number
     */
    private String smsNum = null;

    /**
     * The text of sms message
     */
    private String smsText = null;

    /**
     * The Username for Nexmo service
     */
    private String smsUser = null;

    /**
     * The password for Nexmo service
     */
    private String smsPassword = null;

    /**
     *  Management on document gestion
     */
    private boolean dGestDoc = false;

    /**
     * is need to delete previous documents
     */
    private boolean dDelDoc = false;

    /**
     * Signature exist
     */
    private boolean signature = true;

    /**
     * print as image
     */
    private boolean printAsImage = false;

    /**
     * Document description
     */
    private String dDesc = null;

    /**
     * Attributes name
     */
    private String[] dNameAttr = null;

    /**
     * Attributes description
     */
    private String[] dDescAttr = null;

    /**
     * The recipient
     */
    private String[] cc = null;

    /**
     * End attributes counter
     */
    private int count = 0;

    /**
     * End comunication confirmation
     */
    private boolean confInvio = false;

    /**
     * is need to print
     */
    private boolean print = false;

    /**
     * printer name
     */
    private String printer = null;

    /**
     * html text
     */
    private String html = null;

    /**
     * exportType
     */
    private PrintDocType exportType = null;

    /**
     * End CC counter
     */
    private int countcc = 0;

    /**
     * Constructor
     *
     * @param spoolServer PrintServerManager
     * @param socket      Socket
     * @param printAsImage boolean
     */
    public PrintNetMajordomo(PrintServerManager spoolServer, Socket socket,boolean printAsImage)
    {
        // The socket constructor leaves dtaqKey null, which is what makes run choose the socket
        // loop; the listener vector is created here because every add, remove and fire
        // synchronizes on it.
        this.spoolServer = spoolServer;
        this.socket = socket;
        this.printAsImage = printAsImage;
        eventListeners = new Vector<PrintEventListener>();
    }

    /**
     * Constructor
     *
     * @param spoolServer PrintServerManager
     * @param as400       AS400
     * @param dtaqKey     String
     * @param printAsImage boolean
     */
    public PrintNetMajordomo(PrintServerManager spoolServer, AS400 as400, String dtaqKey,boolean printAsImage)
    {
        // A non-null dtaqKey makes run use workDtaq; socket stays null, so the socket-specific
        // code in run and parseRequest checks for null before using it.
        this.spoolServer = spoolServer;
        this.as400 = as400;
        this.dtaqKey = dtaqKey;
        this.printAsImage = printAsImage;
        eventListeners = new Vector<PrintEventListener>();
    }

    /**
     * Main Method
     *
     * @see Thread#run()
     */
    @Override
    public void run()
    {
        // This Thread subclass has no Runnable target, so super.run() does nothing; the real work
        // is the dispatch below.
        super.run();
        try
        {
            // A data-queue key selects the queue loop; any exception escaping either loop ends the
            // thread here after a stack trace.
            if (dtaqKey != null)
                workDtaq();
            else
                work();
        } catch (Exception e)
        {
            e.printStackTrace();
            // In data-queue mode there is no socket to close; close failures are ignored because
            // the session is already over.
            if (socket != null)
                try
                {
                    socket.close();
                } catch (Exception e1)
                {
                }
        }
    }

    /**
     * Work method
     */
    private void work() throws Exception
    {
        // Reads block for at most 100000 ms (100 s); an idle client makes readLine throw, which
        // leaves work for run's catch and skips the end-of-session event and listener removal
        // below.
        socket.setSoTimeout(100000);
        // State is reset once per connection, not after each go, so values set before one go stay
        // in force for later go commands in the same session unless overwritten.
        inzVars();
        // Listeners are added before the first event so the open message reaches the server log
        // and, when one is configured, the SQL log.
        addPrintEventListener(spoolServer.getEventListener());
        if (spoolServer.getSqlLog() != null)
            addPrintEventListener(spoolServer.getSqlLog());
        firePrintEvent(new PrintNetEvent(
                DateFormat.getDateTimeInstance().format(new Date()) + " Apertura connessione con host " +
                        socket.getInetAddress().getHostAddress(), true));
        // Commands are decoded as IBM850, while answers are written with the platform default
        // charset; each command is one line.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "IBM850"));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
        String request = null;
        // The loop ends on quit or when the client closes its side, which makes readLine return
        // null.
        while ((request = in.readLine()) != null)
        {
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " " + request + " " +
                            socket.getInetAddress().getHostAddress(), false));
            // quit and go are matched on the trimmed line before parseRequest, so they are never
            // treated as parameters.
            if (request.trim().equals("quit"))
            {
                out.write("200 See you\n");
                out.flush();
                break;
            } else if (request.trim().equals("go"))
            {
                try
                {
                    // SMS goes first: if it throws, sendMail is skipped and the client gets 500
                    // with the exception text, while the connection stays open for more commands.
                    sendSms(socket.getInetAddress().getHostAddress());
                    sendMail(socket.getInetAddress().getHostAddress());
                } catch (Exception e)
                {
                    e.printStackTrace();
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Errore comunicazioni con host " +
                                    socket.getInetAddress().getHostAddress() + e.toString() + " - 500", true));
                    out.write("500 BAD REQUEST:" + e.toString() + "\n");
                    out.flush();
                    continue;
                }
                // Both go paths continue, so the go line never falls through to parseRequest.
                out.write("200 OK\n");
                out.flush();
                continue;
            }
            String ans = null;
            try
            {
                // A false result (unknown key) and an exception while parsing, such as a missing
                // value or a non-numeric number, both give the same 500 answer, and the field
                // keeps its previous value.
                ans = (parseRequest(request)) ? "200 OK\n" : "500 BAD REQUEST\n";
            } catch (Exception e)
            {
                ans = "500 BAD REQUEST\n";
            }
            out.write(ans);
            out.flush();
        }
        // Reached only on quit or end of stream; the close event and listener removal run after
        // the streams are closed.
        out.close();
        in.close();
        firePrintEvent(new PrintNetEvent(
                DateFormat.getDateTimeInstance().format(new Date()) + " Fine connessione con host " +
                        socket.getInetAddress().getHostAddress(), true));
        // Closing the socket's streams already closes the socket, hence the check.
        if (!socket.isClosed())
            socket.close();
        // Removal mirrors the additions at the start, so the shared server listeners keep no
        // reference to this finished session.
        removePrintEventListener(spoolServer.getEventListener());
        if (spoolServer.getSqlLog() != null)
            removePrintEventListener(spoolServer.getSqlLog());
    }

    /**
     * Parse request
     *
     * @param request String
     * @return true OK
     */
    private boolean parseRequest(String request)
    {
        // Each line is a key followed, for most keys, by one separator character and then the
        // value, because getText cuts at key length + 1; for example "len 66" gives
        // getText(request, 4) = "66" and pageLen 66.
        request = request.trim();
        // A line starting with § carries several commands: "§prtf QSYSPRT§len 66" splits into "",
        // "prtf QSYSPRT" and "len 66"; empty pieces are skipped and each piece is parsed
        // recursively. Parsing stops at the first failing piece, but the pieces before it have
        // already set their fields.
        if (request.startsWith("§"))
        {
            String[] vals = request.split("§");
            // Pieces are split on § only, so a piece may keep spaces around its key; the recursive
            // call trims them.
            for (String val : vals)
            {
                if (!val.isEmpty())
                    if (!parseRequest(val))
                        return false;
            }
            return true;
        }
        // Keys are tested with startsWith in this fixed order, so the first matching prefix wins;
        // "job " includes its space so that it does not take "jobn" lines. Numeric keys use
        // Integer.parseInt and throw on non-numeric text.
        if (request.trim().startsWith("prtf"))
            printerFile = getText(request, 5);
        else if (request.trim().startsWith("type"))
        {
            // PDE maps to PDFE and any unknown value selects PDF; a bare "type" with no value
            // gives null here and the trim throws, so the line is answered 500.
            String k = getText(request, 5);
            if (k.trim().equals("TIF"))
                exportType = PrintDocType.TIF;
            else if (k.trim().equals("GIF"))
                exportType = PrintDocType.GIF;
            else if (k.trim().equals("PDE"))
                exportType = PrintDocType.PDFE;
            else if (k.trim().equals("XLS"))
                exportType = PrintDocType.XLS;
            else
                exportType = PrintDocType.PDF;
        } else if (request.trim().startsWith("job "))
            job = getText(request, 4);
        else if (request.trim().startsWith("usr"))
            user = getText(request, 4);
        else if (request.trim().startsWith("jobn"))
            jobNbr = getText(request, 5);
        else if (request.trim().startsWith("prtn"))
            printerNumber = Integer.parseInt(getText(request, 5));
        else if (request.trim().startsWith("len"))
            pageLen = Integer.parseInt(getText(request, 4));
        else if (request.trim().startsWith("width"))
            pageWidth = Integer.parseInt(getText(request, 6));
        else if (request.trim().startsWith("nomf"))
            nomeFile = getText(request, 5);
        else if (request.trim().startsWith("res"))
            resource = getText(request, 4);
        else if (request.trim().startsWith("cpi"))
            cpi = getText(request, 4);
        else if (request.trim().startsWith("mitt"))
            mittente = getText(request, 5);
        else if (request.trim().startsWith("dest"))
            destinatario = getText(request, 5);
        else if (request.trim().startsWith("sogg"))
        {
            // A bare sogg stores an empty string rather than null; text below does the same for
            // the body.
            soggetto = getText(request, 5);
            if (soggetto == null)
                soggetto = "";
        } else if (request.trim().startsWith("cc"))
        {
            String d = getText(request, 3);
            // countcc starts at -1, so the first cc lands in index 0; with ten slots an eleventh
            // cc throws and is answered 500. The whole array, unused null slots included, is
            // passed to EmailSender.
            cc[++countcc] = d;
        } else if (request.trim().startsWith("text"))
        {
            testo = getText(request, 5);
            if (testo == null)
                testo = "";
        } else if (request.trim().startsWith("smtp"))
            smtp = getText(request, 5);
        else if (request.trim().startsWith("all"))
            allegati = getText(request, 4);
        else if (request.trim().startsWith("al1"))
        {
            String all1 = getText(request, 4);
            // al1 appends to the list built by all, joined with ";": "all a.pdf" then "al1 b.pdf"
            // gives "a.pdf;b.pdf"; with an empty or missing list it just takes the new value.
            if (allegati != null && !allegati.trim().isEmpty())
                allegati = allegati.trim() + ";" + all1;
            else
                allegati = all1;
        } else if (request.trim().startsWith("dir"))
            directory = getText(request, 4);
        else if (request.trim().startsWith("cpr"))
        {
            String cpr = getText(request, 4);
            // Flag keys compare the exact text *YES, so any other value such as "*yes" clears the
            // flag, and a bare key gives null and an exception.
            if (cpr.equals("*YES"))
                cprAllegati = true;
            else
                cprAllegati = false;
        } else if (request.trim().startsWith("dbg"))
        {
            String dbgt = getText(request, 4);
            debug = (dbgt.equals("*YES"));
        } else if (request.trim().startsWith("sig"))
        {
            String sig = getText(request, 4);
            if (sig.equals("*YES"))
                signature = true;
            else
                signature = false;
        } else if (request.trim().startsWith("sin"))
            signatureName = getText(request, 4);
        else if (request.trim().startsWith("tipa"))
            tipoAut = getText(request, 5).trim();
        else if (request.trim().startsWith("ausr"))
            utente = getText(request, 5);
        else if (request.trim().startsWith("apwd"))
            password = getText(request, 5);
        else if (request.trim().startsWith("conf"))
        {
            String cnf = getText(request, 5);
            if (cnf.equals("*YES"))
                confInvio = true;
            else
                confInvio = false;
        } else if (request.trim().startsWith("html"))
            html = getText(request, 5);
        else if (request.trim().startsWith("print"))
        {
            String cnf = getText(request, 6);
            // print is cleared before the test, so only *YES turns it on.
            print = false;
            if (cnf.equals("*YES"))
                print = true;
        } else if (request.trim().startsWith("prnam"))
            printer = getText(request, 6);
        else if (request.trim().startsWith("ddoc"))
        {
            String d = getText(request, 5);
            dGestDoc = (d.equals("*YES"));
        } else if (request.trim().startsWith("ddel"))
        {
            String d = getText(request, 5);
            dDelDoc = (d.equals("*YES"));
        } else if (request.trim().startsWith("ddes"))
            dDesc = getText(request, 5);
        else if (request.trim().startsWith("datt"))
        {
            String d = getText(request, 5);
            // datt values have a fixed layout: the first 10 characters are the attribute name
            // (trimmed) and the rest is the description, so "datt CLIENTE   ACME" gives name
            // CLIENTE and description ACME. As with cc, ten attributes fit, starting at index 0.
            dNameAttr[++count] = d.substring(0, Math.min(10, d.length())).trim();
            dDescAttr[count] = d.substring(Math.min(10, d.length()));
        } else if (request.trim().startsWith("cc"))
        {
            String d = getText(request, 3);
            cc[++countcc] = d;
        } else if (request.trim().startsWith("smsf"))
        {
            String d = getText(request, 5);
            // SMS values are trimmed, unlike most mail fields, and a bare key throws on the trim.
            smsFrom = d.trim();
        } else if (request.trim().startsWith("smsn"))
        {
            String d = getText(request, 5);
            smsNum = d.trim();
        } else if (request.trim().startsWith("smst"))
        {
            String d = getText(request, 5);
            smsText = d.trim();
        } else if (request.trim().startsWith("smsu"))
        {
            String d = getText(request, 5);
            smsUser = d.trim();
        } else if (request.trim().startsWith("smsp"))
        {
            String d = getText(request, 5);
            smsPassword = d.trim();
        } else
        {
            // in data queue mode there is no socket
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " Errore comunicazioni con host " +
                            (socket != null ? socket.getInetAddress().getHostAddress() : "") + " - 500", true));
            // Unknown keys raise an error event and return false, so the caller answers 500.
            return false;
        }
        return true;
    }

    /**
     * Uses the same command protocol as work, but each request is read from the 10240-character
     * "data" field of a keyed queue entry and each answer is written to a second queue under the
     * same key. read with wait -1 and "EQ" blocks until an entry with exactly this key arrives, so
     * there is no idle timeout, and the loop ends only on quit or an exception.
     */
    private void workDtaq() throws Exception
    {
        RecordFormat dtaqRecord = loadRecord(as400);
        KeyedDataQueue kdq = new KeyedDataQueue(as400, "/QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ");
        KeyedDataQueue adq = new KeyedDataQueue(as400, "/QSYS.LIB/SAGAGEN.LIB/UT298ANS.DTAQ");
        inzVars();
        addPrintEventListener(spoolServer.getEventListener());
        if (spoolServer.getSqlLog() != null)
            addPrintEventListener(spoolServer.getSqlLog());
        firePrintEvent(new PrintNetEvent(
                DateFormat.getDateTimeInstance().format(new Date()) + " Apertura connessione con sistema ", true));
        String request = null;
        while (true)
        {
            KeyedDataQueueEntry kdqe = kdq.read(dtaqKey, -1, "EQ");
            Record r = dtaqRecord.getNewRecord(kdqe.getData());
            // trim removes the trailing blanks of the fixed-length field, which is what lets the
            // equality tests below match.
            request = r.getField("data").toString().trim();
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " " + request, false));
            if (request.trim().equals("quit"))
            {
                // With no other way out of the loop, the end event and listener removal are done
                // here before returning.
                adq.write(dtaqKey, "200 See you\n");
                firePrintEvent(new PrintNetEvent(
                        DateFormat.getDateTimeInstance().format(new Date()) + " Fine connessione con sistema ", true));
                removePrintEventListener(spoolServer.getEventListener());
                if (spoolServer.getSqlLog() != null)
                    removePrintEventListener(spoolServer.getSqlLog());
                return;
            } else if (request.trim().equals("go"))
            {
                try
                {
                    // With no socket the server name is empty, so the events raised during this go
                    // name no host.
                    sendSms("");
                    sendMail("");
                } catch (Exception e)
                {
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Errore comunicazioni con sistema " +
                                    e.toString() + " - 500", true));
                    adq.write(dtaqKey, "500 BAD REQUEST:" + e.toString() + "\n");
                    continue;
                }
                adq.write(dtaqKey, "200 OK\n");
                continue;
            }
            String ans = null;
            try
            {
                // Unlike the socket loop, the 500 answers here have no trailing newline.
                ans = (parseRequest(request)) ? "200 OK\n" : "500 BAD REQUEST";
            } catch (Exception e)
            {
                ans = "500 BAD REQUEST";
            }
            adq.write(dtaqKey, ans);
        }
    }

    /**
     * Puts every session field back to its starting value. The counters restart at -1 because cc
     * and datt pre-increment before storing, and the three arrays are recreated with ten slots
     * each; signature starts true and exportType PDF, so those apply unless the client changes
     * them.
     */
    private void inzVars()
    {
        printerFile = null;
        job = null;
        user = null;
        jobNbr = null;
        nomeFile = null;
        printerNumber = 0;
        pageLen = 0;
        pageWidth = 0;
        resource = null;
        cpi = null;
        mittente = null;
        destinatario = null;
        soggetto = null;
        testo = null;
        smtp = null;
        allegati = null;
        cprAllegati = false;
        tipoAut = null;
        utente = null;
        password = null;
        directory = null;
        signatureName = null;
        smsFrom = null;
        smsNum = null;
        smsText = null;
        smsUser = null;
        smsPassword = null;
        dGestDoc = false;
        dDelDoc = false;
        signature = true;
        dDesc = null;
        dNameAttr = new String[10];
        dDescAttr = new String[10];
        cc = new String[10];
        count = -1;
        countcc = -1;
        confInvio = false;
        print = false;
        printer = null;
        html = null;
        exportType = PrintDocType.PDF;
    }

    /**
     * Describes a queue entry as one character field named data, 10240 characters long, converted
     * with the given system's CCSID.
     */
    private RecordFormat loadRecord(AS400 as400)
    {
        RecordFormat fRecord = new RecordFormat();
        fRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10240, as400), "data"));
        return fRecord;
    }

    /**
     * Returns the text after the first i characters, or null when the line has nothing beyond
     * them; the value is not trimmed, so extra spaces after the separator are kept.
     */
    private String getText(String request, int i)
    {
        if (request.length() <= i)
            return null;
        return request.substring(i);
    }

    /**
     * Runs the work of a go: it converts the requested spool file when printerFile is set, then
     * archives, mails, and finally keeps, zips, uploads or deletes the results. Conversion
     * exceptions propagate to the caller, while failures in the final cleanup are ignored.
     */
    private void sendMail(String serverName) throws Exception
    {
        try
        {
            boolean isFtp = false;
            if (directory != null && directory.toLowerCase().startsWith("ftp://"))
                isFtp = true;
            String tempDir = null;
            // The temp folder name includes the thread id, which keeps concurrent sessions apart;
            // for example thread 42 writes under VelaPDF_42 inside java.io.tmpdir.
            if (directory == null || isFtp)
                tempDir = System.getProperty("java.io.tmpdir") + File.separator + "VelaPDF_" +
                        this.getId() + File.separator;
            else
                tempDir = directory + File.separator;
            File dirTemp = null;
            // fileL stays null when no printer file is given, so a go with only mail settings
            // sends just the extra attachments.
            File file = null;
            File[] fileL = null;
            if (printerFile != null)
            {
                dirTemp = new File(tempDir);
                if (!dirTemp.exists())
                    dirTemp.mkdirs();
                file = new File(tempDir + nomeFile);
                // The normalized path must sit directly in the target folder, so a nomeFile such
                // as "../x.pdf" or "sub/x.pdf" is rejected before anything is written.
                if (!dirTemp.toPath().normalize().equals(file.toPath().normalize().getParent()))
                    throw new Exception("Nome file non valido: " + nomeFile);
                if(file.exists())
                    file.delete();
                // Registered so SpoolManager conversion messages come back through
                // printConversionEvent; it is removed both on the error path and after archiving.
                SpoolManager.addConversionEventListener(this);
                PrintParameter prPar = new PrintParameter();
                prPar.setJobName(job);
                prPar.setJobNumber(jobNbr);
                prPar.setJobUser(user);
                prPar.setName(printerFile);
                prPar.setNumber(printerNumber);
                prPar.setPageLen(pageLen);
                prPar.setPageWidth(pageWidth);
                prPar.setSpoolFile(null);
                try
                {
                try
                {
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Reperimento informazioni spool file " +
                                    serverName, false));
                    // A SpooledFile object is built only for TIF, GIF and PDFE; for the other
                    // types the parameter's spool file stays null.
                    if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE)
                        prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),
                        printerFile,
                        printerNumber,
                        job,
                        user,
                        jobNbr));
                    fileL = SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file,
                            exportType, resource, cpi, spoolServer.getPropMgr(), null, print, printer,printAsImage);
                } catch (SocketException e)
                {
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Reperimento informazioni spool file (retry)" +
                                    serverName, false));
                    // After a socket error, a dropped connection or a security error, the server's
                    // AS400 connection is reloaded and the conversion repeated once with it; a
                    // second failure reaches the outer catch.
                    spoolServer.reloadAS();
                    if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE)
                   prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),
                               printerFile,
                               printerNumber,
                               job,
                               user,
                               jobNbr));
                    fileL = SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file,
                            exportType, resource, cpi, spoolServer.getPropMgr(), null, print, printer,printAsImage);
                } catch (ConnectionDroppedException e)
                {
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Reperimento informazioni spool file (retry)" +
                                    serverName, false));
                    spoolServer.reloadAS();
                    if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE)
                    prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),
                            printerFile,
                            printerNumber,
                            job,
                            user,
                            jobNbr));
                    fileL = SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file,
                            exportType, resource, cpi, spoolServer.getPropMgr(), null, print, printer,printAsImage);
                } catch (AS400SecurityException e)
                {
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Reperimento informazioni spool file (retry)" +
                                    serverName, false));
                    spoolServer.reloadAS();
                    if(exportType == PrintDocType.TIF || exportType == PrintDocType.GIF || exportType == PrintDocType.PDFE)
                    prPar.setSpoolFile(new SpooledFile(spoolServer.getAs400(),
                            printerFile,
                            printerNumber,
                            job,
                            user,
                            jobNbr));
                    fileL = SpoolManager.getPcSpoolFile(prPar, spoolServer.getAs400(), file,
                            exportType, resource, cpi, spoolServer.getPropMgr(), null, print, printer,printAsImage);
                }
                }catch(Exception e)
                {
                    // Any conversion failure, including a failed retry, raises a 500 event,
                    // unregisters the listener and rethrows, so go is answered 500 and no
                    // archiving or mail happens.
                    fileL = null;
                    firePrintEvent(new PrintNetEvent(
                            DateFormat.getDateTimeInstance().format(new Date()) + " Errore su conversione documento " +
                                    serverName +" - 500", true));
                    e.printStackTrace();
                    SpoolManager.removeConversionEventListener(this);
                    throw e;
                }
            }
            // Each produced file is archived under the same document name nomeFile, so with
            // dDelDoc set each store first deletes the document of that name, including one just
            // stored from an earlier file in this list.
            if (dGestDoc && fileL != null)
            {
                firePrintEvent(new PrintNetEvent(
                        DateFormat.getDateTimeInstance().format(new Date()) + " Inizio memorizzazione su gestione documentale " +
                                serverName, false));
                for (File f : fileL)
                    memoDoc(f, nomeFile, dDelDoc, dDesc, dNameAttr, dDescAttr, user,serverName);
                firePrintEvent(new PrintNetEvent(
                        DateFormat.getDateTimeInstance().format(new Date()) + " Fine memorizzazione su gestione documentale " +
                                serverName, false));
            }
            SpoolManager.removeConversionEventListener(this);
            // Mail is sent only when a sender was given.
            if (mittente != null)
            {
                String fileAll = null;
                // Converted files come first, then the extra attachments, all joined with ";", the
                // separator also passed to EmailSender; files a.pdf and b.pdf plus allegati
                // "c.txt" give "a.pdf;b.pdf;c.txt".
                if (fileL != null)
                    for (int i = 0; i < fileL.length; i++)
                        if (i == 0)
                            fileAll = fileL[i].getPath();
                        else
                            fileAll += ";" + fileL[i];
                if (fileAll != null && allegati != null)
                    fileAll += ";" + allegati;
                else if (allegati != null)
                    fileAll = allegati;
                String sign = null;
                // A signature is loaded only when enabled and named; otherwise sign stays null.
                if(signature && signatureName != null)
                    sign = loadSignature(signatureName);
                EmailSender emas = new EmailSender(mittente,
                        destinatario,
                        cc,
                        soggetto,
                        testo,
                        fileAll,
                        cprAllegati,
                        smtp,
                        tipoAut,
                        utente,
                        password,
                        confInvio,
                        spoolServer.getHonorDsn(),
                        null,
                        html,
                        ";",
                        spoolServer.getMailRetryNbr(),
                        spoolServer.getMailRetryTime(),
                        sign,
                        (debug) ? EmailSender.Verbosity.DEBUG : EmailSender.Verbosity.VERBOSE,
                        false);
                // This object listens only while the send runs, forwarding each mail event to the
                // print listeners.
                emas.addMailEventListener(this);
                emas.sendMail();
                emas.removeMailEventListener(this);
                // A positive mail timeout from the server properties pauses this thread that many
                // seconds after sending; 5 gives a 5000 ms sleep.
                int timeout = spoolServer.getPropMgr().getMailTimeout();
                if(timeout > 0)
                    sleep(timeout * 1000);
            }
            // Cleanup runs only after a conversion, and any exception in it is swallowed, so a
            // cleanup problem never turns a completed go into a 500.
            if (printerFile != null)
            {
                try
                {
                    // With no output directory the converted files are temporary and deleted; when
                    // mail was sent with compression, a file named like each output plus ".zip" is
                    // removed too.
                    for (File element : fileL)
                    {
                        if (directory == null)
                            if (element.exists())
                                element.delete();
                        if (mittente != null && cprAllegati)
                            try
                            {
                                new File(element.getPath() + ".zip").delete();
                            } catch (Exception e)
                            {
                            }
                        // Deleting the temp folder succeeds only once it is empty, so the attempts
                        // made before the last file is gone have no effect.
                        if (directory == null)
                        if (dirTemp.exists())
                            dirTemp.delete();
                    }
                    // For a local directory with compression and no mail, the files are packed
                    // into nomeFile.zip in that directory and the originals are removed.
                    if (directory != null && !isFtp)
                    {
                        if (cprAllegati && mittente == null)
                        {
                            addToZip(fileL, directory + File.separator + nomeFile.trim() + ".zip");
                            for (File element : fileL)
                                if (element.exists())
                                    element.delete();
                        }
                    }
                    if(isFtp)
                        sendFtpFiles(fileL,directory,serverName);
                } catch (Exception e)
                {
                }
            }
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Load Signature
     *
     * @param signatureName
     * @return the content of signature
     * @throws Exception
     */
    private String loadSignature(String signatureName) throws Exception
    {
        // The SignatureManager is created and loaded from the server's signature setting on first
        // use, then reused by later go commands on this object.
        if (signatureMgr == null)
        {
            signatureMgr = new SignatureManager();
            signatureMgr.loadSignatures(spoolServer.getMailSignature());
        }
        return signatureMgr.getSignature(signatureName);
    }

    /**
     * Memorize
     *
     * @param f
     * @param docName
     * @param delDoc
     * @param desc
     * @param nameAttr
     * @param descAttr
     * @param user
     */
    private void memoDoc(File f,
                         String docName,
                         boolean delDoc,
                         String desc,
                         String[] nameAttr,
                         String[] descAttr,
                         String user,
                         String serverName)
    {
        // Builds one archive Document from the file bytes and the datt attributes, then stores it
        // through the database set in intviewexts.xml; every failure becomes an event instead of
        // being thrown, so the mail step still runs.
        try
        {
            Document d = new Document();
            d.setCreationDate(new Date());
            d.setModifyDate(d.getCreationDate());
            d.setDescription(desc);
            d.setCrtUser(user);
            d.setDocName(docName);
            d.setModUser(user);
            // The whole file is read into one byte array sized from its length.
            byte[] fData = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(fData);
            fis.close();
            d.setFileData(fData);
            for (int i = 0; i < nameAttr.length; i++)
            {
                // Unused slots of the ten-entry attribute arrays are null and are skipped.
                if (nameAttr[i] == null || nameAttr[i].isEmpty())
                    continue;
                d.setAttribute(nameAttr[i], descAttr[i]);
            }
            // The properties file is searched for in the user home first and then under the
            // working directory; if neither exists, an event is raised and nothing is stored.
            String fProps = System.getProperty("user.home") + File.separator + "intview" +
                    File.separator + "intviewexts.xml";
            Properties props = new Properties();
            File propsFile = new File(fProps);
            if (!propsFile.exists())
            {
                fProps = new File("").getCanonicalPath() + File.separator + "intview" +
                        File.separator + "intviewexts.xml";
                propsFile = new File(fProps);
            }
            if (!propsFile.exists())
            {
                firePrintEvent(new PrintNetEvent(
                        DateFormat.getDateTimeInstance().format(new Date()) + " il file delle proprietà " + fProps +
                                " non esiste impossibile salvare su gestione documentale!" + serverName, true));
                return;
            }
            // The file is read as Java XML properties; sql.type picks the agent and the whole set
            // is handed to it.
            props.loadFromXML(new FileInputStream(propsFile));
            String sqlType = props.getProperty("sql.type");
            SqlAgent agent = null;
            // sql.type must equal a SqlServerType server name, and only MYSQL, POSTGRESQL and
            // DB2400 give an agent; with no match agent stays null, the call below throws and the
            // catch reports it.
            for (SqlServerType type : SqlServerType.values())
            {
                if (sqlType.equals(type.getServerName()))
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
                        default:
                            break;
                    }
            }
            agent.loadProperties(props);
            agent.openConnection(true);
            EnvironmentManager em = new EnvironmentManager(agent,null);
            DocsManager dm = new DocsManager(agent,em, user);
            em.setDocsManager(dm);
            // With delDoc, a document already stored under this name is looked up and deleted
            // before the insert, so the new one takes its place.
            if (delDoc)
            {
                Document d1 = dm.getDocumentByName(docName,this,false,true);
                if(d1 != null)
                dm.deleteDocument(d1,this);
            }
            dm.insertDocument(d,this);
            // Closed in reverse order of creation.
            dm.close();
            em.close();
            agent.closeConnection();
        } catch (Exception e)
        {
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " Gestione documentale " + e.toString() +
                            " " + serverName, true));
        }
    }

    /**
     * Send to FTP server
     *
     * @param fileL     File[]
     * @param directory String
     * @param serverName String
     */
    private void sendFtpFiles(File[] fileL,String directory,String serverName)
    {
        firePrintEvent(new PrintNetEvent(
                DateFormat.getDateTimeInstance().format(new Date()) + " Inizio trasferimento file verso server FTP " +
                        serverName, false));
        try
                {
                    PrintFtpServer pfs = new PrintFtpServer(directory);
                    pfs.sendFiles(fileL);
                    for (File element : fileL)
                    {
                        if (element.exists())
                            element.delete();
                    }
        } catch (FtpSpoolException e)
        {
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " Errore durante la connessione verso ftp server: " +
                            e.toString() + " " + serverName + " - 500", true));
        }
        firePrintEvent(new PrintNetEvent(
                DateFormat.getDateTimeInstance().format(new Date()) + " Fine trasferimento file verso server FTP " +
                        serverName, false));

    }

    /**
     * Method to compress file
     *
     * @param files   File[]
     * @param zipName String
     * @throws IOException
     */
    private void addToZip(File[] files, String zipName) throws IOException
    {
        // Rebuilds zipName from scratch with one entry per existing file, named by its file name
        // alone and copied through a 1024-byte buffer; missing files are skipped.
        byte[] buffer = new byte[1024];
        File outF = new File(zipName);
        if (outF.exists())
            outF.delete();
        outF.createNewFile();
        ZipOutputStream zoe = new ZipOutputStream(new FileOutputStream(outF));
        // Data is written through the CheckedOutputStream, which passes it to the zip stream while
        // updating a CRC32; closing it at the end also closes the zip stream and the file.
        CheckedOutputStream cos = new CheckedOutputStream(zoe, new CRC32());
        for (File element : files)
        {
            if (!element.exists())
                continue;
            DataInputStream dis = new DataInputStream(new FileInputStream(element));
            ZipEntry ze = new ZipEntry(element.getName());
            zoe.putNextEntry(ze);
            int len = 0;
            while ((len = dis.read(buffer)) != -1)
                cos.write(buffer, 0, len);
            cos.flush();
            zoe.closeEntry();
            dis.close();
        }
        cos.close();
    }

    /**
     * PrintEvent management
     *
     * @param listener PrintEventListener
     */
    public void addPrintEventListener(PrintEventListener listener)
    {
        // The vector itself is the lock for add, remove and fire, so a listener change never
        // interleaves with a firing loop.
        synchronized (eventListeners)
        {
            eventListeners.add(listener);
        }
    }

    /**
     * PrintEvent management
     *
     * @param listener PrintEventListener
     */
    public void removePrintEventListener(PrintEventListener listener)
    {
        synchronized (eventListeners)
        {
            eventListeners.remove(listener);
        }
    }

    /**
     * PrintEvent management
     *
     * @param printEvent PrintEvent
     */
    protected void firePrintEvent(PrintNetEvent printEvent)
    {
        synchronized (eventListeners)
        {
            try
            {
                // Listeners are called while the lock is held; an exception from one ends delivery
                // of this event to the rest and is ignored.
                for (PrintEventListener listener : eventListeners)
                    listener.printNetEvent(printEvent);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * The mailSendEvent implemented method
     *
     * @param mse MailSendEvent
     * @see MailEventListener#mailSendEvent(MailSendEvent)
     */
    @Override
    public void mailSendEvent(MailSendEvent mse)
    {
        // Mail events use their source as the message and are passed on flagged true, like the
        // open, close and error events.
        firePrintEvent(new PrintNetEvent(mse.getSource(), true));
    }

    /**
     * The printConversionEvent implemented method
     *
     * @param pce PrintConvertionEvent
     * @see PrintConversionListener#printConversionEvent(PrintConversionEvent)
     */
    @Override
    public void printConversionEvent(PrintConversionEvent pce)
    {
        // Conversion progress is passed on flagged false, like the per-command log lines.
        firePrintEvent(new PrintNetEvent(pce.getSource(), false));
    }

    /**
     * From Interface Doc
     * @param message String
     * @return boolean
     */
    @Override
    public boolean addWarning(String message)
    {
        // DocsManager receives this object as its callback in memoDoc; each of the three warning
        // callbacks returns true and does nothing else.
        return true;
    }

    /**
     * From Interface Doc
     * @param message String
     * @return boolean
     */
    @Override
    public boolean delWarning(String message)
    {
        return true;
    }

    /**
     * From Interface Doc
     * @param message String
     * @return boolean
     */
    @Override
    public boolean loadWarning(String message)
    {
        return true;
    }

    /**
     * Send Sms with Nexmo service
     * @throws Exception
     */
    private void sendSms(String serverName) throws Exception
    {
        // Nothing is sent unless smsf was given; a null smsText makes the replaceAll below throw,
        // which fails the go.
        if(smsFrom == null)
            return;
        NexmoSmsClient client = null;
        try
        {
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " Inizio procedura invio SMS" + " " + serverName, false));
            client = new NexmoSmsClient(smsUser, smsPassword);
            // The two characters &n in the text become line breaks, so "Ciao&nFine" is sent as two
            // lines.
            TextMessage message = new TextMessage(smsFrom,smsNum,smsText.replaceAll("&n","\n"));
            SmsSubmissionResult[] results = client.submitMessage(message);
            boolean smsErr = false;
            String smsTxt = "SMS: invio messaggio a: " + smsNum + " con testo " + smsText + " in data " +
                    DateFormat.getDateTimeInstance().format(new Date());
            // Every non-OK result marks the send as failed and adds either a temporary-error note
            // or the service's error text to the one summary event.
            for (SmsSubmissionResult result : results)
            {
                if (result.getStatus() != SmsSubmissionResult.STATUS_OK)
                {
                    smsErr = true;
                    smsTxt += " " + ((result.getTemporaryError()) ? "Errore temporaneo" : result.getErrorText());
                }
            }
            if (!smsErr)
                smsTxt += " Messaggio inviato correttamente";
            firePrintEvent(new PrintNetEvent(smsTxt + " " + serverName, true));
            firePrintEvent(new PrintNetEvent(
                    DateFormat.getDateTimeInstance().format(new Date()) + " Fine procedura invio SMS" + " " + serverName, false));
        }catch(Exception e)
        {
            firePrintEvent(new PrintNetEvent("SMS: errore durante l'invio del messaggio a " + smsNum + " con testo " +
                    smsText + " errore: " + e.toString() + DateFormat.getDateTimeInstance().format(new Date()) + " Fine procedura invio SMS" + " " + serverName, false));
            // Rethrown after the event so the caller answers 500 and skips the mail.
            throw e;
        }

    }
}
