package com.pelladex.intview.video;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldEditMaskType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Classe per la gestione di un campo a video
 * 
 */
public class VideoField {
	/* Nome del campo */
	private String fieldName = null;
	/* Lunghezza e numero di decimali del campo */
	private int len = 0, dec = 0;
	/* Coordinate iniziali del campo (riga e colonna) */
	private int row = 0, col = 0;
	/* Spostamento in atto sul campo, dovuto alla ripetizione dei sottofile */
	private int rowShuffle = 0, colShuffle = 0;
	/* Record a cui appartiene il campo corrente */
	private VideoRecord father = null;
	/* Proprieta' di sola uscita del campo */
	private boolean onlyOutput = false;
	/* Proprieta' field modified del campo */
	private boolean fieldModified = false;
	/* Campo abilitato alla visualizzazione e all'inserimento dati */
	private boolean fieldEnabled = true;
	/* Valore del campo */
	private String fieldValue = null;
	/* Valore di default del campo */
	private String fieldDftValue = null;
	/* Valore raw del campo (senza edit mask) */
	private String fieldRawValue = null;
	/* Valore tradotto del campo al variare della lingua */
	private String fieldTranslatedValue = null;
	/* Classe di gestione custom */
	private String customManager = null;
	/* Parametro per la gestione istogrammi e grafici */
	private String graphParm = null;
	/* Eventuali valori fissi del campo */
	private String[] fixedValues = null;
	/* Indicatore di gestione del campo */
	private String fieldInd = null;
	/* Posizione relativa nella struttura dati - rrn campo */
	private int numRrn = 0;
	/* Campo input/output/costante */
	private VideoFieldScope scope = null;
	/* Coordinate del campo */
	private VideoCoordinate fieldCoordinates = null;
	/* Tipo di dato del campo */
	private VideoFieldType type = null;
	/* Attributi generali per il campo */
	private LinkedHashMap<VideoAttributeType, VideoAttribute> attributes = null;
	/* Attributi ausiliari dipendentemente dalla gestione applicativa */
	private Vector<VideoAttribute> ausiliaryAttributes = null;
	/* Mascheratura di uscita del campo numerico */
	private VideoFieldEditMask edtMask = null;
	/* Widget custom attaccato al campo */
	private GenericCustomWidget customWidgetAttached = null;
	/* Gestione dei tasti funzionali applicato al campo */
	private Set<Action> actions = null;

	/**
	 * Costruttore interno
	 * 
	 * @param father
	 *            Record a cui appartiene il campo corrente
	 */
	protected VideoField(VideoRecord father) {
		this.father = father;
		localInit();
	}

	/**
	 * Inizializzazione locale delle variabili interne
	 */
	private void localInit() {
		attributes = new LinkedHashMap<VideoAttributeType, VideoAttribute>();
		ausiliaryAttributes = new Vector<VideoAttribute>();
		fieldName = null;
		fieldValue = null;
		fieldRawValue = null;
		fieldDftValue = null;
		fieldTranslatedValue = null;
		edtMask = null;
		fieldCoordinates = null;
		fieldEnabled = true;
		onlyOutput = false;
		scope = VideoFieldScope.IO;
		type = VideoFieldType.ALFANUMERIC;
		len = 0;
		dec = 0;
		row = 0;
		col = 0;
		fieldInd = null;
		customWidgetAttached = null;
		actions = null;
		fixedValues = null;
		numRrn = 0;
		fieldModified = false;
		customManager = null;
		rowShuffle = 0;
		colShuffle = 0;
	}

	/**
	 * Metodo esterno per il caricamento dei dati del campo
	 * 
	 * @param input
	 *            NodeList Lista di nodi XML da cui ottenere le informazioni del
	 *            campo
	 * @param father
	 *            VideoRecord Record a cui appartiene il VideoField
	 * @return VideoField
	 * @throws IntViewException
	 */
	public static VideoField loadFromXML(NodeList input, VideoRecord father)
			throws IntViewException {
		// Field data must load before the coordinates, because loadCoordinates reads scope, len,
		// the shuffles and the edit mask.
		VideoField vf = new VideoField(father);
		vf.loadFieldData(input);
		vf.loadCoordinates();
		return vf;
	}

