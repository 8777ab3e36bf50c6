package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.customwidgets.SubfileDecoration;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File video (display file) letto dal suo XML nella cartella del repository.<br>
 * Struttura dell'XML (i valori delle parole chiave nei nodi VALUE, gli indicatori in INDI a
 * gruppi di tre caratteri: "N90", " 31", " OR"):
 * 
 * <pre>
 * &lt;FILE&gt;
 *   &lt;NAME&gt;nome&lt;/NAME&gt;
 *   &lt;DSPSIZ&gt;24 80&lt;/DSPSIZ&gt;                          righe e colonne (default 24 80)
 *   &lt;KEY&gt;&lt;VALUE&gt;CA03&lt;/VALUE&gt;&lt;RESP&gt;03&lt;/RESP&gt;&lt;TEXT&gt;&lt;VALUE&gt;'Fine'&lt;/VALUE&gt;&lt;/TEXT&gt;&lt;/KEY&gt;   tasti di tutti i record
 *   &lt;RECORD&gt;
 *     &lt;NAME&gt;nome&lt;/NAME&gt;
 *     &lt;TYPE&gt;SFL | SFLCTL&lt;/TYPE&gt;                  assente per i record normali
 *     &lt;SFL&gt;record del subfile&lt;/SFL&gt;&lt;SFLPAG&gt;righe per pagina&lt;/SFLPAG&gt;   record di controllo
 *     &lt;WINDOW&gt;riga colonna righe colonne&lt;/WINDOW&gt;   record in finestra
 *     &lt;KEY&gt;&lt;VALUE&gt;parola chiave&lt;/VALUE&gt;&lt;INDI&gt;..&lt;/INDI&gt;&lt;RESP&gt;..&lt;/RESP&gt;&lt;TEXT&gt;..&lt;/TEXT&gt;&lt;/KEY&gt;
 *        (CFnn, CAnn, ROLLUP, ROLLDOWN, OVERLAY, FRCDTA, SFLDSP, SFLDSPCTL, SFLCLR...)
 *     &lt;FIELD&gt;NAME, INDI, SCOPE, ROW, COLUMN, LEN, DEC, EDTCDE, EDTWRD, DFT, TEXT, VALUES,
 *        RANGE, ERRMSG, DSPATR, COLOR, CHECK, KEY (vedi VideoField)&lt;/FIELD&gt;
 *   &lt;/RECORD&gt;
 * &lt;/FILE&gt;
 * </pre>
 * 
 * L'immagine di ogni record scambiata con il sistema e' l'area indicatori 01-99 seguita dai
 * campi non costanti nell'ordine dell'XML (AS400RecordBuffer).
 */
public class VideoFile {
	/* Nome e libreria del file */
	private String videoName = null, fileLibName = null;
	/* Dimensioni del video */
	private int videoRows = 24, videoCols = 80;
	/* Record del file */
	private LinkedHashMap<String, VideoRecord> records = null;
	/* Tasti funzionali validi per tutti i record e tra questi i CAnn */
	private Vector<VideoAttribute> fileKeys = null;
	/**
	 * Subset of fileKeys whose VALUE starts with CA. loadKeyword fills it while the file-level KEY
	 * nodes are read.
	 */
	private Set<VideoAttribute> noDataKeys = null;
	/* Gestore dei video */
	private VideoManager manager = null;
	/* Posizione del cursore (riga e colonna del campo con il fuoco) */
	private int dsRow = 0, dsCol = 0;

	protected VideoFile(VideoManager manager) {
		this.manager = manager;
		records = new LinkedHashMap<String, VideoRecord>();
		fileKeys = new Vector<VideoAttribute>();
		noDataKeys = new HashSet<VideoAttribute>();
	}

