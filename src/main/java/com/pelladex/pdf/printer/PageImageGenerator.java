/*
 * Renders a list of page contents (text, filled or bordered rectangles, pictures) into an
 * offscreen SWT image laid out on a character grid. The constructor measures a Courier font at the
 * configured size times the print scaling factor. That measurement fixes the pixel width of a
 * column and the height of a row, and rows may be stretched so the page shape nears the printer's.
 * Every drawing position is a column or row index multiplied by these. getPageImage creates the
 * image on a private Display and hands each content to its drawing method, which opens and
 * disposes its own GC and colours; close disposes that Display, so it must follow the last page.
 */
package com.pelladex.pdf.printer;

import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;
import com.pelladex.pdf.printer.exceptions.GenericPrintException;
import com.pelladex.pdf.printer.exceptions.PrintPageException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

public class PageImageGenerator {
	
	private int imageCols = 0 ;
	private int imageRows = 0 ;
	/**
	 * Pixel height of one grid row and width of one column, set once in calculateMults and used by
	 * every drawing method.
	 */
	private int rowMult = 0 ;
	private int colMult = 0 ;
	/**
	 * Printer device given by the caller; this class only returns it through getDevice and never
	 * draws on it.
	 */
	private Device device = null ;
	
	public static final double INT_IMAGES_SCALING_FACTOR = 0.8 ;
	public static final int MARGIN = 1 ;
	
	/**
	 * Private Display created by the constructor, on which the font is measured and every page
	 * image is allocated; released by close.
	 */
	private Device intDisplay = null ;
	
	public PageImageGenerator(Device pDevice, PrinterParameters parms, double pPrintableRatio) {
		device = pDevice ;
		imageRows = parms.getPageRows() ;
		imageCols = parms.getPageCols() ;
		intDisplay = new Display();
		calculateMults(pPrintableRatio,parms.getPDFParms().getFontdim()) ;
	}
	
	private void calculateMults(double pPrintableRatio,String pFontDim) {
		GC gc = new GC(intDisplay);
		Font font = new Font(intDisplay,"Courier",Integer.parseInt(pFontDim) * PrintManager.SCALING_FACTOR,SWT.NORMAL) ;
			
		gc.setFont(font) ;
		FontMetrics fm = gc.getFontMetrics() ;
		
		rowMult= fm.getHeight() ;
		colMult = fm.getAverageCharWidth() ;
		
		// Only grids narrower than 133 columns on a printable area taller than wide are adjusted.
		// Example: 80 columns by 60 rows with colMult 14 and rowMult 28 give 1148 by 1736 pixels,
		// ratio about 1.512; a printable ratio of 1.6 yields 1.6 - 1.512 + 1 = 1.088, so rowMult
		// becomes (int)(28 * 1.088) = 30.
		if ((imageCols < 133) && (pPrintableRatio > 1) ) {
			// il nostro tracciato non ha piu' di 132 colonne
			
			double lLeftSpaceOnImage = imageCols + (MARGIN * 2) ;
			double lTopSpaceOnImage = imageRows + (MARGIN * 2) ;
			
			lLeftSpaceOnImage *= colMult ;
			lTopSpaceOnImage *= rowMult ;
			
			double lImageRatio = lTopSpaceOnImage / lLeftSpaceOnImage ;
			
			if (pPrintableRatio > lImageRatio) {
				// la nostra immagine e' stretta -> posso ingrandirne le righe (al rapporto teorico non oltre 1.5)
				lImageRatio = pPrintableRatio - lImageRatio + 1 ;
				// The factor is capped at 1.5, so rows grow by at most half.
				rowMult = (int)(rowMult * (lImageRatio > 1.5 ? 1.5 : lImageRatio)) ;
			}
		}	
		
		gc.dispose() ;
		font.dispose() ;
	}
	
	public Image getPageImage(List<PageContent> cnt) throws GenericPrintException {
		
		Image img = null ;
		
		try {
			// One margin cell on each side: the image is (cols + 2) * colMult wide and (rows + 2)
			// * rowMult high; the caller owns the returned image and must dispose it.
			img = new Image(intDisplay,(imageCols + (MARGIN * 2))* colMult,(imageRows + (MARGIN * 2) ) * rowMult) ;
	
			Iterator<PageContent> i = cnt.iterator() ;
			PageContent pc = null ;
			
			while (i.hasNext()) {
				pc = i.next() ;
				
				// Contents are drawn in list order, so later ones paint over earlier ones; a
				// content type without a case here draws nothing.
				switch(pc.getContentType()) {
					case IMAGE:
						addImage((ImageContent)pc,img);
						break ;
					case SQUARE:
						addSquare((SquareContent)pc,img) ;
						break ;
					case TEXT:
						addText((TextContent)pc,img) ;
						break ;
				}
			}

		} catch (Exception e) {
			// On any failure the partly drawn image is disposed and the error is wrapped in a
			// PrintPageException.
			if (img != null) {
				try {img.dispose() ;} catch (Exception e1) {}
			}
			e.printStackTrace() ;
			throw new PrintPageException("Errore in fase di generazione della pagina: " + e.toString()) ;
		}
		
		return img ;
	}
	
