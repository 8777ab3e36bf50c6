package com.pelladex.print.exports;

import com.ibm.as400.access.PrintObjectPageInputStream;
import com.ibm.as400.access.PrintObjectTransformedInputStream;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.codec.GifImage;
import com.itextpdf.text.pdf.codec.TiffImage;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.pelladex.pdf.enumerations.PrintImageType;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * <p>
 * Title: IMGParser
 * </p>
 * <p>
 * Description: Generatore di file tiff + export pdf dal tiff generato
 * </p>
 */
public class IMGParser {

	private static final long serialVersionUID = 1L;

	// Generazione PDF da documento TIFF
	public static File[] getPDFE(SpooledFile trans, File filePC) throws Exception {
		File[] res;
		Rectangle pageSize;
		Document document;
		boolean tiffAttivo = true;
		File[] tifFiles = null;
		// The temporary image sits next to the output as "<output>.tif.tmp", and any leftover from
		// an earlier run is removed first.
		File fileTif = new File(filePC.getCanonicalPath() + ".tif.tmp");
		if (fileTif.exists())
			fileTif.delete();
		// If the TIFF conversion throws, tiffAttivo switches to false so the loop below reads each
		// file as a GIF instead of as a multipage TIFF.
		try { // Fallback su GIF se la generazione del tiff G4 fallisce
			tifFiles = getTIF(trans, fileTif, PrintImageType.TIFF);
		} catch (Exception ex) {
			System.out.println("***  Impossibile generare il file tiff, fallback su gif ***");
			ex.printStackTrace();
			tifFiles = getTIF(trans, fileTif, PrintImageType.GIF);
			tiffAttivo = false;
		}

		// One-point margins; pages are placed absolutely through the direct content, so the
		// margins do not shift the images.
		document = new Document(PageSize.A4, 1F, 1F, 1F, 1F);
		pageSize = document.getPageSize();
		float documentWidth = pageSize.getWidth();
		float documentHeight = pageSize.getHeight();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filePC));
		document.open();
		Image img = null;
		PdfContentByte cb = writer.getDirectContent();

		RandomAccessFileOrArray ra = null;
		for (File file : tifFiles) {
			int pages = 0;
			if (tiffAttivo) {
				RandomAccessSourceFactory rasf = new RandomAccessSourceFactory();
				ra = new RandomAccessFileOrArray(rasf.createSource(file.toURI().toURL()));
				pages = TiffImage.getNumberOfPages(ra);
				boolean forceRotation = false;
				// iText numbers TIFF pages from 1, hence i + 1.
				for (int i = 0; i < pages; i++) {
					img = TiffImage.getTiffImage(ra, i + 1);
					if (img != null) {
						// La prima pagina in orizzontale fa ruotare tutte le pagine
						if (i == 0) {
							// Orientation is decided once, on the first page, and then the same
							// -90 degree rotation is applied to every later page, even portrait
							// ones.
							if (img.getScaledWidth() > img.getScaledHeight())
								forceRotation = true;
						}
						if (forceRotation) img.setRotationDegrees(-90);
						// Images are only shrunk, never enlarged; scaleToFit keeps the aspect
						// ratio.
						if ((img.getScaledWidth() > documentWidth) || (img.getScaledHeight() > documentHeight)) {
							img.scaleToFit(documentWidth, documentHeight);
						}
						// PDF coordinates start at the bottom left, so this y value pins the
						// image's top edge to the top of the page.
						img.setAbsolutePosition(0, documentHeight - img.getScaledHeight());
						// Aggiungi un paragrafo vuoto
						document.add(new Paragraph());
						cb.addImage(img);
						document.newPage();
					}
				}
				ra.close();
			} else {
				// In the GIF fallback each file holds one spool page, and only its first frame is
				// used.
				img = new GifImage(file.getPath()).getImage(1);
				if (img != null) {
					if ((img.getScaledWidth() > documentWidth) || (img.getScaledHeight() > documentHeight)) {
						img.scaleToFit(documentWidth, documentHeight);
					}
					img.setAbsolutePosition(0, documentHeight - img.getScaledHeight());
					// Aggiungi un paragrafo vuoto
					document.add(new Paragraph());
					cb.addImage(img);
					document.newPage();
				}
			}
		}
		document.close();
		// Runs after document.close, because the files must stay readable until the PDF has been
		// written.
		for (File file : tifFiles) {
			if (file != null)
				file.delete();
		}

		res = new File[1];
		res[0] = filePC;
		return res;
	}

	// Generazione PDF da immagini SWT @see ImageData
	// Ogni ImageData diventa una pagina
	public static File[] getPDFFromImages(String file, List<ImageData> images) throws Exception {

		String pathCache = System.getProperty("java.io.tmpdir");
		// Elimina un eventuale file di output preesistente
		File fileRes = new File(file);
		if (fileRes.exists())
			fileRes.delete();

		Document document = null;
		Rectangle pageSize;

		float documentWidth = 0;
		float documentHeight = 0;

		PdfWriter writer = null;
		Image itextImg = null;
		PdfContentByte cb = null;

		for (ImageData imd : images) {
			if (imd == null)
				continue;

			// Trasformare l'immagine SWT in una iText tramite un file PNG di appoggio
			ImageLoader imgLoader = new ImageLoader();
			imgLoader.data = new ImageData[1];
			imgLoader.data[0] = imd;

			// A fixed temporary name in java.io.tmpdir is reused for every image, so two calls
			// running at the same time would write to the same file.
			File tmpPng = new File(pathCache + File.separator + "imgtmp.png");
			try (FileOutputStream fos = new FileOutputStream(tmpPng)) {
				imgLoader.save(fos, SWT.IMAGE_PNG);
			}
			// Generazione immagine comprensibile da iText
			itextImg = Image.getInstance(tmpPng.getCanonicalPath());

			if (itextImg != null) {
				// Se non era stato ancora inizializzato
				if (document == null) {
					// Se la prima immagine e' piu' larga che alta il documento e' in orizzontale
					boolean landScape = (itextImg.getScaledHeight() / itextImg.getScaledWidth()) < 1;
					// Documento A4, le immagini vengono poi scalate
					document = new Document(landScape ? PageSize.A4.rotate() : PageSize.A4, 5F, 5F, 5F, 5F);
					pageSize = document.getPageSize();
					documentWidth = pageSize.getWidth();
					documentHeight = pageSize.getHeight();
					// Output
					writer = PdfWriter.getInstance(document, new FileOutputStream(fileRes));
					document.open();
					cb = writer.getDirectContent();
				}

				// Ridimensione alla dimensione massima
				if ((itextImg.getScaledWidth() > documentWidth) || (itextImg.getScaledHeight() > documentHeight)) {
					itextImg.scaleToFit(documentWidth, documentHeight);
				}
				// Metti in basso a sinistra
				itextImg.setAbsolutePosition(10, 10);
				// Aggiungi un paragrafo vuoto
				document.add(new Paragraph());
				// Inseriscila nel contesto grafico
				cb.addImage(itextImg);
				// Ricomincia con una nuova pagina
				document.newPage();
				// Cancella il file di appoggio
				tmpPng.delete();
			}
		}
		// La chiusura del documento genera il file effettivamente
		document.close();

		return new File[] { fileRes };
	}

	// Conversione dello spool in TIFF G4 o GIF
	public static File[] getTIF(SpooledFile trans, File filePC, PrintImageType imgType) throws Exception {
		Vector<File> files = new Vector<File>();
		PrintParameterList printParms = new PrintParameterList();
		// The workstation customizing object chosen here decides which image format the host
		// produces.
		if (imgType == PrintImageType.GIF) {
			printParms.setParameter(-8, "/QSYS.LIB/QWPGIF.WSCST"); // Stampa GIF
		}
		if (imgType == PrintImageType.TIFF) {
			printParms.setParameter(-8, "/QSYS.LIB/QWPTIFFG4.WSCST"); // Stampa TIFF G4
		}
		printParms.setParameter(65, "*WSCST");
		printParms.setParameter(216, "*ABSOLUTE");
		printParms.setParameter(212, "*A4");
		String fileBase = null;

		// Per il TIFF si copia direttamente lo stream trasformato
		if (imgType == PrintImageType.TIFF) {
			// Ottieni il file come un flusso gia in TIFF
			PrintObjectTransformedInputStream tis = trans.getTransformedInputStream(printParms);

			// Scrivi tutto sul disco
			FileOutputStream foss = new FileOutputStream(filePC);
			int avail = 0;
			// Mentre c'è qualcosa aggiungilo
			while ((avail = tis.available()) != 0) {
				byte[] chunk = new byte[avail];
				foss.write(chunk, 0, tis.read(chunk));
			}
			// Chiudi tutto e libera il possibile
			foss.flush();
			foss.close();

			// Ripara l'immagine TIFF risultante per essere compatibile con iText !
			FixTiff fx = new FixTiff();
			fx.fixIFD(filePC);
			// Procedi come da ritorno
			File[] res = new File[1];
			res[0] = filePC;
			return res;
		}
		// Caso GIF con una o piu pagine
		PrintObjectPageInputStream spis = trans.getPageInputStream(printParms);
		if (imgType == PrintImageType.TIFF && spis.getNumberOfPages() > 1) {
			fileBase = System.getProperty("java.io.tmpdir") + File.separator + new Date().getTime() + "velaPDFTIFF";
		} else {
			// Removes the last four characters of the path, e.g. "a.pdf.tif.tmp" becomes
			// "a.pdf.tif".
			fileBase = filePC.toString().substring(0, filePC.toString().length() - 4);
		}
		// Per ogni pagina del documento
		for (int p = 1; p <= spis.getNumberOfPages(); p++) {
			boolean fail = false;
			// For GIF, a page that throws while being selected is skipped; a page that returns
			// false, or one with no data, aborts with an IOException.
			if (imgType == PrintImageType.GIF) {
				try {
					fail = !(spis.selectPage(p));
				} catch (Exception e) {
					// Salta la pagina che non si riesce a selezionare
					continue;
				}
			} else {
				fail = !(spis.selectPage(p));
			}
			if (fail)
				throw new IOException();
			int bytesAvailable = spis.available();
			if (bytesAvailable == 0)
				throw new IOException();
			else {
				byte[] imageData = new byte[bytesAvailable];
				spis.readNBytes(imageData, 0, bytesAvailable);
				// Un file per pagina, la prima senza numero
				File filePage = null;
				// Page 1 gets the bare base name and page n gets the suffix n-1, e.g. base.gif,
				// base1.gif, base2.gif.
				if (imgType == PrintImageType.GIF && p > 1)
					filePage = new File(fileBase + Integer.toString(p - 1) + ".gif");
				else if (imgType == PrintImageType.TIFF && p > 1)
					filePage = new File(fileBase + Integer.toString(p - 1) + ".tif");
				else if (imgType == PrintImageType.GIF && p == 1)
					filePage = new File(fileBase + ".gif");
				else if (imgType == PrintImageType.TIFF && p == 1)
					filePage = new File(fileBase + ".tif");
				files.add(filePage);
				if (filePage.exists())
					filePage.delete();
				FileOutputStream fos = new FileOutputStream(filePage);
				fos.write(imageData);
				fos.flush();
				fos.close();
			}
		}
		File[] result = new File[files.size()];
		files.copyInto(result);

		// Se il file generato è TIFF
		if (imgType == PrintImageType.TIFF) {
			// Ripara l'immagine TIFF risultante per essere compatibile con iText !
			FixTiff fx = new FixTiff();
			for (File f : result) {
				// A file that fails the fix is still kept in the result, and its error is only
				// printed.
				try {
					fx.fixFile(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (imgType == PrintImageType.TIFF && result.length > 1) {
			// Fondi le singole pagine in un unico TIFF
			pasteTiff(result, filePC);
			File[] single = new File[1];
			single[0] = filePC;
			return single;
		}
		return result;
	}

	// Fondere più singoli file TIFF in uno solo
	private static void pasteTiff(File[] fileNames, File dest) {
		RenderedImage[] srcs = new RenderedImage[fileNames.length];
		// Leggi il primo file
		ParameterBlock pb = new ParameterBlock();
		pb.add(fileNames[0].getPath()); // Imposta il filename
		final RenderedOp op = JAI.create("fileload", pb);

		// Inizia ora un array di altre pagine
		ArrayList list = new ArrayList(srcs.length - 1);

		// Ogni file successivo al primo
		for (int i = 1; i < srcs.length; i++) {
			pb = new ParameterBlock();
			pb.add(fileNames[i].getPath()); // Imposta il filename
			list.add(JAI.create("fileload", pb)); // Per ogni file una pagina
		}

		// Parametri di codifica tiff in compressione G4
		TIFFEncodeParam param = new TIFFEncodeParam();
		// Compression code 4 is Group 4 fax, which suits bilevel images only.
		param.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4); // Gruppo 4 compressione
		param.setExtraImages(list.iterator());

		// E salva in un file tiff tutto il lavoro
		pb = new ParameterBlock();
		pb.addSource(op);
		pb.add(dest.getPath()).add("tiff").add(param);
		// The filestore operation writes dest when it is created; dispose then releases the JAI
		// resources.
		final RenderedOp ro = JAI.create("filestore", pb);
		ro.dispose();
		// Cancella file temporanei
		for (File fileName : fileNames)
			fileName.delete();
	}
}
