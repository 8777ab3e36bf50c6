package com.pelladex.intview.video;

import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.MoveCursorType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.listeners.PostListener;
import com.pelladex.intview.manager.IntViewVideo;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Record di un file video: campi, parole chiave condizionate dagli indicatori, tasti funzionali,
 * subfile (record SFL con le immagini per numero relativo, record SFLCTL con la pagina in video)
 * e finestre.<br>
 * Come Listener riceve i tasti premuti sul video: Invio e i tasti funzionali abilitati inviano il
 * record al sistema (post), Pagina giu'/su scorrono il subfile.
 */
public class VideoRecord implements Listener {
	/* Nome, tipo e file del record */
	private String recordName = null;
	private VideoRecordType recordType = VideoRecordType.NORMAL;
	private VideoFile father = null;
	/* Campi nell'ordine dell'XML */
	private Vector<VideoField> fields = null;
	/* Parole chiave del record */
	private Vector<VideoAttribute> attributes = null;
	/* Tasti CAnn: non restituiscono i dati digitati */
	private Set<VideoAttribute> noDataKeys = null;
	/* Finestra (null se il record non e' in finestra) */
	private VideoCoordinate windowCoor = null;
	/* Prima riga dei campi */
	private int initialRow = 0;
	/* Buffer dei dati scambiati con il sistema */
	private AS400RecordBuffer asRecBuf = null;
	/* Subfile: nome del record SFL, righe per pagina, record SFL collegato */
	private String sflName = null;
	/**
	 * 0 when SFLPAG is missing; isSflShown then stays false and no page is built.
	 */
	private int sflPag = 0;
	private VideoRecord sflRecord = null;
	/* Record SFL: numero di record caricati */
	private int sflCount = 0;
	/* Record SFL: ultimo record letto da READC; record SFLCTL: primo record della pagina e campi della pagina */
	private int sflPageStart = 1;
	/**
	 * 0 makes the next READC start from relative record 1.
	 */
	private int readcPos = 0;
	private Vector<VideoField> sflFields = null;
	/* Ascoltatori degli invii */
	private Vector<PostListener> postListeners = null;
	/* Tasto dell'ultimo invio (null = Invio) */
	private VideoAttribute pressedKey = null;

	protected VideoRecord(VideoFile father) {
		this.father = father;
		fields = new Vector<VideoField>();
		attributes = new Vector<VideoAttribute>();
		noDataKeys = new HashSet<VideoAttribute>();
		sflFields = new Vector<VideoField>();
		postListeners = new Vector<PostListener>();
	}

	/**
	 * Carica il record dai nodi XML
	 * 
	 * @param input NodeList nodi del record
	 * @param father VideoFile file del record
	 * @return VideoRecord
	 * @throws IntViewException
	 */
	public static VideoRecord loadFromXML(org.w3c.dom.NodeList input, VideoFile father) throws IntViewException {
		VideoRecord vr = new VideoRecord(father);
		try {
			// Prima il tipo e le parole chiave, che servono al caricamento dei campi
			for (int i = 0; i < input.getLength(); i++) {
				org.w3c.dom.Node n = input.item(i);
				String v = n.getTextContent().trim();
				switch (n.getNodeName()) {
				case "NAME":
					vr.recordName = v;
					break;
				case "TYPE":
					// Any TYPE other than SFL or SFLCTL is treated as a normal record.
					vr.recordType = v.equals("SFL") ? VideoRecordType.SUBFILE
							: v.equals("SFLCTL") ? VideoRecordType.SUBFILE_CONTROL : VideoRecordType.NORMAL;
					break;
				case "SFL":
					vr.sflName = v;
					break;
				case "SFLPAG":
					vr.sflPag = Integer.parseInt(v);
					break;
				case "WINDOW":
					// Four whitespace-separated numbers: row, column, rows, columns, for example
					// "5 10 8 40".
					String[] s = v.split("\\s+");
					vr.windowCoor = new VideoCoordinate(Integer.parseInt(s[0]), Integer.parseInt(s[1]),
							Integer.parseInt(s[2]), Integer.parseInt(s[3]));
					break;
				case "KEY":
					VideoAttribute va = loadKeyword(n.getChildNodes(), VideoAttributeType.RECORD, vr.noDataKeys);
					if (va != null)
						vr.attributes.add(va);
					break;
				case "FIELD":
					for (int j = 0; j < n.getChildNodes().getLength(); j++) {
						org.w3c.dom.Node c = n.getChildNodes().item(j);
						if (c.getNodeName().equals("ROW")) {
							// initialRow ends up as the smallest ROW among the fields. It stays 0
							// only when no field has a ROW.
							int r = Integer.parseInt(c.getTextContent().trim());
							vr.initialRow = vr.initialRow == 0 ? r : Math.min(vr.initialRow, r);
						}
					}
					break;
				}
			}
			for (int i = 0; i < input.getLength(); i++)
				if (input.item(i).getNodeName().equals("FIELD"))
					vr.fields.add(VideoField.loadFromXML(input.item(i).getChildNodes(), vr));
			// Buffer fields follow the XML field order, and this order sets the layout of the
			// record image exchanged with the system.
			vr.buildBuffer();
			return vr;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.recload"), vr.recordName), e);
		}
	}