	private void addSquare(SquareContent sc,Image img) throws Exception {
		GC gc = null ;
		Color bColor = null ;
		Color fColor = null ;
		
		try {
			gc = new GC(img) ;
			bColor = new Color(img.getDevice(),sc.getInnerR(),sc.getInnerG(),sc.getInnerB());
			fColor = new Color(img.getDevice(),sc.getBorderR(),sc.getBorderG(),sc.getBorderB()) ;
			gc.setForeground(fColor) ;
			gc.setBackground(bColor);
			gc.setAlpha(sc.getTranslatedAlpha()) ;
			
			int borderH = sc.getHeight() + 1 ;
			
			// A bordered square starts at its cell; otherwise each coordinate is moved half a cell
			// back before the cast to int.
			float coeff  = (sc.isBorder() ? 0f : 0.5f) ;
			
			int x1 = (int)(sc.getStartCol() - coeff) * colMult ;
			int y1 = (int)(sc.getStartRow() - coeff) * rowMult ;
			int x2 = (int)(((sc.getEndCol()) - coeff) + 1) * colMult ;
			int y2 = (int)(((sc.getEndRow()) - coeff) + 1) * rowMult ;
			
			// The fill is skipped when the inner components sum to zero, as for 0,0,0, leaving
			// only the border.
			if ((sc.getInnerR() + sc.getInnerG() + sc.getInnerB()) != 0) {
				gc.fillRectangle(x1,y1,x2 - x1 + 1,y2 - y1 + 1) ;
			}
			
			// The line is as thick as the height plus one, and the rectangle moves up and left by
			// half of that; e.g. height 3 gives width 4 and shift 2.
			int shift = borderH / 2 ;
			x1 = x1 - shift ;
			y1 = y1 - shift ;
			x2 = x2 - shift ;
			y2 = y2 - shift ;
			
			gc.setLineWidth(borderH) ;
			
			gc.drawRectangle(x1,y1,x2 - x1 + 1,y2 - y1 + 1) ;
			
		} catch (Exception e) {
			
			throw e ;
		} finally {
			if (gc != null) {
				gc.dispose() ;
				gc = null ;
			}
			if (bColor != null) {
				bColor.dispose() ;
				bColor = null ;
			}
			if (fColor != null) {
				fColor.dispose() ;
				fColor = null ;
			}
		}
	}
	
	private void addText(TextContent tc, Image img) throws Exception {
		// Null or empty text returns before any GC, font or colour is allocated.
		if (tc.getText() == null || tc.getText().isEmpty()) {
			return ;
		}
		
		GC gc = null ;
		Font font = null ;
		Transform trans = null ;
		Color fColor = null ;
		
		try {
			gc = new GC(img) ;
			fColor = new Color(img.getDevice(),tc.getTextR(),tc.getTextG(),tc.getTextB()) ;
			font = getFont(img.getDevice(),tc.getFontName(),tc.getFontDim() * PrintManager.SCALING_FACTOR) ;
			gc.setFont(font) ;
			gc.setForeground(fColor) ;
			gc.setAlpha(tc.getTranslatedAlpha()) ;
			// Offsetting by rowMult minus the font height puts the text at the bottom of its row
			// cell, which matters when calculateMults stretched the rows.
			int h = gc.getFontMetrics().getHeight() ;
			// With a rotation the origin is moved to the cell and turned by the given degrees, so
			// the text is drawn at 0,0 of the rotated space.
			if (tc.getRotation() != 0) {
				trans = new Transform(img.getDevice()) ;
				trans.translate((int)(tc.getStartCol() * colMult),(int)(tc.getStartRow() * rowMult) + (rowMult - h)) ;
				trans.rotate(tc.getRotation()) ;
				gc.setTransform(trans) ;
				gc.drawText(tc.getText(),0,0,SWT.DRAW_TRANSPARENT)  ;
			} else {
				gc.drawText(tc.getText(),(int)(tc.getStartCol() * colMult),(int)(tc.getStartRow() * rowMult) + (rowMult - h),SWT.DRAW_TRANSPARENT) ;	
			}

		} catch (Exception e) {
			
			throw e ;
		} finally {
			if (trans != null) {
				trans.dispose() ;
				trans = null ;
			}
			if (gc != null) {
				gc.dispose() ;
				gc = null ;
			}
			if (font != null) {
				font.dispose() ;
				font = null ;
			}
			if (fColor != null) {
				fColor.dispose() ;
				fColor = null ;
			}
		}
	}
	
