package com.pelladex.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Risorse esterne del documento lette dai file XML delle risorse (radice RESOURCE):
 * immagini da file (IMG), barcode (BARCODE), riquadri (SQR), testi (TXT) e font del
 * documento (FNT/documentFont). Le risorse con ifDynamic sono modelli: restano fuori
 * dalle liste e le pagine ne aggiungono copie per ogni riga che soddisfa la condizione.
 */
public class PDFExtObjCollection {

	private final PDFFactory factory;
	private final List<PDFImage> img = new ArrayList<PDFImage>();
	private final List<PDFSqr> sqr = new ArrayList<PDFSqr>();
	private final List<PDFExtText> txt = new ArrayList<PDFExtText>();
	private final List<PDFExtResource> dynamicRes = new ArrayList<PDFExtResource>();
	/**
	 * font di base del documento, F1 (Courier) se nessun FNT lo indica
	 */
	private String dftFont = "F1";
	/**
	 * true se le risorse contengono immagini
	 */
	private boolean bImage = false;

	public PDFExtObjCollection(PDFFactory factory, String file) {
		this(factory, new String[] { file });
	}

	/**
	 * Files are read in order; the first failure stops construction with an
	 * IllegalArgumentException naming the file.
	 */
	public PDFExtObjCollection(PDFFactory factory, String[] files) {
		this.factory = factory;
		for (String f : files) {
			try {
				load(f);
			} catch (Exception e) {
				throw new IllegalArgumentException("Errore leggendo le risorse " + f + ": " + e, e);
			}
		}
	}

	/**
	 * Legge un file XML delle risorse
	 */
	private void load(String file) throws Exception {
		// Only direct children of the root are read; text, comment and unknown nodes fall to
		// default and are skipped.
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file))
				.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node nd = nl.item(i);
			PDFExtResource res = null;
			switch (nd.getNodeName()) {
				case "IMG": res = factory.buildPDFClass(PDFFileImage.class); break;
				case "BARCODE": res = factory.buildPDFClass(PDFBarcodeImage.class); break;
				case "SQR": res = new PDFSqr(); break;
				case "TXT": res = new PDFExtText(); break;
				case "FNT":
					for (Node c = nd.getFirstChild(); c != null; c = c.getNextSibling()) {
						if (c.getNodeName().equals("documentFont")) {
							// A later documentFont overrides an earlier one, across files too.
							dftFont = c.getTextContent().trim();
						}
					}
					break;
				default: break;
			}
			if (res == null) {
				continue;
			}
			res.propertyFromXML(nd);
			// Dynamic templates go only to dynamicRes, never to img, sqr or txt.
			if (res.isIfDynamic()) {
				dynamicRes.add(res);
			} else if (res instanceof PDFImage) {
				addImg((PDFImage) res);
			} else if (res instanceof PDFSqr) {
				addSqr((PDFSqr) res);
			} else {
				// Only a TXT resource can reach this branch.
				addExtText((PDFExtText) res);
			}
			// Dynamic images count too.
			bImage |= res instanceof PDFImage;
		}
	}

	public boolean getBImage() {
		return bImage;
	}

	public List<PDFImage> getImg() {
		return img;
	}

	public List<PDFSqr> getSqr() {
		return sqr;
	}

	public List<PDFExtText> getTxt() {
		return txt;
	}

	public List<PDFExtResource> getDynamicRes() {
		return dynamicRes;
	}

	public String getDftFont() {
		return dftFont;
	}

	public void addImg(PDFImage image) {
		img.add(image);
	}

	public void addSqr(PDFSqr square) {
		sqr.add(square);
	}

	public void addExtText(PDFExtText text) {
		txt.add(text);
	}
}
