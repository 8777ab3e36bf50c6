package com.pelladex.pdf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base for an external image resource in the PDF, holding placement, size, a conditional
 * display test (ifRow, ifFromCol, ifToCol, ifOperator, ifValue) and substitution coordinates
 * (sostPage, sostRow, sostFromCol, sostToCol) that decide whether the image is emitted.
 */
public abstract class PDFImage extends PDFClass implements PDFExtResource
{
	/**
	 * Regex-escaped form of the literal $VALUE$, so it can be passed directly as a pattern to
	 * replaceAll or split.
	 */
	public static final String SOST_STRING = "\\$VALUE\\$";;
	public static final int Z_INDEX_DEFAULT = 2000;
	protected int fieldHeight = 0;
	protected int fieldWidth = 0;
	private PDFStreamLength fieldStreamLength = null;
	private int fieldImgNbr = 0;
	protected float fieldCol = 0;
	protected float fieldRow = 0;
	protected int ifRow = 0;
	protected int ifFromCol = 0;
	protected int ifToCol = 0;
	protected int sostPage = 0;
	protected int sostRow = 0;
	protected int sostFromCol = 0;
	protected int sostToCol = 0;
	protected String ifOperator = null;
	protected String sostValue = null;
	protected String ifValue = null;
	protected boolean ifDynamic = false;
	protected String fieldScope = new String();
	protected transient PropertyChangeSupport propertyChange;
	protected String file;
	protected boolean fieldColor = false;
	protected byte[] imageContent = null;
	/**
	 * Images start at this stacking level unless a zIndex element in the XML overrides it.
	 */
	private int zIndex = Z_INDEX_DEFAULT;
	/**
	 * Inactive images are skipped when the manager collects the objects to write, so an image
	 * stays out of the output until activated.
	 */
	protected boolean active = false;

	/**
	 * PDFImage constructor comment.
	 * 
	 * @param factory
	 *            fabbrica degli oggetti PDF
	 */
	public PDFImage(PDFFactory factory) 
	{
		// The superclass must be initialised first because setDefaults reads the parameters and
		// the factory bound to this object.
		super(factory);
		// Each image gets its image number and its own stream length object at construction time,
		// so the number is reserved even if the image is never activated.
		setDefaults();

	}