	/**
	 * Carica una parola chiave di record o di file
	 * 
	 * @param nl NodeList nodi della parola chiave (VALUE, INDI, RESP, TEXT)
	 * @param level int livello (VideoAttributeType.RECORD o FILE)
	 * @param noDataKeys Set in cui registrare i tasti CAnn (anche null)
	 * @return VideoAttribute, null se la parola chiave non e' gestita
	 */
	protected static VideoAttribute loadKeyword(org.w3c.dom.NodeList nl, int level, Set<VideoAttribute> noDataKeys) {
		VideoAttribute va = new VideoAttribute();
		String value = null;
		for (int j = 0; j < nl.getLength(); j++) {
			org.w3c.dom.Node n = nl.item(j);
			if (n.getNodeName().equals("VALUE"))
				value = n.getTextContent().trim();
			else if (n.getNodeName().equals("INDI"))
				va.setAttrInd(n.getTextContent());
			else if (n.getNodeName().equals("RESP"))
				va.setIndResp(n.getTextContent().trim());
			else if (n.getNodeName().equals("TEXT"))
				va.setAttrText(new AS400TextConverter().removeApex(n.getTextContent().trim()));
		}
		// A missing VALUE, or one not known at this level, drops the keyword. It is then neither
		// returned nor registered as a CA key.
		VideoAttributeType t = value == null ? null : VideoAttributeType.getAttributeByString(value, level);
		if (t == null)
			return null;
		va.setAttrType(t);
		// Any recognized VALUE starting with CA, such as CA03, becomes a key that returns no typed
		// data.
		if (value.startsWith("CA") && noDataKeys != null)
			noDataKeys.add(va);
		return va;
	}

	/**
	 * Collega il record di controllo al suo subfile
	 */
	protected void linkSubfile() {
		// sflRecord stays null for non-control records, for control records without SFL, and when
		// SFL names no record of the file.
		if (recordType == VideoRecordType.SUBFILE_CONTROL && sflName != null)
			sflRecord = father.getRecord(sflName);
	}

	/**
	 * Costruisce un buffer vuoto con i campi del record
	 */
	private void buildBuffer() {
		// A fresh buffer drops every stored subfile image, which is how SFLCLR empties the
		// subfile. sflCount returns to 0.
		asRecBuf = new AS400RecordBuffer(VideoBufferType.GENERIC);
		for (VideoField vf : fields)
			asRecBuf.addField(vf);
		sflCount = 0;
	}

