/*
 * Holds one PDFSqr resource: start and end coordinates, an edge height, edge and inner colors,
 * font settings, opacity, a z-index and a condition made of a row, a column range, an operator and
 * a value. propertyFromXML fills these values from the child elements of an XML node. The copy
 * constructor turns a template into a page copy whose rows are shifted by an offset. Every
 * instance starts inactive; the active and ifDynamic flags are changed through their setters or
 * from XML.
 */
package com.pelladex.pdf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFSqr implements PDFExtResource{

	/**
	 * Used as the overlap order when XML has no zIndex element; page copies take the template's
	 * value instead.
	 */
	public static final int Z_INDEX_DEFAULT=1000;

	private int fieldHeight = 0;
	private float fieldRow = 0;				//Y pos
	private float fieldCol = 0;				//X pos
	/**
	 * Color strings are kept exactly as written; setDefaults sets both this color and the inner
	 * color to "0.00 0.00 0.00".
	 */
	private String fieldBColor = new String();	//Colore del bordo
	/**
	 * Set from the XML element "border", parsed as a boolean.
	 */
	private boolean fieldExtCoord = false;
	private String fieldIColor = new String();
	private float fieldSCol = 0;				//X2 pos
	/**
	 * setDefaults does not touch this field, so it stays an empty string unless XML or a copy sets
	 * it.
	 */
	private String fieldScope = new String();
	private String fieldFont = new String();
	private int fieldFontHeight = 0;
	private float fieldSRow = 0;			// Y2 pos
	/**
	 * Row of the condition; page copies shift it with the other rows, while the column range is
	 * copied unchanged.
	 */
	private int ifRow = 0;
	private int ifFromCol = 0;
	private int ifToCol = 0;
	private String ifOperator = null;
	private String ifValue = null;
	/**
	 * When true, the object is a template to be expanded per page; page copies always set it back
	 * to false.
	 */
	private boolean ifDynamic = false;

	private String fColor = null;
	private String alpha = null;
	private int zIndex = Z_INDEX_DEFAULT;// Ordine di sovrapposizione tra gli oggetti
	public PDFSqr(){
		this("Sqr");
	}
	/**
	 * Both constructors end here, and setDefaults is applied over the field initializers.
	 */
	public PDFSqr(String type){
		super();
		setDefaults();
	}
	/**
	 * Builds a page copy of a template: rows, end rows and ifRow move by rowOffset, while the copy
	 * starts inactive and is never dynamic itself, so it is not expanded again. The cast fails if
	 * res is not a PDFSqr.
	 */
	public PDFSqr(PDFExtResource res,int rowOffset,int nbrPage) {
		PDFSqr psqr = (PDFSqr)res;
		this.active=false;
		this.alpha = psqr.alpha;
		this.fColor = psqr.fColor;
		this.fieldBColor = psqr.fieldBColor;
		this.fieldCol = psqr.fieldCol;
		this.fieldExtCoord = psqr.fieldExtCoord;
		this.fieldFont = psqr.fieldFont;
		this.fieldFontHeight = psqr.fieldFontHeight;
		this.fieldHeight = psqr.fieldHeight;
		this.fieldIColor = psqr.fieldIColor;
		// The row offset is added as a float to the template position, for example 12.5 plus 3 gives
		// 15.5.
		this.fieldRow = psqr.fieldRow+rowOffset;
		this.fieldSCol = psqr.fieldSCol;
		this.fieldScope = psqr.fieldScope;
		// The end row moves by the same offset, so the distance between the start and end rows is
		// kept in the copy.
		this.fieldSRow = psqr.fieldSRow+rowOffset;
		this.ifDynamic = false;
		this.ifFromCol = psqr.ifFromCol;
		this.ifOperator = psqr.ifOperator;
		// ifRow is an int, so it shifts by whole rows; for example, 4 with an offset of 3 gives 7.
		this.ifRow = psqr.ifRow+rowOffset;
		this.ifToCol = psqr.ifToCol;
		this.ifValue = psqr.ifValue;
		this.zIndex = psqr.zIndex;

	}
	public String getBColor(){
		return this.fieldBColor;
	}

	public String getFont() {
		return fieldFont;
	}
	public float getCol(){
		return this.fieldCol;
	}
	public boolean getExtCoord(){
		return this.fieldExtCoord;
	}
	public int getHeight(){
		return this.fieldHeight;
	}
	public int getFontHeight(){
		return this.fieldFontHeight;
	}
	public String getIColor(){
		return this.fieldIColor;
	}
	public float getRow(){
		return this.fieldRow;
	}
	public float getSCol(){
		return this.fieldSCol;
	}
	public String getScope(){
		return this.fieldScope;
	}
	public float getSRow(){
		return this.fieldSRow;
	}
	
	public void setBColor(String BColor){
		this.fieldBColor = BColor;
	}
	public void setFont(String f) {
		fieldFont = f;
	}
	public void setCol(float col){
		this.fieldCol = col;
	}

	/**
	 * Overrides some initializers: the font becomes null instead of an empty string, and both
	 * colors become "0.00 0.00 0.00". Scope and zIndex keep their initial values.
	 */
	private void setDefaults(){
		this.setHeight(0);
		this.setFontHeight(0);
		this.setRow(0);
		this.setCol(0);
		this.setSRow(0);
		this.setSCol(0);
		this.setExtCoord(false);
		this.setBColor("0.00 0.00 0.00");
		this.setFont(null);
		this.setIColor("0.00 0.00 0.00");
		this.setIfRow(0);
		this.setIfFromCol(0);
		this.setIfToCol(0);
		this.setIfOperator(null);
		this.setIfValue(null);
		this.setFColor(null);
		this.setAlpha(null);
		this.setIfDynamic(false);
	}
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.PDFExtResource#getIfFromCol()
	 */
	public int getIfFromCol() {
		return ifFromCol;
	}
	/**
	 * @param ifFromCol the ifFromCol to set
	 */
	public void setIfFromCol(int ifFromCol) {
		this.ifFromCol = ifFromCol;
	}
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.PDFExtResource#getIfOperator()
	 */
	public String getIfOperator() {
		return ifOperator;
	}
	/**
	 * @param ifOperator the ifOperator to set
	 */
	public void setIfOperator(String ifOperator) {
		this.ifOperator = ifOperator;
	}
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.PDFExtResource#getIfRow()
	 */
	public int getIfRow() {
		return ifRow;
	}
	/**
	 * @param ifRow the ifRow to set
	 */
	public void setIfRow(int ifRow) {
		this.ifRow = ifRow;
	}
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.PDFExtResource#getIfToCol()
	 */
	public int getIfToCol() {
		return ifToCol;
	}
	/**
	 * @param ifToCol the ifToCol to set
	 */
	public void setIfToCol(int ifToCol) {
		this.ifToCol = ifToCol;
	}
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.PDFExtResource#getIfValue()
	 */
	public String getIfValue() {
		return ifValue;
	}
	/**
	 * @param ifValue the ifValue to set
	 */
	public void setIfValue(String ifValue) {
		this.ifValue = ifValue;
	}
	public void setExtCoord(boolean extCoord){
		this.fieldExtCoord = extCoord;
	}
	public void setHeight(int lunghezza){
		this.fieldHeight = lunghezza;
	}
	public void setFontHeight(int h) {
		fieldFontHeight = h;
	}
	public void setIColor(String IColor){
		this.fieldIColor = IColor;
	}
	public void setRow(float Row){
		this.fieldRow = Row;
	}
	public void setSCol(float SCol){
		this.fieldSCol = SCol;
	}
	public void setScope(String Scope){
		this.fieldScope = Scope;
	}
	public void setSRow(float SRow){
		this.fieldSRow = SRow;
	}

	public String getFColor() {
		return fColor;
	}
	public void setFColor(String fontColor) {
		fColor = fontColor;
	}
	/**
	 * Only direct children are read, matched by exact element name, and other nodes, such as
	 * whitespace text, are skipped. Each value is the first child's node value, so an empty
	 * element gives a NullPointerException. Text that does not parse as a number raises
	 * NumberFormatException. When a name repeats, the later element wins.
	 */
	public void propertyFromXML(Node parent)throws Exception{
		NodeList nl = parent.getChildNodes();
		Node nd;
		for (int i=0;i<nl.getLength(); i++){
			nd = nl.item(i);
			if(nd.getNodeName().equals("startCol")){
				// Float parsing accepts decimals such as "12.5"; the integer fields below reject
				// them, so "2.5" for edgeHeight throws.
				this.setCol(new Float ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("startRow")){
				this.setRow(new Float ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("endCol")){
				this.setSCol(new Float ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("endRow")){
				this.setSRow(new Float ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("edgeHeight")){
				this.setHeight(new Integer ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("edgeColor")){
				this.setBColor(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("innerColor")){
				this.setIColor(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("border")){
				// new Boolean(String) yields true only for "true" in any letter case; any other
				// text turns the border flag off.
				this.setExtCoord(new Boolean ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("font")){
				this.setFont(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("fontHeight")){
				this.setFontHeight(new Integer ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("fontColor")){
				this.setFColor(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("alpha")){
				this.setAlpha(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("scope")){
				this.setScope(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("ifRow")){
				this.setIfRow(new Integer ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("ifFromCol")){
				this.setIfFromCol(new Integer ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("ifToCol")){
				this.setIfToCol(new Integer ((nd.getFirstChild().getNodeValue())));
			}else if(nd.getNodeName().equals("ifOperator")){
				this.setIfOperator(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("ifValue")){
				this.setIfValue(nd.getFirstChild().getNodeValue());
			}else if(nd.getNodeName().equals("ifDynamic")){
				// Uses the same rule as border: only "true", ignoring case, enables it.
				this.setIfDynamic(Boolean.parseBoolean(nd.getFirstChild().getNodeValue()));
			}else if(nd.getNodeName().equals("zIndex")){
				this.setzIndex(new Integer ((nd.getFirstChild().getNodeValue())));
			}
		}
	}
	public String getAlpha() {
		return alpha;
	}
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.PDFExtResource#getzIndex()
	 */
	public int getzIndex() {
		return zIndex;
	}
	/**
	 * @param zIndex the zIndex to set
	 */
	public void setzIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	/**
	 * Starts false for templates and copies alike; after construction only setActive changes it.
	 */
	private boolean active = false;

	@Override
	public boolean isActive() {
		return this.active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * @return the ifDynamic
	 */
	public boolean isIfDynamic() {
		return ifDynamic;
	}
	/**
	 * @param ifDynamic the ifDynamic to set
	 */
	public void setIfDynamic(boolean ifDynamic) {
		this.ifDynamic = ifDynamic;
	}
}
