package com.pelladex.pdf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Testo aggiuntivo scritto in (col,row) con font, dimensione, colore, trasparenza e
 * rotazione propri, con visualizzazione condizionata dai campi if*.
 */
public class PDFExtText implements PDFExtResource {

	/**
	 * I testi stanno sopra riquadri (1000) e immagini (2000) se l'XML non indica zIndex.
	 */
	public static final int Z_INDEX_DEFAULT = 3000;

	private float fieldCol = 0;
	private float fieldRow = 0;
	private int fieldHeight = 10;
	private String fieldScope = new String();
	/**
	 * Default key F1, which PDFFont.getFontName maps to Courier.
	 */
	private String fieldFont = "F1";
	private String fieldText = new String();
	private String fColor = null;
	private String alpha = null;
	private int degree = 0;
	private int ifRow = 0;
	private int ifFromCol = 0;
	private int ifToCol = 0;
	private String ifOperator = null;
	private String ifValue = null;
	private boolean ifDynamic = false;
	private int zIndex = Z_INDEX_DEFAULT;
	private boolean active = false;

	public PDFExtText() {
		super();
	}

	/**
	 * Copia di pagina di un modello dinamico: righe e ifRow spostate di rowOffset, la copia parte
	 * inattiva e non e' dinamica.
	 */
	public PDFExtText(PDFExtResource res, int rowOffset, int nbrPage) {
		// res must be a PDFExtText, otherwise this throws ClassCastException.
		PDFExtText t = (PDFExtText) res;
		this.fieldCol = t.fieldCol;
		// A model text on row 5 copied with rowOffset 66 lands on row 71. Its ifRow shifts by the
		// same amount, so the condition row moves with the text.
		this.fieldRow = t.fieldRow + rowOffset;
		this.fieldHeight = t.fieldHeight;
		this.fieldScope = t.fieldScope;
		this.fieldFont = t.fieldFont;
		this.fieldText = t.fieldText;
		this.fColor = t.fColor;
		this.alpha = t.alpha;
		this.degree = t.degree;
		this.ifRow = t.ifRow + rowOffset;
		this.ifFromCol = t.ifFromCol;
		this.ifToCol = t.ifToCol;
		this.ifOperator = t.ifOperator;
		this.ifValue = t.ifValue;
		this.zIndex = t.zIndex;
	}

	/**
	 * Legge gli elementi figli noti; gli altri sono ignorati.
	 */
	@Override
	public void propertyFromXML(Node parent) throws Exception {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node nd = nl.item(i);
			// Elements with no child, such as <font/>, are skipped and the field keeps its
			// default. Only the first child's value is read.
			if (nd.getFirstChild() == null) {
				continue;
			}
			String v = nd.getFirstChild().getNodeValue();
			switch (nd.getNodeName()) {
				// Float.parseFloat ignores surrounding blanks by itself, but Integer.parseInt does
				// not, so the integer fields are trimmed. A malformed number throws and stops the
				// reading.
				case "col": fieldCol = Float.parseFloat(v); break;
				case "row": fieldRow = Float.parseFloat(v); break;
				case "height": fieldHeight = Integer.parseInt(v.trim()); break;
				// scope, text, fontColor, ifOperator and ifValue are kept untrimmed, so spaces in
				// the XML are part of the value.
				case "scope": fieldScope = v; break;
				case "font": fieldFont = v.trim(); break;
				case "text": fieldText = v; break;
				case "fontColor": fColor = v; break;
				case "alpha": alpha = v.trim(); break;
				case "degree": degree = Integer.parseInt(v.trim()); break;
				case "ifRow": ifRow = Integer.parseInt(v.trim()); break;
				case "ifFromCol": ifFromCol = Integer.parseInt(v.trim()); break;
				case "ifToCol": ifToCol = Integer.parseInt(v.trim()); break;
				case "ifOperator": ifOperator = v; break;
				case "ifValue": ifValue = v; break;
				// Any value other than "true" (in any case) gives false.
				case "ifDynamic": ifDynamic = Boolean.parseBoolean(v.trim()); break;
				case "zIndex": zIndex = Integer.parseInt(v.trim()); break;
				default: break;
			}
		}
	}

	@Override
	public float getCol() {
		return fieldCol;
	}

	@Override
	public float getRow() {
		return fieldRow;
	}

	/**
	 * Dimensione del carattere
	 */
	public int getHeight() {
		return fieldHeight;
	}

	@Override
	public String getScope() {
		return fieldScope;
	}

	public String getFont() {
		return fieldFont;
	}

	public String getText() {
		return fieldText;
	}

	public String getFColor() {
		return fColor;
	}

	public String getAlpha() {
		return alpha;
	}

	public int getDegree() {
		return degree;
	}

	@Override
	public int getIfRow() {
		return ifRow;
	}

	@Override
	public int getIfFromCol() {
		return ifFromCol;
	}

	@Override
	public int getIfToCol() {
		return ifToCol;
	}

	@Override
	public String getIfOperator() {
		return ifOperator;
	}

	@Override
	public String getIfValue() {
		return ifValue;
	}

	@Override
	public boolean isIfDynamic() {
		return ifDynamic;
	}

	@Override
	public int getzIndex() {
		return zIndex;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
}