	/**
	 * Carica i dati inviati dal sistema. Un record di subfile memorizza l'immagine al suo numero
	 * relativo; gli altri aggiornano campi e attributi (un record di controllo anche la pagina del
	 * subfile).
	 * 
	 * @param data byte[] immagine del record
	 * @param rrn int numero relativo (record di subfile)
	 * @throws IntViewException
	 */
	protected void loadOutput(byte[] data, int rrn) throws IntViewException {
		if (recordType == VideoRecordType.SUBFILE) {
			// Each subfile image is kept at its relative record number. sflCount is the highest
			// number written, so after writing 1 and 5 the count is 5 and the gap counts as
			// loaded.
			asRecBuf.loadData(data, rrn);
			sflCount = Math.max(sflCount, rrn);
			return;
		}
		asRecBuf.loadData(data, 0);
		// A new output clears the last pressed key, so it reads as Enter until the next post.
		pressedKey = null;
		evaluate();
		if (recordType == VideoRecordType.SUBFILE_CONTROL && sflRecord != null) {
			// SFLCLR empties the subfile before the page is rebuilt, so the page below starts from
			// an empty subfile.
			if (isActive(VideoAttributeType.RECORD_SFLCLR))
				sflRecord.buildBuffer();
			// I record del subfile non risultano piu' modificati
			for (int i = 1; i <= sflRecord.sflCount; i++)
				sflRecord.asRecBuf.setFieldValue("IV$$RECMOD", "0", i);
			// READC starts again from the first record after each write of the control record, and
			// the page goes back to record 1 unless SFLRCDNBR says otherwise.
			sflRecord.readcPos = 0;
			sflPageStart = 1;
			for (VideoField vf : fields) {
				VideoAttribute va = vf.getAttributes().get(VideoAttributeType.FIELD_SFLRCDNBR);
				if (va != null && va.isActive() && vf.isFieldEnabled()) {
					// SFLRCDNBR selects the page holding that record: with SFLPAG 10, record 23
					// gives page start 21. When several such fields are active and enabled, the
					// last one wins.
					int r = new java.math.BigDecimal(vf.getFieldRawValue().trim()).intValue();
					if (r > 0 && sflPag > 0)
						sflPageStart = ((r - 1) / sflPag) * sflPag + 1;
				}
			}
			loadSflPage();
		}
	}

	/**
	 * Imposta gli indicatori del record (READ) e aggiorna attributi e campi
	 * 
	 * @param in Ind indicatori 01-99
	 * @throws IntViewException
	 */
	protected void setInd(Ind in) throws IntViewException {
		// Position 0 holds the record's own image; subfile images sit at their relative record
		// numbers.
		asRecBuf.setInd0199(in, 0);
		evaluate();
		loadSflPage();
	}

	/**
	 * Attiva le parole chiave secondo gli indicatori e carica i valori dei campi
	 */
	private void evaluate() throws IntViewException {
		Ind in = asRecBuf.getInd0199(0);
		for (VideoAttribute va : attributes)
			va.setActive(va.getAttrInd() == null || va.getAttrInd().trim().isEmpty() || in.evaluate(va.getAttrInd()));
		// File keys are shared by every record of the file, so each evaluate resets their state
		// from this record's indicators.
		for (VideoAttribute va : father.getFileKeys())
			va.setActive(va.getAttrInd() == null || va.getAttrInd().trim().isEmpty() || in.evaluate(va.getAttrInd()));
		for (VideoField vf : fields)
			vf.setOutput(asRecBuf);
	}

	/**
	 * Costruisce i campi della pagina del subfile in video
	 */
	protected void loadSflPage() throws IntViewException {
		// Cleared first, so a page that is no longer shown leaves no subfile fields behind.
		sflFields.clear();
		if (!isSflShown())
			return;
		int lines = sflRecord.getSflLines();
		// The loop stops at the page size or at the last loaded record. With SFLPAG 10, page start
		// 21 and 25 records loaded, 5 records are shown.
		for (int k = 0; k < sflPag && sflPageStart + k <= sflRecord.sflCount; k++) {
			for (VideoField vf : sflRecord.fields) {
				// Record k of the page is moved down by k times the lines of one subfile record.
				VideoField c = vf.cloneField(sflPageStart + k, k * lines, 0);
				c.setOutput(sflRecord.asRecBuf);
				// Un campo solo di input mostra quanto digitato nel record (ritorno su una pagina gia' vista)
				if (c.getScope() == VideoFieldScope.INPUT && sflRecord.isTyped(sflPageStart + k))
					c.setFieldValue(sflRecord.asRecBuf.getFieldValue(c.getFieldName(), sflPageStart + k).toString());
				sflFields.add(c);
			}
		}
	}