	/**
	 * Caricamento delle coordinate del campo
	 */
	private void loadCoordinates() {
		// HIDDEN fields still get an empty VideoCoordinate object rather than null, so callers can
		// read it without a null check.
		fieldCoordinates = new VideoCoordinate();
		if (scope == VideoFieldScope.HIDDEN)
			return;
		fieldCoordinates.setColIni(col + colShuffle);
		fieldCoordinates.setRowIni(row + rowShuffle);
		// The offset is one less than the record's initial row: a record starting at row 5 gives
		// offset 4.
		fieldCoordinates.setRowOffset(father.getInitialRow(false) - 1);
		fieldCoordinates.setNumOfRows(1);
		// The width follows the formatted length when an edit mask exists, so editing characters
		// widen the field on screen.
		if (edtMask != null)
			fieldCoordinates.setNumOfCols(edtMask.getFormattedLen());
		else
			fieldCoordinates.setNumOfCols(len);
	}

	/**
	 * Caricamento dei data del campo
	 * 
	 * @param input
	 *            NodeList Lista di nodi XML da cui ottenere le informazioni del
	 *            campo
	 */
	private void loadFieldData(NodeList input) throws IntViewException {
		// The order of the steps after the node loop matters. Default attribute first, then
		// indicator attributes, then the constant length, then the edit mask, because setMaskType
		// reads len and dec.
		try {
			VideoAttribute vfa = null;
			VideoAttributeType vva = null;
			VideoAttributeType fat = null;
			String edtcde = null;
			String edtwrd = null;
			Vector<VideoAttribute> tempAttr = new Vector<VideoAttribute>();
			String ind = null;
			AS400TextConverter asTxtC = new AS400TextConverter();
			for (int i = 0; i < input.getLength(); i++) {
				Node n = input.item(i);
				// E' il nome del campo
				if (n.getNodeName().equals("NAME")) {
					fieldName = n.getFirstChild().getNodeValue();
					// E' l'indicatore di eleborazione del campo
				} else if (n.getNodeName().equals("INDI")) {
					fieldInd = n.getFirstChild().getNodeValue();
					// Campo di input/output/costante
				} else if (n.getNodeName().equals("SCOPE")) {
					scope = VideoFieldScope.getScopeByString(n.getFirstChild()
							.getNodeValue());
					// Riga a video
				} else if (n.getNodeName().equals("ROW")) {
					row = Integer.parseInt(n.getFirstChild().getNodeValue());
					// Colonna a video
				} else if (n.getNodeName().equals("COLUMN")) {
					col = Integer.parseInt(n.getFirstChild().getNodeValue());
					// Lunghezza del campo
				} else if (n.getNodeName().equals("LEN")) {
					len = Integer.parseInt(n.getFirstChild().getNodeValue());
					// Numero di decimali
				} else if (n.getNodeName().equals("DEC")) {
					// Any DEC node makes the field NUMERIC, even with zero decimals.
					dec = Integer.parseInt(n.getFirstChild().getNodeValue());
					// Di conseguenza il campo e' numerico
					type = VideoFieldType.NUMERIC;
					// Edit code associato al campo numerico
				} else if (n.getNodeName().equals("EDTCDE")) {
					edtcde = getNodeValue(n.getChildNodes());
					// Valore di default del campo
				} else if (n.getNodeName().equals("DFT")) {
					fieldDftValue = asTxtC.removeApex(getNodeValue(n
							.getChildNodes()));
					// Custom manager del campo
				} else if (n.getNodeName().equals("TEXT")) {
					customManager = asTxtC.removeApex(getNodeValue(n
							.getChildNodes()));
					// Edit word associato al campo
				} else if (n.getNodeName().equals("EDTWRD")) {
					edtwrd = getNodeValue(n.getChildNodes());
					// Lista di valori prefissati per il campo
				} else if (n.getNodeName().equals("VALUES")) {
					// VALUES and RANGE write the same array, so whichever node comes last wins.
					fixedValues = asTxtC.loadValuesFromList(getNodeValue(n
							.getChildNodes()));
					// Range di valori prefissati per il campo
				} else if (n.getNodeName().equals("RANGE")) {
					fixedValues = asTxtC.loadValuesFromRange(getNodeValue(n
							.getChildNodes()));
					// Valore errore condizionato da indicatori
				} else if (n.getNodeName().equals("ERRMSGID")
						|| n.getNodeName().equals("ERRMSG")) {
					vfa = new VideoAttribute();
					vfa.setAttrType(VideoAttributeType.FIELD_ERRMSG);
					NodeList nl = n.getChildNodes();
					for (int j = 0; j < nl.getLength(); j++) {
						Node n1 = nl.item(j);
						if (n1.getNodeName().equals("VALUE"))
							vfa.setAttrText(n1.getFirstChild().getNodeValue());
						else if (n1.getNodeName().equals("INDI"))
							vfa.setAttrInd(n1.getFirstChild().getNodeValue());
					}
					ausiliaryAttributes.add(vfa);
					// Valore color/attributo a video condizionato da
					// indicatori
				} else if (n.getNodeName().equals("DSPATR")
						|| n.getNodeName().equals("COLOR")
						|| n.getNodeName().equals("CHECK")
						|| n.getNodeName().equals("KEY")) {
					NodeList nl = n.getChildNodes();
					// These are reset for each node. A node whose VALUE gives no known attribute
					// type is dropped together with its indicator.
					fat = null;
					ind = null;
					for (int j = 0; j < nl.getLength(); j++) {
						Node n1 = nl.item(j);
						if (n1.getNodeName().equals("VALUE")) {
							fat = VideoAttributeType.getAttributeByString(n1
									.getFirstChild().getNodeValue(), VideoAttributeType.FIELD);
						} else if (n1.getNodeName().equals("INDI"))
							ind = n1.getFirstChild().getNodeValue();
					}
					if (fat != null) {
						vfa = new VideoAttribute();
						vfa.setAttrType(fat);
						vfa.setAttrInd(ind);
						tempAttr.add(vfa);
					}
				}
			}
			/* Tipo di attributo di default del campo condizionato dallo scope */
			vfa = new VideoAttribute();
			vfa.setAttrInd(null);
			vva = null;
			if (father.getRecordType() == VideoRecordType.SUBFILE) {
				if (scope == VideoFieldScope.CONSTANT
						|| scope == VideoFieldScope.OUTPUT)
					vva = VideoAttributeType.FIELD_OUT_SFL_DEFAULT;
				else
					vva = VideoAttributeType.FIELD_IO_SFL_DEFAULT;
			} else {
				if (scope == VideoFieldScope.CONSTANT
						|| scope == VideoFieldScope.OUTPUT)
					vva = VideoAttributeType.FIELD_OUT_DEFAULT;
				else
					vva = VideoAttributeType.FIELD_IO_DEFAULT;
			}
			vfa.setAttrType(vva);
			// The default goes in first, so it leads the LinkedHashMap order. An indicator
			// attribute of the same type replaces it in place.
			attributes.put(vva, vfa);
			/* Inserimento degli attributi caricati da codice indicatore */
			for (VideoAttribute vat : tempAttr)
				attributes.put(vat.getAttrType(), vat);
			// A constant's length is the length of its displayed text. For "*DATE" that is the
			// length of today's formatted date, not of the keyword.
			if (scope == VideoFieldScope.CONSTANT && fieldName != null)
				len = getFieldValue().length();
			/* Imposto l'edit mask di default per i campi numerici */
			if (edtcde == null && edtwrd == null
					&& type == VideoFieldType.NUMERIC)
				edtcde = "NONE";
			/* Impostazione edit mask del campo */
			if (edtcde != null) {
				VideoFieldEditMaskType femt = VideoFieldEditMaskType
						.getEditMaskTypeByString(edtcde);
				// An unrecognised edit code leaves the field without a mask.
				if (femt != null) {
					edtMask = new VideoFieldEditMask();
					edtMask.setMaskType(femt, len, dec);
				}
			}
			// When both are present, the edit word replaces the mask built from the edit code.
			if (edtwrd != null) {
				edtMask = new VideoFieldEditMask();
				edtMask.setMaskType(edtwrd);
			}

		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR,
					Messages.getString("error.video.fldload"), e);
		}
	}

	/**
	 * Impostazione dei valori calcolati dal buffer di comunicazione per il
	 * campo
	 * 
	 * @param buffer
	 *            AS400RecordBuffer Buffer come uscita dal programma
	 * @throws IntViewException
	 */
	protected void setOutput(AS400RecordBuffer buffer) throws IntViewException {
		// Each output cycle clears the modified flag, so only changes made after this load mark
		// the record as modified.
		fieldModified = false;
		onlyOutput = false;
		Ind in = buffer.getInd0199(numRrn);
		// When the field indicator evaluates false, the field is disabled. Its value and
		// attributes are left as they were, and setInput will skip it.
		if (fieldInd != null && !in.evaluate(fieldInd)) {
			fieldEnabled = false;
			return;
		} else
			fieldEnabled = true;
		// OUTPUT and IO fields read the buffer. INPUT fields are filled only when they have a
		// default. Constants never read it.
		if ((scope != VideoFieldScope.INPUT || fieldDftValue != null)
				&& scope != VideoFieldScope.CONSTANT) {
			Object o = buffer.getFieldValue(fieldName, numRrn);
			fieldTranslatedValue = null;
			// A default value overrides what the program returned, and also becomes the raw value.
			if (fieldDftValue != null) {
				fieldValue = fieldDftValue;
				o = fieldDftValue;
			} else if (type != VideoFieldType.ALFANUMERIC && edtMask != null
					&& o instanceof Number)
				fieldValue = edtMask.getStringFromNumber((Number) o);
			else
				fieldValue = o.toString();
			// The raw value is the unformatted buffer object, while fieldValue may carry the
			// edit-mask formatting.
			fieldRawValue = o.toString();
		}
		/* Aggiornamento degli attributi del campo */
		for (VideoAttribute fa : attributes.values())
			fa.setActive(fa.getAttrInd() == null || in.evaluate(fa.getAttrInd()));
		for (VideoAttribute fa : ausiliaryAttributes) {
			fa.setActive(fa.getAttrInd() == null || in.evaluate(fa.getAttrInd()));
			// An active error message is passed up to the manager as the program message. With
			// several active messages, the last one is what remains.
			if (fa.getAttrType() == VideoAttributeType.FIELD_ERRMSG
					&& fa.isActive())
				this.getFather().getFather().getManager().getManager()
						.setPgmMessage(fa.getAttrText());
		}
	}

	/**
	 * Impostazione del valore del campo all'interno del buffer
	 * 
	 * @param buffer
	 *            AS400RecordBuffer Buffer di ingresso al programma
	 * @throws IntViewException 
	 */
	protected void setInput(AS400RecordBuffer buffer) throws IntViewException {
		// Disabled, OUTPUT and CONSTANT fields write nothing to the buffer.
		if (!fieldEnabled)
			return;
		if (scope == VideoFieldScope.OUTPUT || scope == VideoFieldScope.CONSTANT)
			return;
		// Numeric fields are converted back through the edit mask when one exists; otherwise they
		// are parsed as BigDecimal.
		if (type != VideoFieldType.ALFANUMERIC && edtMask != null)
			buffer.setFieldValue(fieldName,
					edtMask.getNumberFromString(fieldValue), numRrn);
		else if (type != VideoFieldType.ALFANUMERIC)
			try {
			buffer.setFieldValue(fieldName, new BigDecimal(fieldValue), numRrn);
			} catch (IntViewException e) {
				throw e;
			} catch (Exception e) {
				throw new DataException(ExceptionType.ERROR, 
						Messages.getString("error.video.fldvalue"), e);
			}
		else
			buffer.setFieldValue(fieldName, fieldValue, numRrn);
		// A modified field flags its whole record by setting IV$$RECMOD to "1" at the same
		// relative record number.
		if (isFieldModified())
			buffer.setFieldValue("IV$$RECMOD", "1", numRrn);
	}

	/**
	 * Chiusura di tutte le componenti
	 */
	protected void close() {
	}

	/**
	 * Restituisce la lunghezza del campo
	 * 
	 * @return int
	 */
	public int getLen() {
		return len;
	}

	/**
	 * Restituisce il numero di decimali del campo
	 * 
	 * @return int
	 */
	public int getDec() {
		return dec;
	}

	/**
	 * Tipo di campo
	 * 
	 * @return VideoFieldType
	 */
	public VideoFieldType getType() {
		return type;
	}

	/**
	 * Restituisce lo scope del campo
	 * 
	 * @return VideoFieldScope
	 */
	public VideoFieldScope getScope() {
		return scope;
	}

	/**
	 * Restituisce il nome del campo
	 * 
	 * @return String
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Indica se il campo e' solo di uscita
	 * 
	 * @return boolean
	 */
	public boolean isOnlyOutput() {
		return onlyOutput;
	}

	/**
	 * Modifica delae proprieta' di uscita del campo
	 * 
	 * @param onlyOutput
	 *            boolean
	 */
	public void setOnlyOutput(boolean onlyOutput) {
		this.onlyOutput = onlyOutput;
	}

	/**
	 * Notifica se il campo e' abilitato all'inserimento dati
	 * 
	 * @return boolean
	 */
	public boolean isFieldEnabled() {
		return fieldEnabled;
	}

	/**
	 * Restituisce le coordinate del campo
	 * 
	 * @return VideoCoordinate
	 */
	public VideoCoordinate getFieldCoordinates() {
		return fieldCoordinates;
	}

	/**
	 * Restituisce gli attributi del campo
	 * 
	 * @return LinkedHashMap<VideoAttributeType, VideoAttribute>
	 */
	public LinkedHashMap<VideoAttributeType, VideoAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Restituisce il valore del campo gestendo eventuali variazioni della lingua
	 * 
	 * @return String
	 */
	public String getFieldValue() {
		return getFieldValue(true);
	}

	/**
	 * Restituisce il valore del campo
	 * 
	 * @return String
	 */
	public String getFieldValue(boolean translated) {
		// A translation wins for IO and INPUT fields. A constant returns its translation if set;
		// otherwise it returns its name, expanded when it starts with "*".
		String val = translated && fieldTranslatedValue != null ? fieldTranslatedValue
				: scope == VideoFieldScope.CONSTANT ? fieldName : fieldValue;

		if (scope == VideoFieldScope.CONSTANT
				&& fieldTranslatedValue == null) {
				if (fieldName.startsWith("*"))
					return spcValue(fieldName);
				else
					return fieldName;

		} else if (val != null)
			return val;
		else if (type == VideoFieldType.NUMERIC)
			return "0";
		else
			return "";
	}

	/**
	 * Restituisce il valore per l'encoding *DATE, *TIME, ecc....
	 * 
	 * @param spcValue
	 *            String
	 * @return String
	 */
	private String spcValue(String spcValue) {
		// The values are computed at call time: *DATE is a short date and *TIME a medium time,
		// both in the client locale. Any other "*" keyword is returned as written.
		if (spcValue.equals("*DATE")) {
			DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT,
					IntViewEnvironment.getClientLocale());
			return sdf.format(new Date());
		} else if (spcValue.equals("*TIME")) {
			DateFormat sdf = DateFormat.getTimeInstance(DateFormat.MEDIUM,
					IntViewEnvironment.getClientLocale());
			return sdf.format(new Date());
		} else if (spcValue.equals("*USER"))
			return father.getFather().getManager().getManager().getManager()
					.getAsUser();
		else
			return spcValue;
	}

	/**
	 * Restituisce il VideoRecord a cui appartiene il VideoField
	 * 
	 * @return VideoRecord
	 */
	public VideoRecord getFather() {
		return father;
	}

	/**
	 * Metodo di supporto per l'estrazione di valori "VALUE" da un altro nodo
	 * 
	 * @param nl
	 *            NodeList
	 * @return String
	 * @throws Exception
	 */
	private String getNodeValue(NodeList nl) throws Exception {
		// Returns the text of the first VALUE child, or null when there is none.
		for (int x = 0; x < nl.getLength(); x++) {
			Node n1 = nl.item(x);
			if (n1.getNodeName().equals("VALUE"))
				return n1.getFirstChild().getNodeValue();
		}
		return null;
	}

	/**
	 * Restituisce il GenericCustomWidget associato al VideoField
	 * 
	 * @return GenericCustomWidget
	 */
	public GenericCustomWidget getCustomWidgetAttached() {
		return customWidgetAttached;
	}

	/**
	 * Associa il CustomWidget al VideoField
	 * 
	 * @param customWidgetAttached
	 *            GenericCustomWidget
	 */
	public void setCustomWidgetAttached(
			GenericCustomWidget customWidgetAttached) {
		this.customWidgetAttached = customWidgetAttached;
	}
	
	/**
	 * Restituisce la posizione relativa del campo
	 * 
	 * @return int
	 */
	public int getNumRrn() {
		return numRrn;
	}
	
	/**
	 * Indica se il campo deve essere trasmesso alla gestione applicativa perche' e' stato modificato
	 * 
	 * @return boolean
	 */
	public boolean isFieldModified() {
		return fieldModified;
	}
	
	/**
	 * Metodo di clonazione di un VideoField
	 * 
	 * @param rrn int Posizione relativa in cui posizionare il clone
	 * @param rows int Spostamento automatico delle righe
	 * @param cols int Spostamento automatico delle colonne
	 * @return VideoField
	 * @throws IntViewException
	 */
	public VideoField cloneField(int rrn, int rows, int cols) throws IntViewException {
		// Used for repeated records. The clone takes the given relative record number instead of
		// the source's.
		VideoField vf = (VideoField) clone(rows, cols);
		vf.numRrn = rrn;
		return vf;
	}

	/**
	 * Clonazione privata di VideoField
	 * 
	 * @param rows int Spostamento automatico delle righe
	 * @param cols int Spostamento automatico delle colonne
	 * @return VideoField
	 * @throws IntViewException
	 */
	protected Object clone(int rows, int cols) throws IntViewException {
		VideoField vf = new VideoField(father);
		vf.col = col;
		vf.dec = dec;
		vf.edtMask = edtMask;
		vf.father = father;
		vf.fieldEnabled = fieldEnabled;
		vf.fieldInd = fieldInd;
		vf.fieldModified = fieldModified;
		vf.fieldName = fieldName;
		vf.fieldValue = fieldValue;
		vf.fieldTranslatedValue = fieldTranslatedValue;
		vf.fieldDftValue = fieldDftValue;
		vf.fieldRawValue = fieldRawValue;
		vf.len = len;
		vf.numRrn = numRrn;
		vf.onlyOutput = onlyOutput;
		vf.row = row;
		vf.scope = scope;
		vf.type = type;
		vf.fixedValues = fixedValues;
		// The clone gets no widget, because the widget is attached separately to each copy. Edit
		// mask, fixed values and actions are shared references with the source.
		vf.customWidgetAttached = null;
		vf.actions = actions;
		vf.customManager = customManager;
		// The new shifts replace the source's shifts rather than adding to them, so offsets are
		// always relative to the field's XML position.
		vf.rowShuffle = rows;
		vf.colShuffle = cols;
		// Attributes are rebuilt as new objects, so activating them on one repeated field does not
		// affect the others.
		vf.attributes = new LinkedHashMap<VideoAttributeType, VideoAttribute>();
		for (VideoAttribute va : attributes.values()) {
			VideoAttribute va1 = new VideoAttribute();
			va1.setActive(va.isActive());
			va1.setAttrInd(va.getAttrInd());
			va1.setAttrType(va.getAttrType());
			va1.setIndResp(va.getIndResp());
			vf.attributes.put(va1.getAttrType(), va1);
		}
		vf.ausiliaryAttributes = new Vector<VideoAttribute>();
		for (VideoAttribute va : this.ausiliaryAttributes) {
			VideoAttribute va1 = new VideoAttribute();
			va1.setActive(va.isActive());
			va1.setAttrInd(va.getAttrInd());
			va1.setAttrType(va.getAttrType());
			va1.setIndResp(va.getIndResp());
			va1.setAttrText(va.getAttrText());
			vf.ausiliaryAttributes.add(va1);
		}
		// Coordinates are recomputed from the new shifts: a field at row 4 cloned with rows=2
		// starts at row 6.
		vf.loadCoordinates();
		return vf;
	}

	/**
	 * Imposta il valore del campo
	 * 
	 * @param value String
	 */
	public void setFieldValue(String value) {
		String oldValue = fieldValue;
		fieldValue = value;
		fieldRawValue = fieldValue;
		fieldTranslatedValue = null;
		// Once set, the modified flag stays set until the next setOutput. A first value on a null
		// field counts as a change, even when it is empty.
		fieldModified = fieldModified || oldValue == null || !oldValue.equals(fieldValue);
	}

	/**
	 * Restituisce la maschera di edit applicata al campo
	 * 
	 * @return VideoFieldEditMask
	 */
	public VideoFieldEditMask getEdtMask() {
		return edtMask;
	}

	/**
	 * Restituisce eventuali lista di valori fissi assegnati al campo
	 * 
	 * @return String[]
	 */
	public String[] getFixedValues() {
		return fixedValues;
	}

	/**
	 * Metodo di gestione della classe di gestione di reazione al campo
	 * 
	 * @return String
	 */
	public String getCustomManager() {
		return customManager;
	}

	/**
	 * Metodo di impostazione della classe di gestione di reazione al campo
	 * 
	 * @param customManager
	 *            String
	 */
	public void setCustomManager(String customManager) {
		this.customManager = customManager;
	}

	/**
	 * Restituisce il valore fieldRawValue con padding di 0 nel caso sia
	 * numerico e il numero di caratteri stringa sia minore della len
	 * 
	 * @return String
	 */
	public String getFieldRawValue() {
		if (fieldRawValue == null)
			return "";
		// Numeric raw values are left-padded with zeros to len, and the padded form is kept. For
		// example, "42" with len 5 becomes "00042".
		if (type == VideoFieldType.NUMERIC
				&& fieldRawValue.length() < len) {
			while (fieldRawValue.length() < len)
				fieldRawValue = "0" + fieldRawValue;
		}
		return fieldRawValue;
	}

	/**
	 * Imposta il valore di default del campo
	 * 
	 * @param fieldDftValue
	 *            String
	 */
	public void setFieldDftValue(String fieldDftValue) {
		this.fieldDftValue = fieldDftValue;
	}

	/**
	 * Restituisce un array di Action per i tasti abilitati di default al campo
	 * 
	 * @return Action[]
	 */
	public Action[] getActions() {
		// Returns null, not an empty array, when no action was ever added.
		if (actions == null)
			return null;
		return actions.toArray(new Action[0]);
	}

	/**
	 * Aggiunge all'elenco di attuabilità per il campo una Action
	 * 
	 * @param action
	 *            Action
	 */
	public void addAction(Action action) {
		// The set keeps insertion order and ignores duplicate actions.
		if (actions == null)
			actions = new LinkedHashSet<Action>();
		actions.add(action);
	}

	/**
	 * Toglie al campo tutte le Action (anche alle sue copie, che ne condividono l'elenco)
	 */
	public void clearActions() {
		if (actions != null)
			actions.clear();
	}

	/**
	 * Metodo per impostare l'eventuale valore tradotto del campo
	 * 
	 * @param fieldTranslatedValue
	 *            String
	 */
	public void setFieldTranslatedValue(String fieldTranslatedValue) {
		this.fieldTranslatedValue = fieldTranslatedValue;
	}

	/**
	 * Restituisce la posizione del campo in formato @row@col
	 * 
	 * @return String
	 */
	public String getTextPosition() {
		// The result uses the XML position without subfile shifts: row 3, column 10 gives "@3@10".
		return "@" + row + "@" + col;
	}

	/**
	 * Restituisce il parametro per la gestione di grafici ed istogrammi
	 * 
	 * @return String
	 */
	public String getGraphParm() {
		return graphParm;
	}

	/**
	 * Imposta il parametro per la gestione di grafici ed istogrammi
	 * 
	 * @param graphParm String
	 */
	public void setGraphParm(String graphParm) {
		this.graphParm = graphParm;
	}
}
