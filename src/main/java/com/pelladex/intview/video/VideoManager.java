package com.pelladex.intview.video;

import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.manager.IntViewVideo;
import com.pelladex.intview.network.VideoNetworkClient;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;

/**
 * Gestore dei video: file video aperti, record in video (con OVERLAY) e in finestra, record
 * attivo e griglia dei campi in video per riga e colonna.
 */
public class VideoManager {
	/* Video dell'applicazione e sua area principale */
	private IntViewVideo manager = null;
	private Canvas canvas = null;
	/* File aperti per nome */
	private LinkedHashMap<String, VideoFile> files = null;
	/* Record in video e nella finestra corrente */
	private Vector<VideoRecord> screenRecords = null;
	/**
	 * Cleared whenever a record that is not in a window is loaded.
	 */
	private Vector<VideoRecord> windowRecords = null;
	/* Record attivo (ultimo emesso) */
	private VideoRecord activeRecord = null;
	/* Campi in video per riga e colonna */
	private VideoField[][] videoFields = null;

	public VideoManager(IntViewVideo manager, Canvas canvas) {
		this.manager = manager;
		this.canvas = canvas;
		files = new LinkedHashMap<String, VideoFile>();
		screenRecords = new Vector<VideoRecord>();
		windowRecords = new Vector<VideoRecord>();
		videoFields = new VideoField[0][0];
	}

	/**
	 * Apre un file video: lo scarica dal repository nella cartella locale (se il repository non
	 * risponde usa la copia locale) e lo carica
	 * 
	 * @param locale Locale lingua del sistema
	 * @param srv String server repository
	 * @param srvPort int porta del repository
	 * @param repositoryPath URL cartella locale dei file video
	 * @param fileName String nome del file
	 * @param recordName String record richiesto
	 * @param libName String libreria del file
	 * @return VideoFile
	 * @throws IntViewException
	 */
	public VideoFile addVideo(Locale locale, String srv, int srvPort, URL repositoryPath, String fileName, String recordName,
			String libName) throws IntViewException {
		// The cache key is the file name exactly as passed. An open file is returned without
		// contacting the repository, whatever libName is.
		VideoFile vf = files.get(fileName);
		if (vf != null)
			return vf;
		URL url = null;
		try {
			// If the download fails for any reason, the local copy <fileName>.xml under
			// repositoryPath is used. When that copy is missing too, the download exception
			// becomes the cause.
			url = new VideoNetworkClient().getVideo(fileName, libName, locale, srv, srvPort, repositoryPath);
		} catch (Exception e) {
			try {
				url = new URL(repositoryPath, fileName.trim() + ".xml");
				// Only a file: URL converts to a File. Any other scheme throws here and counts as
				// no local copy.
				if (!new File(url.toURI()).isFile())
					url = null;
			} catch (Exception e1) {
				url = null;
			}
			if (url == null)
				throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.fileload"), fileName), e);
		}
		// Outside the fallback, so an unreadable or malformed XML throws and the file is not
		// cached.
		vf = VideoFile.loadFromXML(url, this, libName);
		files.put(fileName, vf);
		return vf;
	}

	/**
	 * Chiude un file video e toglie i suoi record dal video
	 * 
	 * @param fileName String nome del file
	 * @return VideoFile chiuso, null se non era aperto
	 */
	public VideoFile removeVideo(String fileName) {
		VideoFile vf = files.remove(fileName);
		if (vf == null)
			return null;
		// The closed file's records are removed before buildGrid, so the grid keeps no field of
		// that file.
		screenRecords.removeIf(r -> r.getFather() == vf);
		windowRecords.removeIf(r -> r.getFather() == vf);
		if (activeRecord != null && activeRecord.getFather() == vf)
			activeRecord = null;
		vf.close();
		buildGrid();
		return vf;
	}

	/**
	 * Carica un record inviato dal sistema (OUTPUT, INPUTWAIT). I record di subfile vanno al loro
	 * numero relativo; gli altri diventano il record attivo e vanno in video: senza OVERLAY
	 * cancellano il video, con OVERLAY solo i record sulle stesse righe.
	 * 
	 * @param buffer AS400GenericBuffer messaggio del sistema
	 * @return boolean true se il record ha FRCDTA attivo (da mostrare subito)
	 * @throws IntViewException
	 */
	public boolean loadRecord(AS400GenericBuffer buffer) throws IntViewException {
		VideoRecord vr = getRecord(buffer.getFileVideoName(), buffer.getRecordVideoName());
		vr.loadOutput(buffer.getRecordData(), buffer.getRrn());
		// Subfile images only update stored data. Screen, window, active record and grid stay as
		// they were.
		if (vr.getRecordType() == VideoRecordType.SUBFILE)
			return false;
		// A full-screen record removes any window. A window record leaves the screen records
		// beneath it in place.
		Vector<VideoRecord> recs = vr.isInWindow() ? windowRecords : screenRecords;
		if (!vr.isInWindow())
			windowRecords.clear();
		// Removed first, so writing the same record again moves it to the end instead of listing
		// it twice.
		recs.remove(vr);
		if (!vr.isActive(VideoAttributeType.RECORD_OVERLAY))
			recs.clear();
		else {
			// Closed row ranges that share at least one row overlap: 5-10 and 10-12 overlap, 5-9
			// and 10-12 do not. The range {0,-1} overlaps nothing.
			int[] rr = vr.getRowRange();
			recs.removeIf(r -> {
				int[] o = r.getRowRange();
				return o[0] <= rr[1] && rr[0] <= o[1];
			});
		}
		recs.add(vr);
		activeRecord = vr;
		buildGrid();
		return vr.isActive(VideoAttributeType.RECORD_FRCDTA);
	}

