package com.pelladex.pdf;

import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.printer.PrintManager;
import com.pelladex.pdf.printer.PrinterParameters;
import com.pelladex.print.exports.IMGParser;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.ImageData;

/**
 * Gestione della struttura PDF nel suo insieme
 * 
 * 
 */
public class PDFManager {
    /**
     * lista degli oggetti pdf
     */
    private List<PDFClass> pdfObjects = null; // NOPMD

    /**
     * catalog object
     */
    private PDFCatalog cat = null;

    /**
     * resources object
     */
    private PDFResources res = null;

    /**
     * pages object
     */
    private PDFPageCollection coll = null;

    /**
     * ext objects collection
     */
    private PDFExtObjCollection extColl = null;

    /**
     * impostazione riga
     */
    private int row = 0;

    /**
     * impostazione colonna
     */
    private int col = 0;

    /**
     * file delle risorse esterne
     */
    private String fRes = null;

    /**
     * array di files delle risorse esterne
     */
    private String[] fResArray = null; // NOPMD

    /*
     * Fabbrica di Oggetti per la creazione dei componenti di PDF
     */
    private PDFFactory factory = null;

    /**
     * PDFManager constructor comment.
     * 
     * @param factory
     *            fabbrica degli oggetti PDF
     * @param row
     *            impaginaz. riga
     * @param col
     *            impaginaz. colonna
     * @param resFiles
     *            files delle risorse esterne
     */
    public PDFManager(final PDFFactory factory, final int row, final int col, final String[] resFiles) {
        // The two constructors differ only in whether the external resources come from a single
        // file or an array; setDefaults must run last because it reads row, col and the resource
        // fields.
        super();
        this.row = row;
        this.col = col;
        this.factory = factory;
        this.fResArray = resFiles;
        setDefaults();
    }

    /**
     * PDFManager constructor comment.
     * 
     * @param factory
     *            fabbrica degli oggetti PDF
     * @param row
     *            impaginaz. riga
     * @param col
     *            impaginaz. colonna
     * @param resFile
     *            file delle risorse esterne
     */
    public PDFManager(final PDFFactory factory, final int row, final int col, final String resFile) {
        super();
        this.row = row;
        this.col = col;
        this.factory = factory;
        this.fRes = resFile;
        setDefaults();
    }

    /**
     * Aggiunge una riga alla collection delle pagine.
     * 
     * @param riga
     *            stringa da scrivere
     * @param nbrRiga
     *            numero di riga
     * @param pageContent
     *            contenuto globale della pagina
     */
    public void addRow(final String riga, final int nbrRiga, final String[] pageContent) {
        coll.addRow(riga, nbrRiga, pageContent);
    }

    /**
     * genera fisicamente l'oggetto PDF e lo scrive sull'OutputStream per la
     * stampa printer o a video
     */
    public void generatePDF(final String outFileName, final FileOutputStream out, final PrinterParameters parms) throws Exception {
        // Collects one rendered image per page stream, used only when printing through a
        // PrintManager.
        List<ImageData> pages = new ArrayList<ImageData>(); //NOPMD
        PrintManager pm = null;
        try {

            if (parms != null) {
                // siamo in output su stampante
                pm = new PrintManager();
                pm.init(parms);
            }
            int i = 0;
            String str;
            long position = 0;
            String matrice = "0000000000 00000 n";
            // Builds the object list first, and every object is initialised before any write, so
            // that each object's length and number are known when offsets are computed.
            getPDFObject(); // recupero gli oggetti e imposto le varie relazioni
            // e quindi le length
            for (final PDFClass c : pdfObjects) { //NOPMD
                c.init();
            }
            // inizio stampa PDF
            String[] xref = new String[pdfObjects.size() + 1];
            // Entry zero is the free-list head required by the PDF cross-reference format, so the
            // table always has one more entry than there are objects.
            xref[0] = "0000000000 65535 f";
            // Header
            out.write(getByte("%PDF-1.3\r\n"));
            // Ten is the byte length of the header line %PDF-1.3 followed by CR LF, which is where
            // the first object starts.
            position += 10;
            for (final PDFClass pc : pdfObjects) { //NOPMD
                str = new String(new Long(position).toString()); //NOPMD
                // Left-pads the byte offset to ten digits within the fixed entry template; an
                // offset of 1234 becomes 0000001234 00000 n. An offset above ten digits would make
                // substring throw.
                xref[++i] = matrice.substring(0, (10 - str.length())) + str + matrice.substring(10);
                out.write(pc.getContent());
                // The running offset depends on getLength matching the bytes actually written by
                // getContent; any mismatch shifts every later xref entry.
                position += pc.getLength();
                if (pm != null) {
                    if (pc instanceof PDFPageStream) {
                        List<PageContent> cnt = ((PDFPageStream) pc).getPageContent();
                        pages.add(pm.printPage(cnt));
                    }
                }
            }
            // xref's
            out.write(getByte("xref\r\n"));
            // The subsection starts at object 0 and covers all entries, including the free entry.
            out.write(getByte("0 " + xref.length + "\r\n"));
            for (i = 0; i < xref.length; i++) {
                out.write(getByte(xref[i] + "\r\n"));
            }
            // trailer
            out.write(getByte("trailer\r\n"));
            out.write(getByte("<<\r\n"));
            out.write(getByte("/Size " + xref.length + "\r\n"));
            out.write(getByte("/Root " + cat.getClassNum() + " 0 R\r\n"));
            out.write(getByte(">>\r\n"));
            out.write(getByte("startxref\r\n"));
            // After the loop, position is the offset of the xref keyword, which is what startxref
            // must point to.
            out.write(getByte(new Long(position).toString() + "\r\n"));
            out.write(getByte("%%EOF\r\n"));
            out.flush();
            out.close();
        } finally {
            // Runs even if writing fails, so the printer is always closed; the image-based PDF is
            // built from whatever pages were rendered before any failure.
            if (pm != null) {
                pm.close();
                if (parms.isPrintAsImage()) {
                    IMGParser.getPDFFromImages(outFileName, pages);
                }
            }
        }
    }