	/**
	 * Indica se nel record del subfile e' stato digitato qualcosa (IV$$RECMOD acceso)
	 */
	private boolean isTyped(int rrn) {
		try {
			return "1".equals(asRecBuf.getFieldValue("IV$$RECMOD", rrn).toString().trim());
		} catch (IntViewException e) {
			return false;
		}
	}

	/**
	 * Righe occupate da un record del subfile
	 */
	private int getSflLines() {
		int max = initialRow;
		for (VideoField vf : fields)
			max = Math.max(max, vf.getFieldCoordinates().getRowEnd());
		// A subfile record takes at least one line. Fields on rows 8 to 9 with initialRow 8 take 2
		// lines.
		return Math.max(max - initialRow + 1, 1);
	}

	/**
	 * Indica se la pagina del subfile e' in video (SFLDSP attivo e subfile non vuoto)
	 * 
	 * @return boolean
	 */
	public boolean isSflShown() {
		// Needs a linked subfile, SFLPAG above 0, an active SFLDSP and at least one loaded record.
		return recordType == VideoRecordType.SUBFILE_CONTROL && sflRecord != null && sflPag > 0
				&& isActive(VideoAttributeType.RECORD_SFLDSP) && sflRecord.sflCount > 0;
	}

	/**
	 * Area della barra di scorrimento del subfile: a destra dei campi della pagina
	 * 
	 * @param videoCols int colonne del video
	 * @return VideoCoordinate
	 */
	protected VideoCoordinate getSflArea(int videoCols) {
		int col = 0;
		for (VideoField vf : sflRecord.fields)
			col = Math.max(col, vf.getFieldCoordinates().getColIni() + vf.getFieldCoordinates().getNumOfCols());
		col = Math.min(col + 1, videoCols - IntViewEnvironment.DECORATION_COLS + 1);
		return new VideoCoordinate(sflRecord.initialRow, col, sflPag * sflRecord.getSflLines(), IntViewEnvironment.DECORATION_COLS);
	}

	/**
	 * Campi in video: quelli del record (per il controllo del subfile se SFLDSPCTL non lo
	 * esclude) e quelli della pagina del subfile
	 * 
	 * @return Vector
	 */
	public Vector<VideoField> getShownFields() {
		Vector<VideoField> v = new Vector<VideoField>();
		// Without a SFLDSPCTL keyword, the control record's own fields always show. With one, they
		// show only while it is active.
		if (recordType != VideoRecordType.SUBFILE_CONTROL || !hasKeyword(VideoAttributeType.RECORD_SFLDSPCTL)
				|| isActive(VideoAttributeType.RECORD_SFLDSPCTL))
			v.addAll(fields);
		v.addAll(sflFields);
		return v;
	}

	/**
	 * Prima e ultima riga occupate in video (per OVERLAY)
	 * 
	 * @return int[] {prima, ultima}, {0, -1} se il record non occupa righe
	 */
	protected int[] getRowRange() {
		// Fields at row 0 or below do not count.
		int ini = Integer.MAX_VALUE, end = -1;
		for (VideoField vf : getShownFields()) {
			VideoCoordinate c = vf.getFieldCoordinates();
			if (c.getRowIni() > 0) {
				ini = Math.min(ini, c.getRowIni());
				end = Math.max(end, c.getRowEnd());
			}
		}
		// A shown subfile claims its full page height even with fewer records loaded. With
		// initialRow 8, SFLPAG 10 and 2 lines per record, it takes rows 8 to 27.
		if (isSflShown()) {
			ini = Math.min(ini, sflRecord.initialRow);
			end = Math.max(end, sflRecord.initialRow + sflPag * sflRecord.getSflLines() - 1);
		}
		return end < 0 ? new int[] { 0, -1 } : new int[] { ini, end };
	}

	private boolean hasKeyword(VideoAttributeType type) {
		for (VideoAttribute va : attributes)
			if (va.getAttrType() == type)
				return true;
		return false;
	}

