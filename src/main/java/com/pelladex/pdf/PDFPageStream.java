/*
 * Builds the content stream object of one PDF page: the page's text rows plus the rectangles,
 * images and positioned texts that pass their page-scope and condition rules. initPageStream must
 * come first, because it sizes the row arrays that addRiga fills. checkExtObj must then mark which
 * external resources apply to this page before generaClasse writes the object. scrivoStream groups
 * the active resources by z-index and draws each layer as squares, then images, then texts. It
 * then draws the special text regions cut out of the rows, and finally the rows themselves. Each
 * line written inside the stream adds its length plus two to byteStream, which becomes the value
 * of the separate length object, and each drawn item is also recorded as a PageContent.
 */
package com.pelladex.pdf;

import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PDFPageStream extends PDFClass {

    /**
     * Separate indirect object holding the stream's byte count; created in setDefault and given
     * its value at the end of generaClasse.
     */
    private PDFStreamLength streamLength = null;
    /**
     * Page width and height in the same units as the drawing operators; fieldYLength is the top
     * edge from which every row position is measured downward.
     */
    private int fieldXLength = 0;
    private int fieldYLength = 0;
    private int fieldRow = 0;
    private int fieldCol = 0;
    /**
     * Current text of each row, indexed by row number minus one; scrivoSpcTxt overwrites
     * characters moved into special regions with spaces.
     */
    private String[] valoreRiga = null;
    /**
     * Merged text of each row before any blanking, used as the base when a second text is overlaid
     * on the same row.
     */
    private String[] valoreRigaOrig = null;
    /**
     * Most recent text added to a row that already held text.
     */
    private String[] valoreBold = null;
    /**
     * Running count of stream bytes, adding each written line's length plus two.
     */
    private int byteStream = 0;
    private PDFResources resources;
    /**
     * Recreated on every scrivoStream call, so it describes only the latest generation.
     */
    private List<PageContent> content = null;
    /**
     * Page number tested by chkScope and by the image substitution page check.
     */
    private int nbrPage = 0;
    /**
     * Raw lines of the page, indexed by row minus one, that chkIf and loadSostValue slice by
     * 1-based inclusive columns.
     */
    private String[] pageContent = null;

    /**
     * Rectangular cell region (1-based rows and columns, inclusive) whose characters are reprinted
     * with their own font, height and color. scrivoSqr builds one from each square that carries a
     * font or color, and scrivoSpcTxt consumes it.
     */
    class SpcText {
        private int rowIni = 0;
        private int rowFin = 0;
        private int colIni = 0;
        private int colFin = 0;
        private String font = null;
        private String fontColor = null;
        private int height = 0;

        public int getColFin() {
            return colFin;
        }

        public void setColFin(int colFin) {
            this.colFin = colFin;
        }

        public int getColIni() {
            return colIni;
        }

        public void setColIni(int colIni) {
            this.colIni = colIni;
        }

        public String getFont() {
            return font;
        }

        public void setFont(String font) {
            this.font = font;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getRowFin() {
            return rowFin;
        }

        public void setRowFin(int rowFin) {
            this.rowFin = rowFin;
        }

        public int getRowIni() {
            return rowIni;
        }

        public void setRowIni(int rowIni) {
            this.rowIni = rowIni;
        }

        public String getFontColor() {
            return fontColor;
        }

        public void setFontColor(String fontColor) {
            this.fontColor = fontColor;
        }
    }

    public PDFPageStream(PDFFactory factory) {
        super(factory);
    }

    /**
     * Stores geometry, resources and raw lines, then allocates the row arrays.
     */
    public void initPageStream(int x,
                               int y,
                               int row,
                               int col,
                               PDFResources resources,
                               int nbrPage,
                               String[] pageContent) {
        this.resources = resources;
        this.pageContent = pageContent;
        setXLength(x);
        setYLength(y);
        setRow(row);
        setCol(col);
        // Must follow setRow, because the three row arrays are sized from getRow().
        setDefault();
        this.nbrPage = nbrPage;
    }


    /**
     * Rows are numbered from 1, and rigNbr must be at least 1; rows beyond getRow() are silently
     * ignored. On the first text for a row it is stored as is. Later texts are merged character by
     * character: a non-space character of the existing text wins, otherwise the new character is
     * used, and the result is as long as the longer of the two. For example, existing "AB  E" plus
     * new "  CD" gives "ABCDE".
     */
    public void addRiga(String riga,
                        int rigNbr) {
        if (rigNbr > getRow())
            return;
        if (valoreRiga[rigNbr - 1] != null) {
            valoreBold[rigNbr - 1] = riga;
            char[] arr1 = valoreRigaOrig[rigNbr - 1].toCharArray();
            char[] arr2 = valoreBold[rigNbr - 1].toCharArray();
            // These are last indices, so an empty string gives -1; two empty strings produce an
            // empty result.
            int lenArr1 = valoreRigaOrig[rigNbr - 1].length() - 1;
            int lenArr2 = valoreBold[rigNbr - 1].length() - 1;
            int len = 0;
            if (lenArr2 > lenArr1)
                len = lenArr2;
            else
                len = lenArr1;
            char[] arr3 = new char[len + 1];
            for (int i = 0; i <= len; i++) {
                char car = ' ';
                if (i <= lenArr1 && arr1[i] != ' ')
                    car = arr1[i];
                else if (i <= lenArr2 && arr2[i] != ' ')
                    car = arr2[i];
                arr3[i] = car;
            }
            valoreRiga[rigNbr - 1] = new String(arr3);
            valoreRigaOrig[rigNbr - 1] = new String(arr3);
        } else {
            valoreRiga[rigNbr - 1] = riga;
            valoreRigaOrig[rigNbr - 1] = riga;
        }
    }

    /**
     * The scope is trimmed and matched as: "A" every page, "F" page 1 only, "S" every page after
     * the first, "E" even pages, "O" odd pages. Otherwise it must parse as an integer equal to
     * this page. For page 3, "O", "S" and "3" are true while "E" and "F" are false; text that is
     * no number is false. The scope must not be null.
     */
    private boolean chkScope(String rawScope) {
        String scope = rawScope.trim();
        if (scope.equals("A"))
            return true;
        if (scope.equals("F") && nbrPage == 1)
            return true;
        if (scope.equals("S") && nbrPage > 1)
            return true;
        int pari = nbrPage % 2;
        if (scope.equals("E") && pari == 0)
            return true;
        if (scope.equals("O") && pari != 0)
            return true;
        try {
            if (Integer.parseInt(scope) == nbrPage)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The /Length entry is an indirect reference because the byte count is only known after the
     * body is written. byteStream is reset first so a second call counts afresh, and only body
     * lines add to it, not the header or the endstream and endobj lines.
     */
    protected void generaClasse() {
        setLength(0);
        byteStream = 0;
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/Length " + streamLength.getClassNum() + " 0 R");
        scrivoRiga(">>");
        scrivoRiga("stream");
        scrivoStream();
        scrivoRiga("endstream");
        scrivoRiga("endobj");
        streamLength.setStreamLength(byteStream);
    }


    public int getCol() {
        return fieldCol;
    }

    public int getRow() {
        return fieldRow;
    }


    public PDFStreamLength getStreamLength() {
        return streamLength;
    }

    public int getXLength() {
        return fieldXLength;
    }

    public int getYLength() {
        return fieldYLength;
    }

    /**
     * Writes all qualifying positioned texts inside one BT/ET block, giving each its own absolute
     * text matrix. Columns map to x = (col - 1) * colmult + border and rows to y = yLength - (row
     * - 1) * rowmult - border, because PDF's origin is bottom-left. With colmult 6, border 20,
     * yLength 842 and rowmult 12, column 11 of row 1 gives x 80, y 822.
     */
    private void scrivoExtTxt(List<PDFExtText> eiTxt) {
        String trans = null;
        trans = "BT";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        for (PDFExtText eT : eiTxt) {

            if (!chkScope(eT.getScope()))
                continue;
            if (eT.getIfRow() != 0) {
                if (!chkIf(eT.getIfRow(),
                           eT.getIfFromCol(),
                           eT.getIfToCol(),
                           eT.getIfOperator(),
                           eT.getIfValue()))
                    continue;
            }
            int col = new Double((eT.getCol() - 1f) * getParms().getColmult() +
                                 getParms().getBorder()).intValue();
            int row = new Double(fieldYLength -
                                 (eT.getRow() - 1f) * getParms().getRowmult() -
                                 getParms().getBorder()).intValue();
            String matrix = "1 0 0 1";
            // Builds the rotation matrix cos sin -sin cos, rounding each value to five significant
            // digits; toPlainString keeps exponent notation out of the stream.
            if (eT.getDegree() != 0) {
                double rad = Math.toRadians(eT.getDegree());
                double cos = Math.cos(rad);
                double sin = Math.sin(rad);
                MathContext mc = new MathContext(5);
                String s1 = new BigDecimal(cos, mc).toPlainString();
                String s2 = new BigDecimal(sin, mc).toPlainString();
                String s3 = new BigDecimal(-sin, mc).toPlainString();
                matrix = s1 + " " + s2 + " " + s3 + " " + s1;
            }
            trans = matrix + " " + col + " " + row + " Tm";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;

            // Font resource name and size, with a fixed leading of 8 that the ' operator below
            // moves by.
            trans =
 "/" + eT.getFont() + " " + eT.getHeight() + " Tf 8 TL";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;

            trans = "0 Tr";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;

            // The color string is written unchanged as an RGB fill; items without one are drawn
            // black.
            if (eT.getFColor() != null) {
                trans = eT.getFColor() + " rg";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
            } else {
                trans = "0.00 0.00 0.00 rg";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
            }
            // Selects graphics state /GS plus the alpha value, switched back to /GS0 after the
            // text so the setting does not carry over to later items.
            if (eT.getAlpha() != null) {
                trans = "/GS" + eT.getAlpha() + " gs";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
            }
            // The ' operator moves to the next line by the current leading before showing the
            // string, so the text sits one leading below the Tm position.
            trans = "(" + cvtChar(eT.getText()) + ") '";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            if (eT.getAlpha() != null) {
                trans = "/GS0 gs";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
            }
            // Records the text with start and end at the same cell.
            TextContent tc = new TextContent();
            tc.setFontDim(eT.getHeight());
            tc.setFontName(PDFFont.getFontName(eT.getFont()));
            tc.setStartCol(eT.getCol());
            tc.setStartRow(eT.getRow());
            tc.setEndCol(tc.getStartCol());
            tc.setEndRow(tc.getStartRow());
            tc.setText(eT.getText());
            tc.setRotation(eT.getDegree());
            tc.setTextRGB(eT.getFColor());
            tc.setAlpha(eT.getAlpha());
            content.add(tc);
        }
        trans = "ET";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
    }


    /**
     * Cuts columns ifFromCol to ifToCol (1-based, inclusive) from raw line ifRow, clamping the end
     * to the line length, then compares the slice to ifValue. A leading "!" on the operator
     * inverts the result, and an unrecognised operator counts as true. If the row or columns are
     * out of range, the result is nega: false for plain operators and true for negated ones. For
     * line "INVOICE 123", columns 1 to 50 with "*START" and "INVOICE" give true; with "!*START"
     * they give false.
     */
    private boolean chkIf(int ifRow,
                          int ifFromCol,
                          int ifToCol,
                          String ifOperator,
                          String ifValue) {
        boolean nega = false;
        String operator = new String(ifOperator);
        if (operator.startsWith("!")) {
            operator = operator.substring(1);
            nega = true;
        }
        String chk = null;
        try {
            int fine = 0;
            if (ifToCol > pageContent[ifRow - 1].length())
                fine = pageContent[ifRow - 1].length();
            else
                fine = ifToCol;
            chk = pageContent[ifRow - 1].substring(ifFromCol - 1, fine);
        } catch (Exception e) {
            return nega ;
        }
        boolean res = true;
        if (operator.equals("*EQUAL"))
            res = chk.equals(ifValue);
        else if (operator.equals("*CONTAIN"))
            res = chk.contains(ifValue);
        else if (operator.equals("*START"))
            res = chk.startsWith(ifValue);
        if (!nega)
            return res;
        else
            return !res;
    }

    /**
     * Each image is wrapped in q/Q so its two cm transforms apply only to that image.
     */
    private void scrivoImg(List<PDFImage> eiImg) {
        String trans = null;
        for (PDFImage pImg : eiImg) {
            if (!chkScope(pImg.getScope()))
                continue;
            if (pImg.getIfRow() != 0) {
                if (!chkIf(pImg.getIfRow(),
                           pImg.getIfFromCol(),
                           pImg.getIfToCol(),
                           pImg.getIfOperator(),
                           pImg.getIfValue()))
                    continue;
            }

            trans = "q";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            // The drawn size is half of the image's stated width and height; a width of 200 is
            // drawn 100 wide.
            int width = new Double(pImg.getWidth() / 2).intValue();
            int height = new Double(pImg.getHeight() / 2).intValue();
            int col = new Double((pImg.getCol() - 1f) * getParms().getColmult() +
                                 getParms().getBorder()).intValue();
            // cm places the image's lower-left corner, so subtracting the height puts the image's
            // top edge at the row's position.
            int row = new Double(fieldYLength -
                                 (pImg.getRow() - 1f) * getParms().getRowmult() -
                                 getParms().getBorder()).intValue() -
                height;

            trans = "1 0 0 1 " + col + " " + row + " cm";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;

            trans =
 width + " 0 0 " + height + " 0 0 cm";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;

            // Paints the XObject named /Im plus the image number, scaled into the unit square set
            // above.
            trans = "/Im" + pImg.getImgNbr() + " Do";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            trans = "Q";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            ImageContent ic = new ImageContent();
            ic.setStartCol(pImg.getCol());
            ic.setStartRow(pImg.getRow());
            ic.setEndCol(ic.getStartCol());
            ic.setEndRow(ic.getStartRow());
            ic.setFile(pImg.getFile());
            // Barcode images also pass their raw image content to the recorded entry.
            if (pImg instanceof PDFBarcodeImage) {
                ic.setImage(((PDFBarcodeImage)pImg).getImageRawContent());
            }
            content.add(ic);
        }
    }


    /**
     * Reads the substitution slice of the raw page the same way chkIf does and stores it trimmed.
     * On any failure it returns early and leaves the image's existing value untouched.
     */
    private void loadSostValue(PDFImage pImg) {
        String chk = null;
        try {
            int fine = 0;
            if (pImg.getSostToCol() > pageContent[pImg.getSostRow() - 1].length())
                fine = pageContent[pImg.getSostRow() - 1].length();
            else
                fine = pImg.getSostToCol();
            chk =
 pageContent[pImg.getSostRow() - 1].substring(pImg.getSostFromCol() -
                                                           1, fine);
        } catch (Exception e) {
            return ;
        }
        pImg.setSostValue(chk.trim());
    }


    /**
     * Draws each qualifying square as a filled and stroked rectangle. A square with a font or
     * color also registers a SpcText region over its cells, falling back to the default font and
     * to fontdim parsed as an integer.
     */
    private void scrivoSqr(List<PDFSqr> eSqr, List<SpcText> vText) {
        String trans = null;
        for (PDFSqr s : eSqr) {
            if (!chkScope(s.getScope()))
                continue;
            if (s.getIfRow() != 0) {
                if (!chkIf(s.getIfRow(),
                           s.getIfFromCol(),
                           s.getIfToCol(),
                           s.getIfOperator(),
                           s.getIfValue()))
                    continue;
            }

            if (s.getFont() != null ||
                s.getFColor() != null) {
                SpcText spt = new SpcText();
                spt.setColFin((int)s.getSCol());
                spt.setColIni((int)s.getCol());
                spt.setRowFin((int)s.getSRow());
                spt.setRowIni((int)s.getRow());
                spt.setFont(s.getFont() != null ?
                            s.getFont() : resources.getDftFont());
                spt.setHeight(s.getFontHeight() != 0 ?
                              s.getFontHeight() : Integer.parseInt(getParms().getFontdim()));
                spt.setFontColor(s.getFColor());
                vText.add(spt);
            }

            // Without extended coordinates the rectangle is inset by half a cell on each side;
            // with them it uses whole cell edges.
            float coef = 0f;
            if (s.getExtCoord())
                coef = 0f;
            else
                coef = .5f;
            // With colmult 6 and border 20, a square from column 2 to 10 with coef 0.5 gives x 29
            // and width 57 - 9 = 48. With rowmult 12, rows 3 to 5 give height 66 - 42 = 24. The
            // row value is the bottom edge at the end row, lowered by 2.
            int col = new Double((s.getCol() + coef - 1) * getParms().getColmult() +
                                 getParms().getBorder()).intValue();
            int row = new Double(fieldYLength - (s.getSRow() - coef) * getParms().getRowmult() -
                                 getParms().getBorder()).intValue() - 2;
            int width = new Double((s.getSCol() - coef) * getParms().getColmult()).intValue() -
                new Double((s.getCol() + coef - 1) * getParms().getColmult()).intValue();
            int height = new Double((s.getSRow() + 1 - coef) * getParms().getRowmult()).intValue() -
                new Double((s.getRow() + coef) * getParms().getRowmult()).intValue();
            // The square's height value sets the line width; RG sets the border color and rg the
            // inner color, and B then fills and strokes the path.
            trans = s.getHeight() + " w";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            if (s.getAlpha() != null) {
                trans = "/GS" + s.getAlpha() + " gs";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
            }
            trans = s.getBColor() + " RG";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            trans = s.getIColor() + " rg";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;

            trans = col + " " + row + " " + width + " " + height + " re";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            trans = "B";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            if (s.getAlpha() != null) {
                trans = "/GS0 gs";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
            }
            SquareContent sc = new SquareContent();
            sc.setBorder(s.getExtCoord());
            sc.setBorderRGB(s.getBColor());
            sc.setInnerRGB(s.getIColor());
            sc.setHeight(s.getHeight());
            sc.setStartCol(s.getCol());
            sc.setStartRow(s.getRow());
            sc.setEndCol(s.getSCol());
            sc.setEndRow(s.getSRow());
            sc.setAlpha(s.getAlpha());
            content.add(sc);
        }
        // Restores line width 1 and black fill so later text and shapes don't inherit the last
        // square's settings.
        trans = "1 w";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        trans = "0.00 0.00 0.00 rg";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;

    }


    /**
     * First expands dynamic resources, then activates squares, texts and images, then fills image
     * substitution values. Activation must happen before generaClasse, since scrivoStream draws
     * only active resources.
     */
    public void checkExtObj() {
        loadDynamicRes();
        if (resources.getSqr() != null) {
            activateResoure(resources.getSqr());
        }
        if (resources.getTxt() != null) {
            activateResoure(resources.getTxt());
        }
        if (resources.getImg() != null) {
            activateResoure(resources.getImg());
        }
        if (resources.getImg() != null) {
            replaceSpcValuesImg();
        }
    }

    /**
     * Treats each dynamic resource's condition row as an offset and tests it against every line of
     * the page: for line r it checks row ifRow + r. Each match calls addDynamicRes with that line
     * and this page. Offsets that run past the last line fall into chkIf's failure case.
     */
    private void loadDynamicRes() {
        for (PDFExtResource res : resources.getDynamicRes()) {
            for (int i = 0; i < pageContent.length; i++) {
                int r = i + 1;
                if (chkIf(res.getIfRow() + r,
                          res.getIfFromCol(),
                          res.getIfToCol(),
                          res.getIfOperator(),
                          res.getIfValue())) {
                    resources.addDynamicRes(res, r, nbrPage);
                }
            }
        }
    }

    /**
     * Resources already active are skipped, so the flag, once set, stays set; nothing here sets it
     * back to false.
     */
    private void activateResoure(List<? extends PDFExtResource> res) {
        for (PDFExtResource r : res) {
            if (r.isActive())
                continue;
            if (!chkScope(r.getScope()))
                continue;
            if (r.getIfRow() != 0) {
                if (!chkIf(r.getIfRow(),
                           r.getIfFromCol(),
                           r.getIfToCol(),
                           r.getIfOperator(),
                           r.getIfValue()))
                    continue;
            }
            r.setActive(true);
        }
    }


    /**
     * Only images with a substitution row that target this very page get a value.
     */
    private void replaceSpcValuesImg() {
        for (PDFImage pImg : resources.getImg()) {
            if (pImg.getSostRow() != 0 &&
                nbrPage == pImg.getSostPage()) {
                loadSostValue(pImg);
            }
        }
    }

    /**
     * Rebuilds content and writes the stream body.
     */
    private void scrivoStream() {
        content = new ArrayList<>();
        String trans = null;
        List<SpcText> vText = new ArrayList<>();

        // The TreeMap yields z-indexes in ascending order, so lower layers are drawn first and
        // higher ones paint over them.
        Map<Integer,List<PDFExtResource>> layers = new TreeMap<>();
        
        if (this.resources.getSqr() != null) {
            for (PDFSqr s : this.resources.getSqr()) {
                if (s.isActive()) {
                    layers.computeIfAbsent(s.getzIndex(),i->new ArrayList<>()).add(s);
                }
            }
        }
        if (this.resources.getImg() != null) {
            for (PDFImage s : this.resources.getImg()) {
                if (s.isActive()) {
                    layers.computeIfAbsent(s.getzIndex(),i->new ArrayList<>()).add(s);
                }
            }
        }
        
        if (this.resources.getTxt() != null) {
            for (PDFExtText s : this.resources.getTxt()) {
                if (s.isActive()) {
                    layers.computeIfAbsent(s.getzIndex(),i->new ArrayList<>()).add(s);
                }
            }
        }
        
        // Within one layer the order is fixed: squares, then images, then texts, whatever order
        // the resources were listed in.
        for(Integer index:layers.keySet()){
            List<PDFExtResource> il = layers.get(index);
            List<PDFImage> eiImg = new ArrayList<>();
            List<PDFExtText> eiTxt = new ArrayList<>();
            List<PDFSqr> eiSqr = new ArrayList<>();
            for(PDFExtResource r:il){
                if(r instanceof PDFImage)
                    eiImg.add((PDFImage)r);
                if(r instanceof PDFExtText)
                    eiTxt.add((PDFExtText)r);
                if(r instanceof PDFSqr)
                    eiSqr.add((PDFSqr)r);
            }
            if(!eiSqr.isEmpty())
                scrivoSqr(eiSqr, vText);
            if(!eiImg.isEmpty())
                scrivoImg(eiImg);
            if(!eiTxt.isEmpty())
                scrivoExtTxt(eiTxt);
        }
        // Special regions are printed after all layers but before the rows, because scrivoSpcTxt
        // blanks the characters it takes and so keeps the rows from printing them a second time.
        if (vText != null && !vText.isEmpty())
            scrivoSpcTxt(vText);
        trans = "BT";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        // Places the text cursor at the top-left border. The leading equals rowmult, so each '
        // advances one row, and row 1 falls one row below: with yLength 842, border 20 and rowmult
        // 12, its baseline is at 810.
        trans = "1 0 0 1 " + getParms().getBorder() + " " +
                    (fieldYLength - getParms().getBorder()) + " Tm";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        // fontdim is written as is here but parsed as an integer below, so it must hold
        // whole-number text.
        trans = "/" + this.resources.getDftFont() + " " +
                getParms().getFontdim() + " Tf " + (new Double(getParms().getRowmult())).intValue() +
                " TL";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        trans = "0 Tr";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        trans = "0.00 0.00 0.00 rg";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        // Empty rows are still written as empty strings so every later row keeps its vertical
        // position.
        for (int i = 0; i < getRow(); i++) {
            if (valoreRiga[i] == null)
                valoreRiga[i] = "";
            trans = "(" + cvtChar(valoreRiga[i]) + ") '";
            scrivoRiga(trans);
            byteStream = byteStream + trans.length() + 2;
            TextContent tc = new TextContent();
            tc.setFontDim(Integer.parseInt(getParms().getFontdim()));
            tc.setFontName(PDFFont.getFontName(this.resources.getDftFont()));
            tc.setStartCol(1f);
            tc.setStartRow(i + 1);
            tc.setEndCol(tc.getStartCol());
            tc.setEndRow(tc.getStartRow());
            tc.setText(valoreRiga[i]);
            tc.setTextRGB(null);
            content.add(tc);
        }
        trans = "ET";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
    }


    /**
     * Changing the row count after initPageStream does not resize the row arrays.
     */
    public void setCol(int col) {
        this.fieldCol = col;
    }

    private void setDefault() {
        this.streamLength =
                PDFFactory.getFactory(this).buildPDFClass(PDFStreamLength.class);
        this.valoreRiga = new String[this.getRow()];
        this.valoreRigaOrig = new String[this.getRow()];
        this.valoreBold = new String[this.getRow()];
    }


    public void setRow(int row) {
        this.fieldRow = row;
    }

    public void setXLength(int xLength) {
        this.fieldXLength = xLength;
    }

    public void setYLength(int yLength) {
        this.fieldYLength = yLength;
    }

    /**
     * For each region, walks its rows (clamped to the page's rows) and its columns (clamped to
     * each row's length). It copies those characters out, replaces them with spaces in valoreRiga,
     * and prints the copy at the region's column with the region's font and color. For row "TOTAL
     * 100" and columns 7 to 9, "100" is printed separately and the row becomes "TOTAL    ". A
     * later overlapping region finds spaces where an earlier one took characters.
     */
    private void scrivoSpcTxt(List<SpcText> vText) {
        String trans = null;
        StringBuffer testo = null;
        trans = "BT";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
        for (SpcText sT : vText) {
            int col = new Double((sT.getColIni() - 1) * getParms().getColmult() +
                                 getParms().getBorder()).intValue();
            // Rows that were never set are skipped, and their text, if any, is not drawn.
            for (int i = sT.getRowIni() - 1;
                 i < getRow() && i < sT.getRowFin(); i++) {
                if (valoreRiga[i] == null)
                    continue;
                testo = new StringBuffer();
                char[] r = valoreRiga[i].toCharArray();
                for (int j = sT.getColIni() - 1;
                     j < r.length && j < sT.getColFin(); j++) {
                    testo.append(r[j]);
                    r[j] = ' ';
                }
                valoreRiga[i] = new String(r);
                // Uses the zero-based row index i, so the Tm y is yLength - i * rowmult - border;
                // the ' below then lowers it by the fixed leading of 8.
                int row = new Double(fieldYLength - i * getParms().getRowmult() - getParms().getBorder()).intValue();
                trans =
"1 0 0 1 " + col + " " + row + " Tm";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;

                trans =
 "/" + sT.getFont() + " " + sT.getHeight() + " Tf 8 TL";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;

                trans = "0 Tr";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;

                if (sT.getFontColor() != null) {
                    trans = sT.getFontColor() + " rg";
                    scrivoRiga(trans);
                    byteStream = byteStream + trans.length() + 2;
                } else {
                    trans = "0.00 0.00 0.00 rg";
                    scrivoRiga(trans);
                    byteStream = byteStream + trans.length() + 2;
                }
                trans = "(" + cvtChar(testo.toString()) + ") '";
                scrivoRiga(trans);
                byteStream = byteStream + trans.length() + 2;
                TextContent tc = new TextContent();
                tc.setFontDim(sT.getHeight());
                tc.setFontName(PDFFont.getFontName(sT.getFont()));
                tc.setStartCol(sT.getColIni());
                tc.setStartRow(i + 1);
                tc.setEndCol(tc.getStartCol());
                tc.setEndRow(tc.getStartRow());
                tc.setText(testo.toString());
                tc.setTextRGB(sT.getFontColor());
                content.add(tc);
            }
        }
        trans = "ET";
        scrivoRiga(trans);
        byteStream = byteStream + trans.length() + 2;
    }


    /**
     * Null until the first generaClasse; afterwards it describes the most recent generation.
     */
    public List<PageContent> getPageContent() {
        return content;
    }
}