	private VideoRecord getRecord(String fileName, String recordName) throws IntViewException {
		VideoFile vf = files.get(fileName);
		VideoRecord vr = vf == null ? null : vf.getRecord(recordName);
		if (vr == null)
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.recnotfound"), fileName, recordName), null);
		return vr;
	}

	/**
	 * Immagine di un record del subfile (CHAIN)
	 * 
	 * @param buffer AS400GenericBuffer richiesta (file, record, numero relativo)
	 * @return byte[] immagine, vuota se il record non esiste
	 * @throws IntViewException
	 */
	public byte[] chainRecord(AS400GenericBuffer buffer) throws IntViewException {
		return getRecord(buffer.getFileVideoName(), buffer.getRecordVideoName()).chain(buffer.getRrn());
	}

	/**
	 * Prossimo record modificato del subfile (READC)
	 * 
	 * @param buffer AS400GenericBuffer richiesta (file, record del subfile)
	 * @return byte[] immagine, vuota quando non ci sono altri record modificati
	 * @throws IntViewException
	 */
	public byte[] readcRecord(AS400GenericBuffer buffer) throws IntViewException {
		return getRecord(buffer.getFileVideoName(), buffer.getRecordVideoName()).readc();
	}

	/**
	 * Imposta gli indicatori del record attivo (READ)
	 * 
	 * @param inds char[] indicatori 01-99
	 * @throws IntViewException
	 */
	public void setActiveRecordInd(char[] inds) throws IntViewException {
		Ind in = new Ind(IndType.NORMAL);
		in.setInds(inds);
		activeRecord.setInd(in);
		buildGrid();
	}

	/**
	 * Ricarica il record attivo (cambio di pagina del subfile)
	 * 
	 * @throws IntViewException
	 */
	public void reloadRecord() throws IntViewException {
		activeRecord.loadSflPage();
		buildGrid();
	}

	/**
	 * Costruisce la griglia dei campi in video: quelli della finestra se il record attivo e' in
	 * finestra, altrimenti quelli dei record in video
	 */
	private void buildGrid() {
		// The grid takes the largest DSPSIZ among open files. With no file open it is 0x0 and no
		// field gets a cell.
		int rows = 0, cols = 0;
		for (VideoFile vf : files.values()) {
			rows = Math.max(rows, vf.getVideoRows());
			cols = Math.max(cols, vf.getVideoCols());
		}
		videoFields = new VideoField[rows][cols];
		// When the active record is in a window, only window fields are placed, and screen fields
		// under the window get no cell.
		Vector<VideoRecord> recs = activeRecord != null && activeRecord.isInWindow() ? windowRecords : screenRecords;
		for (VideoRecord r : recs)
			for (VideoField vf : r.getShownFields()) {
				VideoCoordinate c = vf.getFieldCoordinates();
				// Coordinates are 1-based, so row 1, column 1 goes to videoFields[0][0]. Fields
				// starting at row or column 0, or beyond the grid, are skipped. A later record
				// overwrites an earlier field that starts on the same cell.
				if (c.getRowIni() > 0 && c.getRowIni() <= rows && c.getColIni() > 0 && c.getColIni() <= cols)
					videoFields[c.getRowIni() - 1][c.getColIni() - 1] = vf;
			}
	}

	public VideoField[][] getVideoFields() {
		return videoFields;
	}

	public VideoRecord getActiveRecord() {
		return activeRecord;
	}

	/**
	 * Record in video (non in finestra)
	 * 
	 * @return Vector
	 */
	public Vector<VideoRecord> getScreenRecords() {
		return screenRecords;
	}

	/**
	 * Campo a cui appartiene il controllo
	 * 
	 * @param c Control controllo (o parte di un controllo composto)
	 * @return VideoField, null se il controllo non e' di un campo in video
	 */
	public VideoField getFieldByControl(Control c) {
		// A control matches the field's internal widget or any direct child of it (composite
		// widgets). Only one parent level is checked.
		for (VideoField[] row : videoFields)
			for (VideoField vf : row)
				if (vf != null && vf.getCustomWidgetAttached() != null) {
					Control w = vf.getCustomWidgetAttached().getInternalWidget();
					if (w != null && (w == c || (c != null && w == c.getParent())))
						return vf;
				}
		return null;
	}

	public IntViewVideo getManager() {
		return manager;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Chiusura di tutti i file
	 */
	public void close() {
		for (VideoFile vf : files.values())
			vf.close();
		files.clear();
		screenRecords.clear();
		windowRecords.clear();
		activeRecord = null;
	}
}
