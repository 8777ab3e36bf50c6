/*
 * Drives one print job on an SWT printer. init takes the shared print lock, picks the printer by
 * name or the default, creates a PageImageGenerator for the shape of its client area and starts
 * the job. printPage then renders each page to an image, rotates and scales it to the printable
 * area and sends it. close ends the job, frees the printer and generator and releases the lock, so
 * calls must come in that order.
 */
package com.pelladex.pdf.printer;

import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.printer.exceptions.GenericPrintException;
import com.pelladex.pdf.printer.exceptions.PrintCloseException;
import com.pelladex.pdf.printer.exceptions.PrintPageException;
import com.pelladex.pdf.printer.exceptions.PrintStartException;
import com.pelladex.pdf.utilities.ImagesUtility;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public class PrintManager {

	private Printer printer = null ;
	private PageImageGenerator imageGen = null ;
	
	public static final int SCALING_FACTOR = 2 ; // modifichiamo qui anche i {x,y} dei font
	
	/**
	 * The shared print lock is taken first and released here on any failure, with the printer
	 * and the image generator; on success it stays held until close.
	 */
	public boolean init( PrinterParameters parms) throws GenericPrintException {
		try {
			PrintSingleton.getInstance().obtainLock() ;
			if (parms.getPrinterName() != null) {
				PrinterData[] pds = Printer.getPrinterList() ;
				
				for (PrinterData pd : pds) {
					// Names match ignoring case and the first match wins; with no match printer
					// stays null and the start fails below.
					if (pd.name.equalsIgnoreCase(parms.getPrinterName())) {
						printer = new Printer(pd) ;
						
						break ;
					}	
				}
			} else {
				printer = new Printer(Printer.getDefaultPrinterData()) ;
			}
			
			if (printer == null) {
				throw new PrintStartException("La stampante indicata per la stampa non esiste") ;
			}
			
			String jobName = (parms.getPrintJobName() == null ? "Vela Print" : parms.getPrintJobName()) ;
			Rectangle r = printer.getClientArea() ;
			// Height over width of the printable area, above 1 for a portrait page, which is what
			// lets the generator stretch its rows.
			double coeff =  (double)r.height / (double)r.width;
			
			imageGen = new PageImageGenerator(printer,parms,coeff) ;
			if (!printer.startJob(jobName)) {
				throw new PrintStartException("La stampante ha rifiutato il lavoro di stampa") ;
			}
		} catch (GenericPrintException e) {
			abort() ;
			
			throw e ;
		} catch (Throwable e) {
			abort() ;
			
			throw new PrintStartException("Errore in fase di avvio della stampa; " + e.toString()) ;
		}
		
		return true ;
	}
	
	/**
	 * After a failed start nothing stays open or set, so a later close finds no printer and
	 * does not release the lock again.
	 */
	private void abort() {
		if (printer != null) {
			printer.dispose() ;
			printer = null ;
		}
		if (imageGen != null) {
			imageGen.close() ;
			imageGen = null ;
		}
		PrintSingleton.getInstance().releaseLock() ;
	}
	
	public ImageData printPage(List<PageContent> cnt) throws GenericPrintException {
		ImageData imgD = null ;
		Image imgS = null ;
		GC gc = null ;
		Image pageImg = null ;

		try {
			pageImg = imageGen.getPageImage(cnt) ;
			Rectangle r = printer.getClientArea() ;
			
			Rectangle r1 = pageImg.getBounds() ;

			ImageData id = pageImg.getImageData() ;
			
			boolean rotate = false ;
			
			double displayRatio = (double)r.width / (double)(r.height) ;
			double imageRatio = (double)r1.width / (double)(r1.height)  ;
			
			// The page image is turned 90 degrees when its orientation differs from the printable
			// area's, and the scale factors below then swap its width and height.
			if(((displayRatio > 1) && (imageRatio < 1)) ||
			   ((displayRatio < 1) && (imageRatio > 1))) {
				id = ImagesUtility.rotate(id,SWT.RIGHT) ;
				rotate = true ;
			}
			
			double cX = (double)r.width / (double)(rotate ? r1.height  : r1.width) ;
			double cY = (double)r.height / (double)(rotate ? r1.width : r1.height) ;

			// The smaller factor keeps the whole page inside the area with its proportions; e.g.
			// an area of 4800 by 6600 and an image of 1148 by 1736 give 4.18 and 3.80, so 3.80.
			double c = Math.min(cX,cY) ;
			
			imgS = new Image(imageGen.getDevice(),id) ;
			
			printer.startPage() ;
			gc = new GC (printer) ;

			gc.drawImage(imgS, 0, 0, imgS.getBounds().width, imgS.getBounds().height, r.x, r.y, (int)(imgS.getBounds().width * c), (int)(imgS.getBounds().height * c)) ;
			printer.endPage() ;
			
			// The returned data is the page as sent, rotated if it was, at its size before
			// scaling.
			imgD = imgS.getImageData() ;

		} catch (GenericPrintException e) {
			// A failing page cancels the whole job, not only this page.
			try {
				printer.cancelJob() ;
			} catch (Exception e1) {}
			
			throw e ;
		} catch (Throwable e) {
			
			try {
				printer.cancelJob() ;
			} catch (Throwable e1) {}
			
			throw new PrintPageException("Errore in fase di stampa della pagina: " + e.toString()) ;
		} finally {
			if (imgS != null) {
				imgS.dispose() ;
			}
			if (pageImg != null) {
				pageImg.dispose() ;
			}
			if (gc != null) {
				gc.dispose() ;
			}	
			
			imgS = null ;
			pageImg = null ;
			gc = null ;
			
			System.gc() ;
		}
		
		return imgD ;
	}
	
	public boolean close() throws GenericPrintException {	

		// False when init never succeeded, since a failed start clears the printer, or when close
		// has already run.
		if (printer == null) {
			return false ;
		}		
		
		try {
			printer.endJob() ;
		} catch (Throwable e) {
			throw new PrintCloseException("Errore in fase di chiusura lavoro di stampa: " + e.toString()) ;
		} finally {
			// release the lock in any case
			
			try {
				printer.dispose() ;
				printer = null ;
				System.gc() ;
			} catch (Throwable e) {
				e.printStackTrace() ;
			}
			// the display goes after the job: on GTK a job ended without it is written empty
			if (imageGen != null) {
				imageGen.close() ;
				
				imageGen = null ;
			}
			PrintSingleton.getInstance().releaseLock() ;
		}
		
		return true ;
	}
}