	/**
	 * Indica se una parola chiave del record e' attiva
	 * 
	 * @param type VideoAttributeType
	 * @return boolean
	 */
	public boolean isActive(VideoAttributeType type) {
		for (VideoAttribute va : attributes)
			if (va.getAttrType() == type && va.isActive())
				return true;
		return false;
	}

	/**
	 * Tasto attivo del record o del file
	 * 
	 * @param type VideoAttributeType tasto
	 * @return VideoAttribute, null se il tasto non e' abilitato
	 */
	public VideoAttribute getActiveKey(VideoAttributeType type) {
		// A record key is chosen before a file key of the same type.
		for (VideoAttribute va : attributes)
			if (va.getAttrType() == type && va.isActive())
				return va;
		for (VideoAttribute va : father.getFileKeys())
			if (va.getAttrType() == type && va.isActive())
				return va;
		return null;
	}

	/**
	 * Tasti funzionali attivi (F1-F24), prima quelli del record
	 * 
	 * @return Vector
	 */
	public Vector<VideoAttribute> getActiveCmdKeys() {
		Vector<VideoAttribute> v = new Vector<VideoAttribute>();
		Vector<VideoAttribute> all = new Vector<VideoAttribute>(attributes);
		all.addAll(father.getFileKeys());
		// A key is kept only when getActiveKey would choose it. A file key hidden by an active
		// record key of the same type gives no second entry.
		for (VideoAttribute va : all)
			if (va.isActive() && va.getAttrType().getStringValue() != null && va.getAttrType().getStringValue().startsWith("CF")
					&& getActiveKey(va.getAttrType()) == va)
				v.add(va);
		return v;
	}