    /**
     * restituisce un'array di byte dalla stringa in input
     * 
     * @param inp
     *            stringa in input da convertire
     */
    private byte[] getByte(final String inp) {
        // Uses the platform default charset; the offsets above count bytes, so non-ASCII text
        // could change byte counts relative to string lengths.
        return inp.getBytes();
    }

    /**
     * Legge tutti gli oggetti relativi al PDF indicando nel catalog il
     * riferimento alla collection delle pagine
     * 
     * @return lista degli oggetti del PDF
     */
    public List<PDFClass> getPDFObject() {
        // Rebuilds the list on every call, in the order objects are written: catalog, active
        // images with their lengths, resources, fonts, page collection, then each page with its
        // stream and stream length.
        PDFFont f;
        PDFImage pdfi;

        // per tutte le pagine che si trovano scansiono l'eventuale contenuto
        // per lavorarlo.
        for (final PDFPage page : coll.getPagesList()) {
            // Page streams are scanned for external objects before the images are checked, since
            // this scan can change which images are active.
            page.getPageStream().checkExtObj();
        }

        pdfObjects = new ArrayList<PDFClass>();
        pdfObjects.add(cat);
        if (extColl != null) {
            if (extColl.getBImage()) {
                for (final Iterator<PDFImage> i = extColl.getImg().iterator(); i.hasNext();) {
                    pdfi = i.next();
                    if (!pdfi.isActive()) {
                        continue;
                    }
                    pdfObjects.add(pdfi);
                    pdfObjects.add(pdfi.getStreamLength());
                }
            }
        }
        pdfObjects.add(res);
        // Fonts are read by index until the first null, so fonts are assumed to be contiguous from
        // index zero.
        for (int i = 0; (f = res.getFont(i)) != null; i++) { //NOPMD
            pdfObjects.add(f);
        }
        pdfObjects.add(coll);

        for (final PDFPage page : coll.getPagesList()) {
            pdfObjects.add(page);
            pdfObjects.add(page.getPageStream());
            pdfObjects.add(page.getPageStream().getStreamLength());
        }
        // li ritorno
        return pdfObjects;
    }

    /**
     * Setta gli oggetti di default con i quali operare
     * 
     */
    private void setDefaults() {
        cat = factory.buildPDFClass(PDFCatalog.class);
        // If both a single file and an array were given, the array wins, though each constructor
        // sets only one of them.
        if (fRes != null) {
            extColl = new PDFExtObjCollection(factory, fRes);
        }
        if (fResArray != null) {
            extColl = new PDFExtObjCollection(factory, fResArray);
        }
        res = factory.buildPDFClass(PDFResources.class);
        // Resources must be initialised before the page collection, which passes them on to every
        // page it creates.
        res.initPDFResources(extColl);
        coll = factory.buildPDFClass(PDFPageCollection.class);
        coll.initPageCollection(this.row, this.col, res);
        cat.setColl(coll);
    }
}