	/**
	 * Maps a PDF-style font name to a system font and style by cutting a suffix into style bits;
	 * e.g. Helvetica-BoldOblique becomes Arial bold italic and Times-Roman becomes Times New
	 * Roman, while unlisted names pass through unchanged.
	 */
	private Font getFont(Device dev,String fontName,int fontDim) {
		String name = null ;
		int style = SWT.NORMAL ;
		int i = 0 ;
		
		name = fontName ;

		style = SWT.NORMAL ;
		
		if ((i = name.indexOf("-BoldItalic")) != -1) {
			name = name.substring(0,i) ;
			
			style = style | SWT.BOLD | SWT.ITALIC ;
		}
		if ((i = name.indexOf("-BoldOblique")) != -1) {
			name = name.substring(0,i) ;
			style = style | SWT.BOLD | SWT.ITALIC ;
		}
		
		// Tested after the compound suffixes, which are already cut by then, so here -Bold matches
		// only a plain bold suffix.
		if ((i = name.indexOf("-Bold")) != -1) {
			name = name.substring(0,i) ;

			style = style | SWT.BOLD ;
		}
		if ((i = name.indexOf("-Oblique")) != -1) {
			name = name.substring(0,i) ;
			style = style | SWT.ITALIC ;
		}
		if ((i = name.indexOf("-Italic")) != -1) {
			name = name.substring(0,i) ;
			style = style | SWT.ITALIC ;
		}

		if (!name.equals("Courier")) {
			if (name.startsWith("Times")) {
				name = "Times New Roman" ;
			} else if (name.equals("Helvetica")) {
				name = "Arial" ;
			} else if (name.equals("Symbol")) {
				name = "Symbol" ;
			} else if (name.equals("ZapfDingbats")) {
				name = "Wingdings" ;
			}
		}

		return new Font(dev,name,fontDim,style) ;
		
	}
	
	private void addImage(ImageContent ic, Image img) throws Exception {
		GC gc = null ;
		Image tImg = null ;
		
		try {
			gc = new GC(img) ;
			
			int x = ((int)ic.getStartCol()) * colMult ;
			int y = ((int)ic.getStartRow()) * rowMult ;
			ImageLoader imageLoader = new ImageLoader() ;
			// Source order: embedded bytes, then a file with .print appended drawn at its own
			// size, then the named file scaled; only the first frame of a loaded image is used.
			if (ic.getImage() != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(ic.getImage()) ;
				ImageData id = imageLoader.load(bis)[0] ;
				
				tImg = new Image(img.getDevice(),id) ;
			} else {
				File imageFile = new File(ic.getFile() + ".print") ;
				
				if (imageFile.exists() && imageFile.isFile()) {
					ImageData id = imageLoader.load(ic.getFile() + ".print")[0] ;
					
					tImg = new Image(img.getDevice(),id) ;
				} else {
					ImageData id = imageLoader.load(ic.getFile())[0] ;
					
					// Scaled by 0.8 and then by SCALING_FACTOR, so 100 by 50 pixels become 160 by
					// 80.
					tImg = new Image(img.getDevice(),id.scaledTo(((int)(id.width * INT_IMAGES_SCALING_FACTOR) ) * PrintManager.SCALING_FACTOR,((int)(id.height * INT_IMAGES_SCALING_FACTOR) ) * PrintManager.SCALING_FACTOR)) ;
				}
			}
			gc.drawImage(tImg,x,y) ;
			
		} catch (Exception e) {
			throw e ;
		} finally {
			if (gc != null) {
				gc.dispose() ;
				gc = null ;
			}
			if (tImg != null) {
				tImg.dispose() ;
				tImg = null ;
			}
		}
	}
	
	/**
	 * Disposes the private Display, after which getPageImage can no longer allocate images; always
	 * returns true.
	 */
	public boolean close() {
		if (intDisplay != null) {
			intDisplay.dispose() ;
		}
		intDisplay = null ;
		
		return true ;
	}
	
	public Device getDevice() {
		return device ;
	}
	
}