	/**
	 * Riporta nei campi i valori digitati
	 * 
	 * @param w Widget solo il campo di questo controllo, null per tutti
	 * @return boolean false se un valore non e' valido (il fuoco va sul campo)
	 */
	public boolean synchronizeVideoFields(Widget w) {
		for (VideoField vf : getShownFields()) {
			GenericCustomWidget cw = vf.getCustomWidgetAttached();
			// Only input widgets that still exist are checked. The first invalid value gets the
			// focus and stops the loop.
			if (!(cw instanceof IOCustomWidget) || cw.getInternalWidget() == null || cw.getInternalWidget().isDisposed())
				continue;
			if (w != null && w != cw.getInternalWidget())
				continue;
			if (!((IOCustomWidget) cw).checkWidgetValue(cw.getInternalWidget())) {
				cw.getInternalWidget().setFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Buffer del record. Per l'invio (input true) vi riporta i campi, con gli indicatori di
	 * risposta del tasto premuto accesi e quelli degli altri tasti spenti; i campi della pagina del
	 * subfile vanno nelle immagini del subfile. Con un tasto CAnn i campi non vengono riportati.
	 * 
	 * @param input boolean true per l'invio al sistema
	 * @return AS400RecordBuffer
	 * @throws IntViewException
	 */
	public AS400RecordBuffer getAsRecBuf(boolean input) throws IntViewException {
		if (!input)
			return asRecBuf;
		// Response indicators of every record and file key are turned off, then the pressed key's
		// is turned on. With Enter they all stay off.
		Ind in = asRecBuf.getInd0199(0);
		Vector<VideoAttribute> all = new Vector<VideoAttribute>(attributes);
		all.addAll(father.getFileKeys());
		for (VideoAttribute va : all)
			if (va.getIndResp() != null && !va.getIndResp().isEmpty())
				in.setInd('0', va.getIndResp());
		if (pressedKey != null && pressedKey.getIndResp() != null && !pressedKey.getIndResp().isEmpty())
			in.setInd('1', pressedKey.getIndResp());
		asRecBuf.setInd0199(in, 0);
		// With a CAnn key only the indicators go back. Typed values reach neither the record nor
		// the subfile images.
		if (pressedKey == null || !isNoDataKey(pressedKey)) {
			Vector<VideoField> v = new Vector<VideoField>();
			// Only this record's own fields are taken here; the subfile page clones go to the
			// subfile images through saveSflPage.
			for (VideoField vf : getShownFields())
				if (vf.getFather() == this)
					v.add(vf);
			setInput(v, asRecBuf);
			saveSflPage();
		}
		// Reset so that a READC after this send starts from the first subfile record.
		if (sflRecord != null)
			sflRecord.readcPos = 0;
		return asRecBuf;
	}

	/**
	 * Riporta i valori della pagina del subfile nelle immagini del subfile
	 */
	private void saveSflPage() throws IntViewException {
		if (sflRecord != null)
			setInput(sflFields, sflRecord.asRecBuf);
	}

	/**
	 * Riporta i campi nel buffer: prima quelli nascosti, cosi' la copia nascosta di IV$$RECMOD
	 * non spegne l'indicazione di record modificato data dagli altri campi
	 */
	private static void setInput(Vector<VideoField> v, AS400RecordBuffer buf) throws IntViewException {
		for (VideoField vf : v)
			if (vf.getScope() == VideoFieldScope.HIDDEN)
				vf.setInput(buf);
		for (VideoField vf : v)
			if (vf.getScope() != VideoFieldScope.HIDDEN)
				vf.setInput(buf);
	}

	/**
	 * Indica se il tasto e' un CAnn (del record o del file), che non restituisce i dati
	 */
	private boolean isNoDataKey(VideoAttribute key) {
		return noDataKeys.contains(key) || father.getNoDataKeys().contains(key);
	}

	/**
	 * Immagine di un record del subfile (CHAIN)
	 * 
	 * @param rrn int numero relativo
	 * @return byte[] vuoto se il record non esiste
	 * @throws IntViewException
	 */
	protected byte[] chain(int rrn) throws IntViewException {
		// Relative record numbers run from 1 to the highest loaded. Outside that range an empty
		// image is returned instead of an exception.
		if (rrn < 1 || rrn > sflCount)
			return new byte[0];
		return asRecBuf.getData(rrn);
	}

	/**
	 * Prossimo record modificato del subfile (READC), con IV$$RECMOD acceso
	 * 
	 * @return byte[] vuoto se non ci sono altri record modificati
	 * @throws IntViewException
	 */
	protected byte[] readc() throws IntViewException {
		while (readcPos < sflCount) {
			// The position advances before the read, so each call resumes after the last record
			// returned and never returns it twice before a reset.
			readcPos++;
			try {
				if ("1".equals(asRecBuf.getFieldValue("IV$$RECMOD", readcPos).toString().trim()))
					return asRecBuf.getData(readcPos);
			} catch (IntViewException e) {
				// Formato senza IV$$RECMOD: nessun record risulta modificato
				return new byte[0];
			}
		}
		return new byte[0];
	}

	/**
	 * Mostra la pagina del subfile che inizia dal record indicato, conservando i valori digitati
	 * 
	 * @param rrn int primo record della pagina
	 */
	public void showSflPage(int rrn) {
		// Requests outside the loaded records, or for the page already shown, are ignored.
		if (!isSflShown() || rrn < 1 || rrn > sflRecord.sflCount || rrn == sflPageStart)
			return;
		try {
			// An invalid value keeps the current page. Values of the page being left are saved
			// into the subfile images before moving.
			if (!synchronizeVideoFields(null))
				return;
			saveSflPage();
			sflPageStart = rrn;
		} catch (IntViewException e) {
			setPgmMessage(e.getMessage());
			return;
		}
		// Listeners receive SUBFILE_POST, so they can tell a page change from a send.
		firePost(AS400PostType.SUBFILE_POST);
	}

	/**
	 * Gestione dei tasti premuti sul video
	 */
	public void handleEvent(Event event) {
		// Only key presses in this record's shell are handled.
		if (event.type != SWT.KeyDown || !isMyScreen(event.widget))
			return;
		int key = VideoBuilder.cnvNullKeyCode(event.keyCode);
		if (key == SWT.CR || key == SWT.KEYPAD_CR) {
			// doit false stops the widget's own handling of the key.
			event.doit = false;
			post(null);
		} else if (key >= SWT.F1 && key <= SWT.F12) {
			event.doit = false;
			// F1-F12 map to 1-12, and with Shift to 13-24: Shift+F3 looks up RECORD_CF15.
			int n = key - SWT.F1 + 1 + ((event.stateMask & SWT.SHIFT) != 0 ? 12 : 0);
			VideoAttribute va = getActiveKey(VideoAttributeType.valueOf(String.format("RECORD_CF%02d", n)));
			if (va == null)
				setPgmMessage(Messages.getString("error.video.keynotvalid"));
			else
				post(va);
		} else if (key == SWT.PAGE_DOWN || key == SWT.PAGE_UP) {
			event.doit = false;
			roll(key == SWT.PAGE_DOWN);
		} else if (key == SWT.ARROW_DOWN && event.widget instanceof Text
				&& !(((Text) event.widget).getParent() instanceof org.eclipse.swt.custom.CCombo)) {
			// Down arrow in a text moves to the field on the next row, but not inside a CCombo,
			// which keeps the arrow for itself. If the move fails, the key keeps its default
			// behaviour.
			try {
				VideoCursorManager.moveCursor(MoveCursorType.ROW_DOWN, event.widget, father.getManager().getVideoFields());
				event.doit = false;
			} catch (IntViewException e) {
			}
		}
	}

	/**
	 * Scorrimento del subfile: la pagina seguente o precedente se e' gia' caricata, altrimenti
	 * il tasto ROLLUP/ROLLDOWN (se abilitato) va al sistema
	 * 
	 * @param down boolean true per la pagina seguente
	 */
	private void roll(boolean down) {
		if (isSflShown()) {
			// Paging within loaded records stays local. With SFLPAG 10 and page start 11, Page
			// Down goes to 21 only when at least 21 records are loaded.
			int next = sflPageStart + (down ? sflPag : -sflPag);
			if (next >= 1 && next <= sflRecord.sflCount) {
				showSflPage(next);
				return;
			}
		}
		// Page Down sends ROLLUP and Page Up sends ROLLDOWN, if enabled; otherwise a message says
		// the subfile end or beginning was reached.
		VideoAttribute va = getActiveKey(down ? VideoAttributeType.RECORD_ROLLUP : VideoAttributeType.RECORD_ROLLDOWN);
		if (va != null)
			post(va);
		else
			setPgmMessage(Messages.getString(down ? "error.video.sflend" : "error.video.sflbegin"));
	}

	/**
	 * Invio del record al sistema con il tasto indicato
	 * 
	 * @param key VideoAttribute tasto premuto, null per Invio
	 */
	public void post(VideoAttribute key) {
		// CAnn keys skip validation, since their typed values are not returned.
		if ((key == null || !isNoDataKey(key)) && !synchronizeVideoFields(null))
			return;
		pressedKey = key;
		firePost(AS400PostType.NORMAL_POST);
	}

	private void firePost(AS400PostType type) {
		PostEvent pe = new PostEvent(this, type);
		// The listeners are copied, so a listener may add or remove listeners while being
		// notified.
		for (PostListener pl : new Vector<PostListener>(postListeners))
			pl.videoPost(pe);
	}

	/**
	 * Indica se il controllo appartiene al video di questo record
	 */
	private boolean isMyScreen(Widget w) {
		if (w == null)
			return false;
		// A widget that is not a Control is taken as belonging to this screen.
		if (!(w instanceof Control))
			return true;
		for (VideoField vf : getShownFields())
			if (vf.getCustomWidgetAttached() != null && vf.getCustomWidgetAttached().getInternalWidget() != null
					&& !vf.getCustomWidgetAttached().getInternalWidget().isDisposed())
				return vf.getCustomWidgetAttached().getInternalWidget().getShell() == ((Control) w).getShell();
		// The first live field decides. Without one, the canvas shell is compared, and with no
		// manager or canvas every control is accepted.
		return father.getManager() == null || father.getManager().getCanvas() == null
				|| father.getManager().getCanvas().getShell() == ((Control) w).getShell();
	}

	private void setPgmMessage(String msg) {
		IntViewVideo ivv = father.getManager() == null ? null : father.getManager().getManager();
		if (ivv != null)
			ivv.setPgmMessage(msg);
	}

	/**
	 * Registra un ascoltatore degli invii. Il video e' appena stato costruito (con i messaggi e i
	 * pulsanti del video precedente cancellati): mostra i tasti funzionali attivi come pulsanti e
	 * ripete l'emissione dei campi, cosi' i messaggi d'errore attivi (ERRMSG) tornano in vista.
	 * 
	 * @param pl PostListener
	 */
	public void addPostListener(PostListener pl) {
		postListeners.add(pl);
		IntViewVideo ivv = father.getManager() == null ? null : father.getManager().getManager();
		if (ivv == null || ivv.getCmdButtons() == null)
			return;
		try {
			// Subfile page clones read from the subfile images, and the record's own fields from
			// this record.
			for (VideoField vf : getShownFields())
				vf.setOutput(vf.getFather() == this ? asRecBuf : sflRecord.asRecBuf);
		} catch (IntViewException e) {
			ivv.setPgmMessage(e.getMessage());
		}
		for (final VideoAttribute va : getActiveCmdKeys()) {
			ToolItem ti = new ToolItem(ivv.getCmdButtons(), SWT.PUSH);
			String d = va.getAttrText() == null ? "" : va.getAttrText();
			// The label drops leading zeros: CF03 becomes F3.
			String k = "F" + Integer.parseInt(va.getAttrType().getStringValue().substring(2));
			// With the prefix option on, or with no key text, the label is "F3=text" ("F3=" when
			// there is no text). Otherwise it is the key text alone.
			ti.setText(IntViewEnvironment.COMMAND_BUTTONS_PREFIX || d.isEmpty() ? k + "=" + d : d);
			ti.addListener(SWT.Selection, e -> post(va));
		}
		ivv.getCmdButtons().getParent().layout(true);
	}

	public void removePostListener(PostListener pl) {
		postListeners.remove(pl);
	}

	public String getRecordName() {
		return recordName;
	}

	public VideoRecordType getRecordType() {
		return recordType;
	}

	public VideoFile getFather() {
		return father;
	}

	/**
	 * Campi del record nell'ordine dell'XML
	 * 
	 * @return Vector
	 */
	public Vector<VideoField> getFields() {
		return fields;
	}

	/**
	 * Prima riga del record
	 * 
	 * @param absolute boolean true per la riga sul video anche per i record in finestra
	 * @return int
	 */
	public int getInitialRow(boolean absolute) {
		// With absolute true, window records add the window's starting row: a window at row 5 and
		// initialRow 2 give 7.
		return absolute && windowCoor != null ? windowCoor.getRowIni() + initialRow : initialRow;
	}

	public boolean isInWindow() {
		return windowCoor != null;
	}

	public VideoCoordinate getWindowCoor() {
		return windowCoor;
	}

	/**
	 * Righe del video (della finestra per i record in finestra)
	 * 
	 * @return int
	 */
	public int getVideoRow() {
		return windowCoor != null ? windowCoor.getNumOfRows() : father.getVideoRows();
	}

	/**
	 * Colonne del video (della finestra per i record in finestra)
	 * 
	 * @return int
	 */
	public int getVideoCol() {
		return windowCoor != null ? windowCoor.getNumOfCols() : father.getVideoCols();
	}

	/**
	 * Record del subfile collegato al record di controllo
	 * 
	 * @return VideoRecord, null se il record non controlla un subfile
	 */
	public VideoRecord getSflRecord() {
		return sflRecord;
	}

	public int getSflPag() {
		return sflPag;
	}

	public int getSflPageStart() {
		return sflPageStart;
	}

	/**
	 * Numero di record del subfile (per il record di controllo quelli del suo subfile)
	 * 
	 * @return int
	 */
	public int getSflCount() {
		// For a control record this is the count of its linked subfile.
		return sflRecord != null ? sflRecord.sflCount : sflCount;
	}

	/**
	 * Tasto dell'ultimo invio
	 * 
	 * @return VideoAttribute, null per Invio
	 */
	public VideoAttribute getPressedKey() {
		return pressedKey;
	}

	protected void close() {
		for (VideoField vf : fields)
			vf.close();
		postListeners.clear();
	}
}
