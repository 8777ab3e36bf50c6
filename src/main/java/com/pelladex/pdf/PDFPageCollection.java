package com.pelladex.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe della collection della pagina.
 * 
 * <u>Content of the collection of the page object:</u>
 * 
 * 2 0 obj &lt;&lt;
 * 
 * Il dato /Type /Pages riporta la descrizione dell'oggetto che è una collection
 * di pagine.
 * 
 * /Type /Pages
 * 
 * /Count [numero di pagine da materializzare]
 * 
 * /Kids [
 * 
 * [num.oggetto pagina] 0 R ]
 * 
 * /MediaBox [ 0 0 [larghezza] [altezza] ]
 * 
 * >> endobj
 * 
 * 
 */
public class PDFPageCollection extends PDFClass
{

    /**
     * field row
     */
    private int fieldRow = 0;

    /**
     * field col
     */
    private int fieldCol = 0;

    /**
     * x length
     */
    private int fieldXLength = 0;

    /**
     * y length
     */
    private int fieldYLength = 0;

    /**
     * resources
     */
    private PDFResources resources = null;

    /**
     * pagina corrente
     */
    private PDFPage actualPage = null;

    /**
     * actual row
     */
    private int actualRow = 0;

    /**
     * lista delle pagine
     */
    private List<PDFPage> pagesList = null;

    /**
     * Numero delle pagine
     */
    private int fieldNbrPage = 0;

    /**
     * Costruttore della Collection
     * 
     * @param factory
     *            fabbrica degli oggetti PDF
     */
    public PDFPageCollection(PDFFactory factory) {
        super(factory);
    }// PDFPageCollection

    /**
     * Init his properties
     * 
     * @param pRow
     *            row
     * @param pCol
     *            col
     * @param pResource
     *            resource
     */
    public void initPageCollection(int pRow, int pCol, PDFResources pResource) 
    {
        setRow(pRow);
        setCol(pCol);
        resources = pResource;
        // calcolo le dimensioni x e y della pagina
        setXY();
        // setDefault runs after setXY and creates the page list; addRow needs it, so it must not
        // be called before initialisation.
        setDefault();
    }

    /**
     * raccolgo le righe fino al cambio pagina o fino alla fine
     * 
     * @param content riga da scrivere
     * @param rowNbr numero di riga
     * @param pageContent contenuto globale della pagina
     */
    public void addRow(String content, int rowNbr, String[] pageContent) 
    {
        // A new page starts on the first row ever received or whenever the row number goes back.
        // Rows 1, 5, 9, 2 open a second page at row 2; an equal row number stays on the same page.
        if (rowNbr < actualRow || actualRow == 0) 
        {
            // cambio pagina
            setNbrPage(getNbrPage() + 1);

            // nuovo oggetto pagina
            actualPage = PDFFactory.getFactory(this).buildPDFClass(PDFPage.class);
            // Page numbers start at 1, because the counter is incremented before use.
            actualPage.initPage(this, resources, getNbrPage(), pageContent);
            pagesList.add(actualPage);
        }
        actualRow = rowNbr;
        actualPage.getPageStream().addRiga(content, rowNbr);
    }// addRow

    /**
     * 
     * Elenco delle pagine presenti nel collection
     * 
     */
    private void elencoPagine() 
    {
        for (final PDFPage p : pagesList) 
        {
            scrivoRiga(p.getClassNum() + " 0 R");
        }
    } // elencoPagine

    /**
     * genera il testo dell'oggetto collection delle pagine
     * 
     */
    @Override
    protected void generaClasse() 
    {
        setLength(0);
        scrivoRiga(this.getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/Type /Pages");
        // The count comes from the list size, so it always matches the Kids entries written below
        // it.
        scrivoRiga("/Count " + pagesList.size());

        // elenco delle pagine presenti
        scrivoRiga("/Kids [");
        elencoPagine();
        scrivoRiga("]");

        /*
         * Definisce il rettangolo della pagina
         */
        scrivoRiga("/MediaBox [ 0 0 " + getXLength() + " " + getYLength() + " ]");
        scrivoRiga(">>");
        scrivoRiga("endobj");
    }// generaClasse

    /**
     * Getter for property col.
     * 
     * @return Value of property col.
     */
    public int getCol() 
    {

        return fieldCol;
    }// getCol

    /**
     * Getter for property nbrPage.
     * 
     * @return Value of property nbrPage.
     */
    public int getNbrPage() 
    {

        return fieldNbrPage;
    }// getNbrPage

    /**
     * Getter for property pages.
     * 
     * @return Value of property pages.
     */
    public List<PDFPage> getPagesList() 
    {

        return pagesList;
    }// getPagesList

    /**
     * Getter for property row.
     * 
     * @return Value of property row.
     */
    public int getRow() 
    {

        return fieldRow;
    } // getRow

    /**
     * Getter for property xLength.
     * 
     * @return Value of property xLength.
     */
    public int getXLength() 
    {
        return fieldXLength;
    }

    /**
     * Getter for property yLength.
     * 
     * @return Value of property yLength.
     */
    public int getYLength() 
    {
        return fieldYLength;
    }

    /**
     * Setter for property col.
     * 
     * @param col
     *            New value of property col.
     */
    public void setCol(int col) 
    {
        fieldCol = col;
    }// setCol

    /**
     * Defaulting della classe
     * 
     */
    private void setDefault() 
    {

        actualRow = 0; // punto di partenza della pagina
        pagesList = new ArrayList<PDFPage>();
        setNbrPage(0);
    } // setDefault

    /**
     * Setter for property nbrPage.
     * 
     * @param nbrPage
     *            New value of property nbrPage.
     */
    public void setNbrPage(int nbrPage) 
    {
        fieldNbrPage = nbrPage;
    } // setNbrPage

    /**
     * Setter for property row.
     * 
     * @param row
     *            New value of property row.
     */
    public void setRow(int row) {

        fieldRow = row;
    } // setRow

    /**
     * Setter for property xLength.
     * 
     * @param xLength
     *            New value of property xLength.
     */
    public void setXLength(int xLength) {

        fieldXLength = xLength;
    }

    /**
     * Setta i byte che definiscono l'estensione della pagina
     * 
     */
    private void setXY() 
    {

        // Page width in points is columns times the column multiplier plus a border on each side,
        // truncated to int. For example, 80 columns at 7.2 with border 20 gives 616.
        setXLength((new Double((getCol() * getParms().getColmult() + 
                (getParms().getBorder() * 2)))).intValue());
        // Height is computed the same way from rows and the row multiplier. For example, 66 rows
        // at 12 with border 20 gives 832.
        setYLength((new Double((getRow() * getParms().getRowmult() + 
                (getParms().getBorder() * 2)))).intValue());
        
    } // setXY

    /**
     * Setter for property yLength.
     * 
     * @param yLength
     *            New value of property yLength.
     */
    public void setYLength(int yLength) 
    {

        fieldYLength = yLength;
    }
} // PDFPageCollection