	/**
	 * Carica il file video dal suo XML
	 * 
	 * @param url URL file XML
	 * @param manager VideoManager gestore dei video (anche null)
	 * @param libName String libreria del file
	 * @return VideoFile
	 * @throws IntViewException
	 */
	public static VideoFile loadFromXML(URL url, VideoManager manager, String libName) throws IntViewException {
		VideoFile vf = new VideoFile(manager);
		vf.fileLibName = libName;
		try (InputStream is = url.openStream()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so parsing reads only the
			// document itself. If the parser does not support a feature, setFeature throws, and
			// the load fails with the file error message below.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(is);
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeName().equals("NAME"))
					vf.videoName = n.getTextContent().trim();
				else if (n.getNodeName().equals("DSPSIZ")) {
					// The text is split on any run of whitespace, so "24   80" gives 24 rows and
					// 80 columns. Fewer than two numbers, or text that is not a number, throws,
					// and the whole load fails.
					String[] s = n.getTextContent().trim().split("\\s+");
					vf.videoRows = Integer.parseInt(s[0]);
					vf.videoCols = Integer.parseInt(s[1]);
				} else if (n.getNodeName().equals("KEY")) {
					VideoAttribute va = VideoRecord.loadKeyword(n.getChildNodes(), VideoAttributeType.FILE, vf.noDataKeys);
					if (va != null)
						vf.fileKeys.add(va);
				}
			}
			// Records are read in a second pass. A RECORD placed before NAME, DSPSIZ or KEY in the
			// XML still finds the file's final name, size and keys.
			for (int i = 0; i < nl.getLength(); i++) {
				if (nl.item(i).getNodeName().equals("RECORD")) {
					VideoRecord vr = VideoRecord.loadFromXML(nl.item(i).getChildNodes(), vf);
					// If two records share a name, the later one replaces the earlier. It keeps
					// the earlier one's position in iteration order.
					vf.records.put(vr.getRecordName(), vr);
				}
			}
			// Linking waits until every record is loaded, so a control record can name a subfile
			// record that appears later in the XML.
			for (VideoRecord vr : vf.records.values())
				vr.linkSubfile();
			return vf;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.fileload"), url), e);
		}
	}

	public String getVideoName() {
		return videoName;
	}

	public String getFileLibName() {
		return fileLibName;
	}

	public VideoManager getManager() {
		return manager;
	}

	public int getVideoRows() {
		return videoRows;
	}

	public int getVideoCols() {
		return videoCols;
	}

	/**
	 * Record del file
	 * 
	 * @param name String nome del record
	 * @return VideoRecord, null se il file non lo contiene
	 */
	public VideoRecord getRecord(String name) {
		// Record names are stored trimmed, so a name padded with blanks by the system still finds
		// its record.
		return records.get(name == null ? null : name.trim());
	}

	/**
	 * Record del file nell'ordine dell'XML
	 * 
	 * @return Collection
	 */
	public Collection<VideoRecord> getRecords() {
		// This is the map's live view, in insertion order, not a copy.
		return records.values();
	}

	public Vector<VideoAttribute> getFileKeys() {
		return fileKeys;
	}

	/**
	 * Tasti CAnn del file (non restituiscono i dati digitati)
	 * 
	 * @return Set
	 */
	protected Set<VideoAttribute> getNoDataKeys() {
		return noDataKeys;
	}

	/**
	 * Barra di scorrimento del subfile di questo file in video, se c'e'
	 * 
	 * @return SubfileDecoration, null se nessun subfile del file e' in video
	 */
	public SubfileDecoration getSflDecoration() {
		if (manager == null)
			return null;
		// Only screen records are searched, so a subfile shown in a window gives no decoration.
		// The first match wins, and each call builds a new decoration.
		for (VideoRecord vr : manager.getScreenRecords())
			if (vr.getFather() == this && vr.isSflShown())
				return new SubfileDecoration(vr, vr.getSflArea(videoCols));
		return null;
	}

	/**
	 * Registra la posizione del cursore sul campo
	 * 
	 * @param vf VideoField campo con il fuoco
	 */
	public void setDSRowCol(VideoField vf) {
		// Only the field's starting row and column are kept.
		dsRow = vf.getFieldCoordinates().getRowIni();
		dsCol = vf.getFieldCoordinates().getColIni();
	}

	public int getDSRow() {
		return dsRow;
	}

	public int getDSCol() {
		return dsCol;
	}

	/**
	 * Chiusura di tutti i record
	 */
	protected void close() {
		for (VideoRecord vr : records.values())
			vr.close();
	}
}
