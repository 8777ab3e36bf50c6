package com.pelladex.print.exports;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Riparazione dei TIFF prodotti dalla trasformazione di stampa dell'IBM i: le pagine
 * vengono rilette e riscritte in un TIFF con una directory (IFD) standard per pagina,
 * in CCITT G4 per le immagini in bianco e nero, LZW per le altre, leggibile da iText.
 */
public class FixTiff {

	/**
	 * Riscrive tutte le pagine (IFD) del file TIFF.
	 * @param file	file TIFF da riparare
	 * @throws IOException	file non leggibile come TIFF o errore di scrittura
	 */
	public void fixIFD(File file) throws IOException {
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		// createImageInputStream returns null when no stream fits the file, which is checked next.
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> it = in != null ? ImageIO.getImageReaders(in) : null;
			// No reader means ImageIO does not recognise the data as an image.
			if (it == null || !it.hasNext())
				throw new IOException("TIFF non valido: " + file.getName()); //$NON-NLS-1$
			ImageReader reader = it.next();
			reader.setInput(in);
			// getNumImages(true) scans the whole file for the count. Every page is held in memory
			// before writing.
			for (int i = 0; i < reader.getNumImages(true); i++)
				pages.add(reader.read(i));
			reader.dispose();
		}
		if (pages.isEmpty())
			throw new IOException("TIFF senza pagine: " + file.getName()); //$NON-NLS-1$
		// Written to a side file and moved over the original only after the write completes.
		File tmp = new File(file.getPath() + ".fix"); //$NON-NLS-1$
		// next() throws NoSuchElementException if no TIFF writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next(); //$NON-NLS-1$
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tmp)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (BufferedImage img : pages) {
				ImageWriteParam p = writer.getDefaultWriteParam();
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// 1-bit images use CCITT T.6, which accepts only bilevel data. All other images
				// use LZW.
				p.setCompressionType(img.getColorModel().getPixelSize() == 1 ? "CCITT T.6" : "LZW"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.writeToSequence(new IIOImage(img, null, null), p);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Ripara il file TIFF di una singola pagina.
	 * @param file	file TIFF da riparare
	 * @throws IOException	file non leggibile come TIFF o errore di scrittura
	 */
	public void fixFile(File file) throws IOException {
		// A single-page file goes through the same full rewrite.
		fixIFD(file);
	}
}
