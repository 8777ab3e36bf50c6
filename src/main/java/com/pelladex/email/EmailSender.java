/*
 * Builds and sends one SMTP message, either from command-line options through main or from code
 * that constructs the object and calls sendMail. The constructor stores the sender, recipients,
 * text, attachment list and server settings, and may fold a signature into the plain text or into
 * an HTML body. sendMail derives host, port and session properties, then builds a MimeMultipart
 * from the plain-text part, attachments (zipped by zipFile when compression is on), and an HTML
 * file or HTML string rewritten by addHtml or addHtmlTxt so local images become inline parts. It
 * sends with retries and reports the outcome to registered listeners as a MailSendEvent and,
 * depending on the log and verbosity settings, to the log file or stdout.
 */
package com.pelladex.email;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.util.MailSSLSocketFactory;
import com.pelladex.email.events.MailSendEvent;
import com.pelladex.email.interfaces.MailEventListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class EmailSender extends Thread {
	/**
	 * Port that makes sendMail use the "smtps" service type, so every mail property key is built
	 * under that prefix.
	 */
	public static final int SSL_SMTP = 465;
	/**
	 * Port that makes sendMail turn on STARTTLS.
	 */
	public static final int SMTP_TLS = 587;
	/**
	 * DEBUG turns on session debugging; any value other than NONE also prints the success line
	 * when no log file is set.
	 */
	public enum Verbosity {
		NONE, VERBOSE, DEBUG
	}
	private String mitt = null;
	private String dest = null;
	/**
	 * Each element may hold several colon-separated addresses; null elements are skipped when CC
	 * recipients are added.
	 */
	private String[] cc = null;
	private String sogg = null;
	private String test = null;
	/**
	 * Attachment paths joined by sepAll, or null for no attachments.
	 */
	private String fil = null;
	private boolean cpr = false;
	/**
	 * Either "host" or "host:port"; when no port is given, sendMail uses 25.
	 */
	private String smtp = null;
	/**
	 * Any value starting with "AUTH" turns on authentication with usr and pw, and "AUTHT" also
	 * turns on STARTTLS; sendMail calls methods on it, so it must not be null.
	 */
	private String aut = null;
	private String usr = null;
	private String pw = null;
	private String log = null;
	private String html = null;
	/**
	 * HTML body built from a signature template; when set, sendMail adds no plain-text part.
	 */
	private String htmlTxt = null;
	private boolean honorDsn = false;
	private boolean trustSsl = false;
	/**
	 * Number of extra send attempts after the first failure; retryTime is the pause between
	 * attempts, in seconds.
	 */
	private int retryNbr = 0;
	private int retryTime = 0;
	private java.util.Vector<MailEventListener> eventListeners = null;
	/**
	 * Requests a read receipt, and also gates the DSN properties together with honorDsn.
	 */
	private boolean ans = true;
	/**
	 * Separator used only for the attachment list; recipient lists are always split on ':'.
	 */
	private String sepAll = ":";
	private String sign = null;
	private Verbosity verbose = Verbosity.NONE;

	public EmailSender(
			String mittente,
			String destinatario, 
			String[] cc,
			String soggetto,
			String testo,
			String file,
			boolean compress, 
			String smtpserver, 
			String autentica,
			String utente, 
			String password,
			boolean risposta,
			boolean honorDsn,
			String logfile, 
			String htmlfile,
			String sepAll,
			int retryNbr, 
			int retryTime,
			String sign,
			Verbosity verbose,
			boolean trustSsl){
		if (trustSsl) {
			try {
				trustSSL();
			} catch (Exception e) { e.printStackTrace(); }
		}
		this.retryNbr = retryNbr;
		this.retryTime = retryTime;
		this.sepAll = sepAll;
		this.cc = cc;
		this.mitt = mittente;
		this.dest = destinatario;
		this.sogg = soggetto;
		this.test = testo;
		this.fil = file;
		this.cpr = compress;
		this.smtp = smtpserver;
		this.log = logfile;
		this.aut = autentica;
		this.usr = utente;
		this.pw = password;
		this.ans = risposta;
		this.html = htmlfile;
		this.htmlTxt = null;
		this.sign = sign;
		this.honorDsn = honorDsn;
		this.verbose = verbose;
		this.trustSsl = trustSsl;
		// A signature containing "[CONTENT]" is a template: with no HTML file, the text goes in
		// place of the placeholder with each "&n" replaced by "<br>", e.g. text "Hi&nBye" and sign
		// "<p>[CONTENT]</p>" give "<p>Hi<br>Bye</p>". With an HTML file, such a template is not
		// used.
		if (sign != null && sign.contains("[CONTENT]")) {
			if (html == null || html.isEmpty()) {
				// testo must be non-null on this path.
				htmlTxt = sign.replace("[CONTENT]", test.replaceAll("&n", "<br>"));
			}
		} else if (sign != null && !sign.isEmpty()) {
			// A plain signature goes after a newline at the end of the text, which formattaTesto
			// later splits on "&n".
			test = testo + "\n" + sign;
		}
		// The listener list is created last, so fireMailEvent must not run while the constructor
		// is still running.
		eventListeners = new java.util.Vector<MailEventListener>();
	}



	public EmailSender(
			String mittente,
			String destinatario, 
			String soggetto,
			String testo,
			String file,
			boolean compress, 
			String smtpserver, 
			String autentica,
			String utente, 
			String password,
			boolean risposta,
			boolean honorDsn,
			String logfile, 
			String htmlfile,
			String sign,
			Verbosity verbose,
			boolean trustSsl){
		// Defaults: no CC, ":" as attachment separator, and 3 retries 30 seconds apart.
		this(mittente, destinatario, null, soggetto, testo, file, compress, 
				smtpserver,autentica,utente,password,risposta,honorDsn,logfile,htmlfile,":",3,30,sign,verbose,trustSsl);
	}

	/**
	 * Turns each "&n" marker into a line break and adds the result as a plain-text part. For
	 * "a&nb", the first pass takes "a" (pos 1) and jumps to index 3, and the second pass finds no
	 * marker and takes "b", giving "a\nb\n". An empty string skips the loop and yields an empty
	 * text/plain part with no charset.
	 */
	protected void formattaTesto(Multipart mp, String tes)
	throws Exception{
		StringBuffer sb = new StringBuffer();
		for(int ini=0,pos=0;ini<tes.length();ini=pos+2){
			pos = tes.indexOf("&n",ini);
			if(pos == -1)
				pos = tes.length();
			sb.append(tes.substring(ini,pos)+"\n");
		}
		MimeBodyPart mbp1 = new MimeBodyPart();
		if(sb.length() != 0)
			mbp1.setContent(sb.toString(),"text/plain;charset=utf-8");
		else
			mbp1.setContent("","text/plain");
		mp.addBodyPart(mbp1);
	}

	/**
	 * Splits a colon-separated list into addresses, e.g. "x@a:y@b" gives two. A trailing ':' adds
	 * nothing, and an empty string gives an empty array. A malformed address throws, and sendMail
	 * catches it as a MessagingException.
	 */
	protected InternetAddress[] getAddress(String dest)
	throws Exception{
		java.util.Vector<String> ia = new java.util.Vector<String>();
		InternetAddress[] address;
		for(int ini=0,pos=0;ini<dest.length();ini=pos+1){
			pos = dest.indexOf(":",ini);
			if(pos == -1)
				pos = dest.length();
			ia.add(dest.substring(ini, pos));
		}
		address = new InternetAddress[ia.size()];
		for(int i=0;i<ia.size();i++)
			address[i] = new InternetAddress(ia.get(i));
		return address;
	}

	private String getDomain(String mitt){
		int ini = 0;
		int pos = 0;
		ini = mitt.indexOf("@");
		if(pos == -1)
			return "null";
		pos = mitt.length();
		return mitt.substring(ini+1,pos);
	}

	/**
	 * Splits the attachment string on sepAll in the same way as getAddress; an empty string gives
	 * an empty array.
	 */
	protected String[] getFiles(String file)
	throws Exception{
		java.util.Vector<String> fl = new java.util.Vector<String>();
		String[] oFile;
		for(int ini=0,pos=0;ini<file.length();ini=pos+1){
			pos = file.indexOf(this.sepAll,ini);
			if(pos == -1)
				pos = file.length();
			fl.add(file.substring(ini, pos));
		}
		oFile = new String[fl.size()];
		for(int i=0;i<fl.size();i++)
			oFile[i] = fl.get(i);
		return oFile;
	}

	/**
	 * Each option takes the next argument as its value. Unknown arguments, and values that match
	 * no option, are passed over.
	 */
	public static void main(String[] args){
		String mittente = new String();
		String destinatario = new String();
		String soggetto = new String();
		String testo = new String();
		String file = null;
		boolean compress = false;
		String smtpServer = null;
		String autor = null;
		String user = null;
		String pwd = null;
		boolean risposta = false;
		boolean honorDsn = false;
		String logFile = null;
		String htmlFile = null;
		boolean trustSsl = false;

		try{
			// When the last argument is an option with no value, args[i+1] throws, and the catch
			// block prints the usage text and exits with status 1.
			for(int i=0;i<args.length;i++)
				if(args[i].equals("-m"))
					mittente += args[i+1];
				else if(args[i].equals("-d"))
					destinatario += args[i+1];
				else if(args[i].equals("-s"))
					soggetto += args[i+1];
				else if(args[i].equals("-t") || args[i].equals("-t1"))
					testo += args[i+1];
				else if(args[i].equals("-a")){
					// The literal value "null" means no attachment.
					if(!args[i+1].equals("null"))
						file = args[i+1];
				}
				else if(args[i].equals("-c"))
					compress = Boolean.valueOf(args[i+1]).booleanValue();
				else if(args[i].equals("--trustssl"))
					trustSsl = Boolean.valueOf(args[i+1]).booleanValue();
				else if(args[i].equals("--smtp"))
					smtpServer = args[i+1];
				else if(args[i].equals("--auth"))
					autor = args[i+1];
				else if(args[i].equals("--authu"))
					user = args[i+1];
				else if(args[i].equals("--authp"))
					pwd = args[i+1];
				else if(args[i].equals("-o"))
					risposta = Boolean.valueOf(args[i+1]).booleanValue();
				else if(args[i].equals("-l"))
					logFile = args[i+1];
				else if(args[i].equals("--html"))
					htmlFile = args[i+1];
				else if(args[i].equals("--dsn"))
					honorDsn = Boolean.valueOf(args[i+1]).booleanValue();
		}
		catch(Exception e){
			System.out.println("I parametri passati non sono corretti! \nI parametri richiesti sono:");
			System.out.println("-m indirizzo e-mail mittente");
			System.out.println("-d indirizzo e-mail destinatario (Indirizzi multipli separati da ':')");
			System.out.println("-s soggetto");
			System.out.println("-t testo del messaggio");
			System.out.println("--t1 testo del messaggio (agg))");
			System.out.println("-a file da allegare (nessuno 'null') (file multipli separati da ':'");
			System.out.println("-c comprimere il file true/false");
			System.out.println("--smtp smtp server[:porta]");
			System.out.println("--auth Tipo di autenticazione 'NONE' o 'AUTH'");
			System.out.println("--authu Utente per AUTH");
			System.out.println("--authp Password per AUTH");
			System.out.println("-o richiesta conferma lettura true/false");
			System.out.println("--dsn richiesta conferma invio true/false");
			System.out.println("-l file di log (opzionale)");
			System.out.println("--html file html da allegare (opzionale)");
			System.exit(1);
		}
		// Uses the shorter constructor, so there is no CC, no signature, verbosity NONE, and its
		// default retries.
		EmailSender emas = 
			new EmailSender(
					mittente,destinatario,soggetto,testo,file,
					compress,smtpServer,autor,user,pwd, risposta, honorDsn,
					logFile,htmlFile,null, EmailSender.Verbosity.NONE, trustSsl);
		// sendMail catches and reports its own send failures, so the exit status is 0 even when
		// the message was not delivered.
		emas.sendMail();
		System.exit(0);
	}

	public void sendMail(){
		String smtphost = smtp;
		String smtpport = "25";
		
		// Splits at the first ':', e.g. "mail.host:587" gives host "mail.host" and port "587".
		if(smtp.indexOf(":")!=-1){
			smtphost = smtp.substring(0,smtp.indexOf(":"));
			smtpport = smtp.substring(smtp.indexOf(":")+1);
		}
		String serviceType = (Integer.parseInt(smtpport)==SSL_SMTP) ? "smtps" : "smtp"; 
		// These are the JVM-wide system properties, so every entry set below stays visible to
		// later calls in the same process.
		Properties props = System.getProperties();
		props.put("mail."+serviceType+".host",smtphost);
		props.put("mail."+serviceType+".port",smtpport);

		if (this.trustSsl) {
			try {
				MailSSLSocketFactory sf = new MailSSLSocketFactory();
				sf.setTrustAllHosts(true);

				props.put("mail.imap.ssl.trust", "*");
				props.put("mail.imap.ssl.socketFactory", sf);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}

		//Abilita TLS
		if (Integer.parseInt(smtpport)==SMTP_TLS || 
				(smtphost.endsWith("mail.protection.outlook.com")) ||
				(this.aut.equals("AUTHT"))) {
			// STARTTLS is turned on for port 587, for a host ending in the listed suffix, or when
			// aut is exactly "AUTHT".
			props.put("mail."+serviceType+".starttls.enable", "true");
		}
		
		//Setta i Timeout
		props.put("mail."+serviceType+".timeout", "120000");
		props.put("mail."+serviceType+".writetimeout", "120000");
		props.put("mail."+serviceType+".connectiontimeout", "120000");

		if (htmlTxt != null){
			props.put("mail.mime.charset", "utf-8");
		}

		if (! checkHostName()) 
			props.put("mail."+serviceType+".localhost", "127.0.0.1");
		
		props.put("mail.transport.protocol", serviceType);
		// Delivery status notifications are requested only when a read receipt is also requested.
		if (ans && honorDsn) {
			props.put("mail." + serviceType + ".dsn.notify","SUCCESS,FAILURE");
			props.put("mail." + serviceType + ".dsn.ret","FULL");
		}
		
		if (this.aut.startsWith("AUTH")){
			props.put("mail."+serviceType+".auth","true");
		}

		Session session = Session.getDefaultInstance(props);
		session.setDebug(this.verbose==Verbosity.DEBUG);

		// Common prefix for every report; it ends with "Stato:" so the outcome text can be
		// appended.
		String msgInfo = 
				"Destinatario:"+this.dest+";"+
						"Mittente:"+this.mitt+";"+
						"Soggetto:"+this.sogg+";"+
						"inviato il:"+java.text.DateFormat.getDateInstance().format(new java.util.Date())+";"+
						"alle:"+java.text.DateFormat.getTimeInstance().format(new java.util.Date())+";"+
						"Stato:";
		try{
			SMTPMessage msg = new SMTPMessage (session);
			if (ans){
				// The trimmed sender address is used both as the display name and as the address
				// of the read-receipt header.
				msg.addHeaderLine ("Disposition-Notification-To: \""+this.mitt.trim()+"\" <"+mitt.trim()+">");
			}
			msg.setFrom(new InternetAddress(this.mitt));
			msg.setRecipients(Message.RecipientType.TO,
					getAddress(dest));
			if(this.cc != null) {
				for (String element : this.cc) {
					if (element != null) {
						for (javax.mail.internet.InternetAddress adr : getAddress(element)) {
							msg.addRecipient(Message.RecipientType.CC, adr);
						}
					}
				}
			}
			if (sogg != null)
				msg.setSubject(sogg,"utf-8");
			else
				msg.setSubject("");
			MimeMultipart mp = new MimeMultipart();
			// With an HTML file or a template HTML body, the plain text is not added as a separate
			// part.
			if (html == null && htmlTxt == null) {
				formattaTesto(mp,test);
			}
			// A missing attachment is reported, with a "MERR - " prefix for listeners, and
			// skipped; the message is still sent without it.
			if(fil != null)
				for(String element : getFiles(this.fil)){
					File fl = new File(element);
					if(!fl.exists()){
						if(log == null)
							System.out.println("Il file "+ element +" non esiste");
						else
							writeLog("Il file "+ element +" non esiste");
						fireMailEvent(new MailSendEvent("MERR - Il file "+ element +" non esiste"));        		
					}
					else {
						MimeBodyPart mbp2 = new MimeBodyPart();
						// With compression off, zipFile returns the same path, so the file is
						// attached as is.
						FileDataSource fds = new FileDataSource(zipFile(element));
						mbp2.setDataHandler(new DataHandler(fds));
						mbp2.setFileName(fds.getName());
						mp.addBodyPart(mbp2);
					}
				}
			// A missing HTML file is reported the same way, and the message goes out without an
			// HTML part.
			if ( html != null){
				File fl = new File(html);
				if(!fl.exists()){
					if(log == null)
						System.out.println("Il file "+ html +" non esiste");
					else
						writeLog("Il file "+ html +" non esiste");
					fireMailEvent(new MailSendEvent("MERR - Il file "+ html +" non esiste"));
				}
				else
					addHtml(html, mp);
			}
			if ( htmlTxt != null){
				addHtmlTxt(htmlTxt, mp);
			}
			msg.setContent(mp);
			msg.setSentDate(new java.util.Date());
			// With retryNbr 3, failures with sndcnt 0, 1 and 2 each sleep retryTime seconds, and
			// the fourth failure (sndcnt 3) rethrows to the handlers below, so there are at most
			// four attempts.
			boolean oksnd = false;
			int sndcnt = 0;
			while(!oksnd) {
				try {
					// Authenticated sending opens the transport itself with usr and pw.
					// saveChanges must run before sendMessage so that the headers reflect the
					// content.
					if (this.aut.startsWith("AUTH")) {
						Transport tr = session.getTransport(serviceType);
						tr.connect(smtphost, Integer.parseInt(smtpport), this.usr, this.pw);
						msg.saveChanges();
						tr.sendMessage(msg, msg.getAllRecipients());
						tr.close();
						oksnd = true;
					}
					else {
						// Transport.send saves changes and connects using the session properties,
						// with no credentials.
						Transport.send(msg);
						oksnd = true;
					}
				} catch (Exception e) {
					if (sndcnt++<this.retryNbr){
						sleep(this.retryTime*1000);
					} else {
						throw e;
					}
				}
			}
			// Without a log file, success is printed only when verbosity is not NONE, but
			// listeners are always told.
			if(this.log == null) {
				if (this.verbose!=Verbosity.NONE)
					System.out.println(msgInfo+"Messaggio inviato correttamente");
			}
			else
				writeLog(msgInfo+"Messaggio inviato correttamente");
			this.fireMailEvent(new MailSendEvent(msgInfo+"Messaggio inviato correttamente"));
		}

		catch (MessagingException mex) {
			// Falls back to toString when the exception carries no message.
			String err = (mex.getMessage() != null ? mex.getMessage() : mex.toString());
			if(this.log == null)
				System.out.println(msgInfo+err);
			else
				writeLog(msgInfo+err);
			fireMailEvent(new MailSendEvent(msgInfo+err));
		}

		catch(Exception e){
			if(this.log == null)
				System.out.println(msgInfo+e.toString());
			else
				writeLog(msgInfo+e.toString());
			fireMailEvent(new MailSendEvent(msgInfo+e.toString()));
		}
	}

	/**
	 * Returns true only when the local host resolves and its canonical name is non-empty.
	 */
	private boolean checkHostName() {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			String hn = localHost.getCanonicalHostName();
			return !(hn == null || hn.isEmpty());
			}
		catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Copies the HTML file character by character, collecting each run from '<' to '>' as a tag.
	 * Image tags with a relative src become cid references to inline parts. The page and its
	 * images end up in a multipart/related part inside mp.
	 */
	private void addHtml(String html, MimeMultipart mp)
	throws Exception {
		String path = new File(html).getParent();
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(html));
		int value;
		StringBuffer tag = null;
		char cValue;
		BodyPart mbp;
		DataSource fds;
		Vector<BodyPart> imageBody = new Vector<BodyPart>();
		boolean sitag = false;
		StringBuffer sb = new StringBuffer();

		while((value = bis.read()) != -1){
			cValue = (char) value;
			if(cValue == '<'){
				sitag = true;
				tag = new StringBuffer();
			}
			if(sitag){
				tag.append(cValue);
				if(cValue == '>'){
					String sTag = tag.toString();
					sitag = false;
					int x = sTag.indexOf("src=");
					if((sTag.startsWith("<img") || sTag.startsWith("<v:imagedata")) && x != -1){
						// The character at x+5 is the first one after src=" and only values
						// starting with '.' are rewritten. For page "/m/p.html" and src="./a.png",
						// img becomes "/m" + "/a.png"; any other src value is copied unchanged.
						if(sTag.substring(x+5,x+6).equals(".")){
							int y = sTag.indexOf("\"",x+5);                            
							String inizio = sTag.substring(0,x+5);
							String img = path + sTag.substring(x+6,y);
							String fine = sTag.substring(y);
							fds = new FileDataSource(img);
							mbp = new MimeBodyPart();
							mbp.setDataHandler(new DataHandler(fds));
							// The part's toString() value is used both in Content-ID and in the
							// cid reference, so the tag and the image part match.
							mbp.setHeader("Content-ID","<"+mbp.toString()+">");
							imageBody.add(mbp);
							sb.append(inizio+"cid:"+mbp.toString()+fine);
						} else {
							sb.append(sTag);
						}
					} else {
						sb.append(sTag);
					}
				}    
			} else {
				sb.append(cValue);
			}
		}
		bis.close();
		//html Body
		MimeMultipart multi = new MimeMultipart();
		BodyPart bp = new MimeBodyPart();
		bp.setContent(sb.toString(), "text/html; charset=utf-8");
		multi.addBodyPart(bp);
		multi.setSubType("related");
		for(int i = 0; i < imageBody.size(); i++){
			multi.addBodyPart(imageBody.elementAt(i));
		}
		BodyPart bp2 = new MimeBodyPart();
		bp2.setContent(multi);
		mp.addBodyPart(bp2);
	}
	/**
	 * Works like addHtml on an in-memory string, except that every img or v:imagedata src value is
	 * used as a file path exactly as written, with no '.' check or base directory.
	 */
	private void addHtmlTxt(String html, MimeMultipart mp)
	throws Exception {
		StringBuffer tag = null;
		BodyPart mbp;
		DataSource fds;
		Vector<BodyPart> imageBody = new Vector<BodyPart>();
		boolean sitag = false;
		StringBuffer sb = new StringBuffer();

		for(char cValue : html.toCharArray()){
			if(cValue == '<'){
				sitag = true;
				tag = new StringBuffer();
			}
			if(sitag){
				tag.append(cValue);
				if(cValue == '>'){
					String sTag = tag.toString();
					sitag = false;
					int x = sTag.indexOf("src=");
					if((sTag.startsWith("<img") || sTag.startsWith("<v:imagedata")) && x != -1){
						int y = sTag.indexOf("\"",x+5);                            
						String inizio = sTag.substring(0,x+5);
						String img = sTag.substring(x+5,y);
						String fine = sTag.substring(y);
						fds = new FileDataSource(new File(img));
						mbp = new MimeBodyPart();
						((MimeBodyPart)mbp).attachFile(new File(img));
						mbp.setHeader("Content-ID","<"+mbp.toString()+">");
						imageBody.add(mbp);
						sb.append(inizio+"cid:"+mbp.toString()+fine);
					} else {
						sb.append(sTag);
					}
				}    
			} else {
				sb.append(cValue);
			}
		}
		//html Body
		MimeMultipart multi = new MimeMultipart();
		MimeBodyPart bp = new MimeBodyPart();
		bp.setContent(sb.toString(), "text/html; charset=utf-8");
		multi.addBodyPart(bp);
		multi.setSubType("related");
		for(int i = 0; i < imageBody.size(); i++){
			multi.addBodyPart(imageBody.elementAt(i));
		}
		BodyPart bp2 = new MimeBodyPart();
		bp2.setContent(multi);
		mp.addBodyPart(bp2);
	}

	/**
	 * Appends by renaming the log to "<log>.old", copying its lines into a fresh log with CRLF
	 * endings, adding text as the last line, then deleting the copy. A missing log is created
	 * first, so the rename always has a source. Errors are only printed.
	 */
	private synchronized void writeLog(String text){
		try{
			File fl = new File(this.log);
			File flo = new File(this.log+".old");
			if(flo.exists())
				flo.delete();
			if(!fl.exists())
				fl.createNewFile();
			fl.renameTo(new File(this.log+".old"));
			RandomAccessFile raf = new RandomAccessFile(this.log+".old","r");
			File fx = new File(log);
			if(!fx.exists())
				fx.createNewFile();
			FileWriter fw = new FileWriter(log);
			String linea = null;
			for(;;){
				if((linea = raf.readLine()) == null)
					break;
				fw.write(linea + "\r\n");
			}
			fw.write(text + "\r\n");
			fw.flush();
			fw.close();
			raf.close();
			new File(this.log+".old").delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the input path unchanged unless compression is on. Otherwise it writes "<trimmed
	 * path>.zip", replacing any earlier contents, with a single entry named after the file, and
	 * returns that path.
	 */
	private String zipFile(String file) throws IOException{
		if(!this.cpr)
			return file;
		String file1 = file.trim()+".zip";
		File inpF = new File(file);
		// The whole file is read into one array sized by its length, so the file must fit in an
		// int-sized buffer.
		byte[] arrb = new byte[(int)inpF.length()];
		File outF = new File(file1);
		if(!outF.exists())
			outF.createNewFile();
		DataInputStream dis = new DataInputStream(new FileInputStream(inpF));
		ZipOutputStream zoe = new ZipOutputStream(new FileOutputStream(outF));
		CheckedOutputStream cos = new CheckedOutputStream(zoe,new CRC32());
		ZipEntry ze = new ZipEntry(inpF.getName());
		zoe.putNextEntry(ze);
		dis.readFully(arrb);
		cos.write(arrb);
		cos.flush();
		zoe.closeEntry();
		// Closing the checked stream also closes the zip stream beneath it and finishes the
		// archive.
		cos.close();
		dis.close();
		return file1;
	}
	public synchronized void addMailEventListener(MailEventListener listener){
		eventListeners.add(listener);
	}

	public synchronized void removeMailEventListener(MailEventListener listener){
		eventListeners.remove(listener);
	}

	/**
	 * Dispatches to a snapshot of the listeners, so a listener may add or remove listeners during
	 * dispatch. Listeners run on the thread that called sendMail.
	 */
	protected void fireMailEvent(MailSendEvent mailEvent){
		Object[] listeners = eventListeners.toArray();
		for (Object listener : listeners){
			((MailEventListener) listener).mailSendEvent(mailEvent);
		}
	}
	
	private void trustSSL()
	throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] trustAllCerts = new TrustManager[]{
          new X509ExtendedTrustManager() {
              public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws java.security.cert.CertificateException {
              }

              public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws java.security.cert.CertificateException {
              }

              public X509Certificate[] getAcceptedIssuers() {
                  return null;
              }

              @Override
              public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
                  
              }

              @Override
              public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
                  
              }

              @Override
              public void checkClientTrusted(X509Certificate[] x509Certificates, String s, javax.net.ssl.SSLEngine sslEngine) throws CertificateException {
                  
              }

              @Override
              public void checkServerTrusted(X509Certificate[] x509Certificates, String s, javax.net.ssl.SSLEngine sslEngine) throws CertificateException {
                  
              }
          }
        };
	
	    SSLContext sslContext = SSLContext.getInstance("SSL");
	    sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
	}
}