	/**
	 * Add a PropertyChangeListener to the listener list. The listener is
	 * registered for all properties.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be added
	 */

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) 
	{

		getPropertyChange().addPropertyChangeListener(listener);
	}

	/**
	 * Add a PropertyChangeListener for a specific property. The listener will
	 * be invoked only when a call on firePropertyChange names that specific
	 * property.
	 * 
	 * @param propertyName
	 *            The name of the property to listen on
	 * @param listener
	 *            The PropertyChangeListener to be added
	 */

	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) 
	{

		getPropertyChange().addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Support for reporting bound property changes. This method can be called
	 * when a bound property has changed and it will send the appropriate
	 * PropertyChangeEvent to any registered PropertyChangeListeners.
	 * 
	 * @param evt
	 *            PropertyChangeEvent object
	 */

	public void firePropertyChange(PropertyChangeEvent evt) 
	{
		getPropertyChange().firePropertyChange(evt);
	}

	/**
	 * Support for reporting bound property changes. This method can be called
	 * when a bound property has changed and it will send the appropriate
	 * PropertyChangeEvent to any registered PropertyChangeListeners.
	 * 
	 * @param propertyName
	 *            nome della proprieta'
	 * @param oldValue
	 *            vecchio valore (int)
	 * @param newValue
	 *            nuovo valore (int)
	 */

	public void firePropertyChange(String propertyName, int oldValue, int newValue) 
	{
		getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Support for reporting bound property changes. This method can be called
	 * when a bound property has changed and it will send the appropriate
	 * PropertyChangeEvent to any registered PropertyChangeListeners.
	 * 
	 * @param propertyName
	 *            nome della proprieta'
	 * @param oldValue
	 *            vecchio valore (Object)
	 * @param newValue
	 *            nuovo valore (Object)
	 */

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) 
	{
		getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Support for reporting bound property changes. This method can be called
	 * when a bound property has changed and it will send the appropriate
	 * PropertyChangeEvent to any registered PropertyChangeListeners.
	 * 
	 * @param propertyName
	 *            nome della proprieta'
	 * @param oldValue
	 *            vecchio valore (boolean)
	 * @param newValue
	 *            nuovo valore (boolean)
	 */

	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) 
	{
		getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * generaClasse method comment.
	 */
	@Override
	protected abstract void generaClasse();

	/**
	 * Getter for property col.
	 * 
	 * @return Value of property col.
	 */

	@Override
	public float getCol() 
	{

		return fieldCol;
	}

	/**
	 * Getter for property height.
	 * 
	 * @return Value of property height.
	 */

	public int getHeight() 
	{
		return fieldHeight;
	}

	/**
	 * Getter for property imgNbr.
	 * 
	 * @return Value of property imgNbr.
	 */

	public int getImgNbr() 
	{
		return fieldImgNbr;
	}

	/**
	 * Getter for property propertyChange.
	 * 
	 * @return Value of property propertyChange.
	 */

	protected PropertyChangeSupport getPropertyChange() 
	{
		// Created lazily so that a transient field left null after deserialisation is rebuilt on
		// first use.
		if (propertyChange == null) 
		{
			propertyChange = new PropertyChangeSupport(this);
		}
		return propertyChange;
	}

	/**
	 * Getter for property row.
	 * 
	 * @return Value of property row.
	 */

	@Override
	public float getRow() 
	{
		return fieldRow;
	}

	/**
	 * Getter for property scope.
	 * 
	 * @return Value of property scope.
	 */

	@Override
	public String getScope() 
	{
		return fieldScope;
	}

	/**
	 * Getter for property streamLength.
	 * 
	 * @return Value of property streamLength.
	 */

	public PDFStreamLength getStreamLength() 
	{

		return fieldStreamLength;
	}

	/**
	 * Getter for property width.
	 * 
	 * @return Value of property width.
	 */

	public int getWidth() 
	{
		return fieldWidth;
	}

	/**
	 * Checks if there are any listeners for a specific property.
	 * 
	 * @param propertyName
	 *            The name of the property.
	 * @return True if there are one or more listeners for the given property
	 */

	public synchronized boolean hasListeners(String propertyName) 
	{

		return getPropertyChange().hasListeners(propertyName);
	}

	/**
	 * Remove a PropertyChangeListener from the listener list.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be removed
	 */

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) 
	{

		getPropertyChange().removePropertyChangeListener(listener);
	}

	/**
	 * Remove a PropertyChangeListener for a specific property.
	 * 
	 * @param propertyName
	 *            The name of the property that was listened on
	 * @param listener
	 *            The PropertyChangeListener to be removed
	 */

	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) 
	{

		getPropertyChange().removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Setter for property col.
	 * 
	 * @param col
	 *            New value of property col.
	 */

	public void setCol(float col) 
	{
		fieldCol = col;
	}

	/**
	 * Defaulting.
	 */
	private synchronized void setDefaults() 
	{
		// Every image takes a fresh number from the shared parameters, so creating an image always
		// consumes a number.
		fieldImgNbr = getParms().getNewImageNum();
		fieldStreamLength = PDFFactory.getFactory(this).buildPDFClass(PDFStreamLength.class);
	}

	/**
	 * Setter for property height.
	 * 
	 * @param height
	 *            New value of property height.
	 */

	public void setHeight(int height) 
	{
		fieldHeight = height;
	}

	/**
	 * Setter for property row.
	 * 
	 * @param row
	 *            New value of property row.
	 */

	public void setRow(float row) 
	{
		fieldRow = row;
	}

	/**
	 * Setter for property scope.
	 * 
	 * @param scope
	 *            New value of property scope.
	 */

	public void setScope(String scope) 
	{
		String oldValue = fieldScope;
		fieldScope = scope;
		// Only scope fires a change event; the other setters change state silently.
		firePropertyChange("scope", oldValue, scope);
	}

	/**
	 * Setter for property width.
	 * 
	 * @param width
	 *            New value of property width.
	 */

	public void setWidth(int width) 
	{
		fieldWidth = width;
	}

	/**
	 * Setta le proprieta' dell'oggetto su cui si applica il metodo partendo da
	 * un XML
	 * 
	 * @param node
	 *            collegamento con il nodo
	 */
	public void propertyFromXML(Node node) throws Exception 
	{
		/* dati consueti */

		Node nd;
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) 
		{
			nd = nl.item(i);
			if (nd.getNodeName().equals("col")) 
			{
				setCol(new Float(nd.getFirstChild().getNodeValue()).floatValue());

			} else if (nd.getNodeName().equals("row")) 
			{
				setRow(new Float(nd.getFirstChild().getNodeValue()).floatValue());

			} else if (nd.getNodeName().equals("height")) 
			{
				setHeight(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("width")) 
			{
				setWidth(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("scope")) 
			{
				setScope(nd.getFirstChild().getNodeValue());

			} else if (nd.getNodeName().equals("ifRow")) 
			{
				setIfRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("ifFromCol")) 
			{
				setIfFromCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("ifToCol")) 
			{
				setIfToCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("ifOperator")) 
			{
				setIfOperator(nd.getFirstChild().getNodeValue());

			} else if (nd.getNodeName().equals("ifValue")) 
			{
				setIfValue(nd.getFirstChild().getNodeValue());

			} else if (nd.getNodeName().equals("ifDynamic")) 
			{
				// Boolean.parseBoolean yields false for any text other than true, ignoring case,
				// so a malformed value never throws here.
				setIfDynamic(Boolean.parseBoolean(nd.getFirstChild().getNodeValue()));

			} else if (nd.getNodeName().equals("sostPage")) 
			{
				setSostPage(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("sostRow")) 
			{
				setSostRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("sostFromCol")) 
			{
				setSostFromCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("sostToCol")) 
			{
				setSostToCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			} else if (nd.getNodeName().equals("zIndex")) 
			{
				setzIndex(new Integer(nd.getFirstChild().getNodeValue()).intValue());

			}
		}
	}

	@Override
	public int getIfFromCol() {
		return ifFromCol;
	}

	public void setIfFromCol(int ifFromCol) {
		this.ifFromCol = ifFromCol;
	}

	@Override
	public String getIfOperator() {
		return ifOperator;
	}

	public void setIfOperator(String ifOperator) {
		this.ifOperator = ifOperator;
	}

	@Override
	public int getIfRow() {
		return ifRow;
	}

	public void setIfRow(int ifRow) {
		this.ifRow = ifRow;
	}

	@Override
	public int getIfToCol() {
		return ifToCol;
	}

	public void setIfToCol(int ifToCol) {
		this.ifToCol = ifToCol;
	}

	@Override
	public String getIfValue() {
		return ifValue;
	}

	public void setIfValue(String ifValue) {
		this.ifValue = ifValue;
	}
	
	public int getSostRow() {
		return sostRow;
	}

	public void setSostRow(int sostRow) {
		this.sostRow = sostRow;
	}

	public int getSostFromCol() {
		return sostFromCol;
	}

	public void setSostFromCol(int sostFromCol) {
		this.sostFromCol = sostFromCol;
	}

	public int getSostToCol() {
		return sostToCol;
	}

	public void setSostToCol(int sostToCol) {
		this.sostToCol = sostToCol;
	}

	public String getSostValue() {
		return sostValue;
	}

	/**
	 * The value is stored only the first time a non-null one arrives; later calls keep the first
	 * value but still recompute active. For example, calling with "A" then "B" keeps "A", and
	 * active stays true.
	 */
	public void setSostValue(String sostValue) {
		if (this.sostValue == null) {
			this.sostValue = sostValue;
		}
		this.active = this.sostValue != null && !this.sostValue.isEmpty();
	}

	public int getSostPage() {
		return sostPage;
	}

	public void setSostPage(int sostPage) {
		this.sostPage = sostPage;
	}

	public String getFile() {
		return file;
	}

	public byte[] getImageContent() {
		return imageContent;
	}
	
	public boolean isFieldColor() {
		return fieldColor;
	}

	@Override
	public int getzIndex() {
		return zIndex;
	}

	public void setzIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		// Activation is refused whenever a substitution column range is set: with sostFromCol 3
		// and sostToCol 8, setActive(true) still leaves the image inactive.
		this.active = active && getSostFromCol() == 0 && getSostToCol() == 0;
	}

	@Override
	public boolean isIfDynamic() {
		return ifDynamic;
	}

	public void setIfDynamic(boolean ifDynamic) {
		this.ifDynamic = ifDynamic;
	}

}
