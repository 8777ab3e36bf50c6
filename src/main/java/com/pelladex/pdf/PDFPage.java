package com.pelladex.pdf;

/** <div id="Description">
* <pre>
* Classe Pagina <br>
* Contiene le istruzioni per ogni singola pagina PDF.: <br>
* <br>
* <u>Content of the page object:</u> <br>
* <br>
* 1 0 <br>
* obj <br>
* &lt;&lt; <br>
* /Type /Page <br>
* Il dato /Type /Page riporta la descrizione dell'oggetto che è una pagina. <br>
* <br>
* /Parent [str. n. oggetto] 0 R <br>
* Il numero del parent è il numero dell'elemento nella tabella xref che contiene la collection str(2) <br>
* della pagina seguito da 0 - lo 0 è necessario per la definizione del tipo - e da R. <br>
* <br>
* /Resources [str. n. oggetto] 0 R <br>
* Il numero del resource è il numero dell'elemento nella tabella xref che definisce <br>
* la pagina seguito da 0 - lo 0 è necessario per la definizione del tipo - e da R. <br>
* <br>
* /Contents [str. n. oggetto] 0 R <br>
* Il numero del contents è il numero dell'elemento nella tabella xref che definisce <br>
* il contenuto del resource seguito da 0 - lo 0 è necessario per la definizione del tipo - e da R. <br>
* Poi <br>
* &gt;&gt; <br>
* endobj </pre>
* </div>
* 
*/
public class PDFPage extends PDFClass 
{

	/**
	 * collection
	 */
	private PDFPageCollection collection = null;

	/**
	 * resource
	 */
	private PDFResources resource = null;

	/**
	 * page stream
	 */
	private PDFPageStream fieldPageStream = null;

	/**
	 * nbr page
	 */
	private int nbrPage = 0;
	/**
	 * registrazioni di nome identico contenute nella pagina
	 */
	private String[] pageContent = null;

	/**
	 * Costruttore della Pagina
	 * 
	 * @param factory
	 *            fabbrica degli oggetti PDF
	 */
	public PDFPage(PDFFactory factory) 
	{
		super(factory);
	}// PDFPage

	/**
	 * Init his properties
	 * 
	 * @param pCollection
	 *            collection
	 * @param pResource
	 *            resource
	 * @param pNbrPage
	 *            nbr page
	 * @param pContent
	 *            contenuto della pagina
	 */
	public void initPage(PDFPageCollection pCollection, PDFResources pResource, int pNbrPage, String[] pContent) 
	{
		this.collection = pCollection;
		this.resource = pResource;
		this.nbrPage = pNbrPage;
		this.pageContent = pContent;
		// The page stream is built from the collection and resource just assigned, so these fields
		// must be set before it is called.
		setPageStream();
	}// initPage

	/**
	 * genera il testo dell'oggetto pagina
	 */
	@Override
	protected void generaClasse() 
	{

		// Resets the accumulated length so that regenerating the object does not add to the byte
		// count from an earlier pass.
		setLength(0);

		scrivoRiga(this.getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Type /Page");
		scrivoRiga("/Parent " + collection.getClassNum() + " 0 R");
		scrivoRiga("/Resources " + resource.getClassNum() + " 0 R");
		// Object numbers of the parent, resources and contents are read at generation time, so
		// they must already be assigned when this runs.
		scrivoRiga("/Contents " + getPageStream().getClassNum() + " 0 R");
		scrivoRiga(">>");
		scrivoRiga("endobj");

	}// generaClasse

	/**
	 * Getter for property pageStream.
	 * 
	 * @return Value of property pageStream.
	 */
	public PDFPageStream getPageStream() 
	{

		return fieldPageStream;
	}// getPageStream

	/**
	 * Setter for PDFPageStream.
	 */
	private void setPageStream() 
	{

		// si imposta l'oggetto
		fieldPageStream = PDFFactory.getFactory(this).buildPDFClass(PDFPageStream.class);
		// The stream receives the page dimensions and grid size from the collection, so
		// initPageCollection must have run first.
		fieldPageStream.initPageStream(collection.getXLength(), collection.getYLength(), collection
				.getRow(), collection.getCol(), resource, nbrPage, pageContent);
	}// setPageStream

}// PDFPage
