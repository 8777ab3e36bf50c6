package com.pelladex.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Immagine letta da file (qualsiasi formato letto da ImageIO), scritta nel PDF come
 * XObject JPEG a colori (color true) o in scala di grigi.
 */
public class PDFFileImage extends PDFImage {

	/**
	 * dimensioni in pixel dell'immagine letta
	 */
	private int pxWidth = 0;
	private int pxHeight = 0;

	public PDFFileImage(PDFFactory factory) {
		super(factory);
	}

	/**
	 * Copia di pagina di un modello dinamico: righe spostate di rowOffset, pagina nbrPage,
	 * la copia parte inattiva e non dinamica.
	 */
	public PDFFileImage(PDFFactory factory, PDFExtResource res, int rowOffset, int nbrPage) {
		this(factory);
		// res must be a PDFFileImage, otherwise this throws ClassCastException.
		PDFFileImage source = (PDFFileImage) res;
		active = false;
		fieldCol = source.fieldCol;
		fieldColor = source.fieldColor;
		fieldHeight = source.fieldHeight;
		fieldRow = source.fieldRow + rowOffset;
		fieldScope = source.fieldScope;
		fieldWidth = source.fieldWidth;
		file = source.file;
		ifDynamic = false;
		ifFromCol = source.ifFromCol;
		ifOperator = source.ifOperator;
		ifRow = source.ifRow + rowOffset;
		ifToCol = source.ifToCol;
		ifValue = source.ifValue;
		sostFromCol = source.sostFromCol;
		sostPage = nbrPage;
		// The sost rows shift like the other rows, and sostPage becomes the copy's page number.
		sostRow = source.sostRow + rowOffset;
		sostToCol = source.sostToCol;
		sostValue = source.sostValue;
		setzIndex(source.getzIndex());
	}

	@Override
	public void propertyFromXML(Node node) throws Exception {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node nd = nl.item(i);
			if (nd.getNodeName().equals("file")) {
				file = nd.getFirstChild().getNodeValue().trim();
			} else if (nd.getNodeName().equals("color")) {
				fieldColor = Boolean.parseBoolean(nd.getFirstChild().getNodeValue().trim());
			}
		}
		// This class's own elements are read first, then the common ones.
		super.propertyFromXML(node);
	}

	@Override
	protected void generaClasse() {
		// buildImage runs before the header because it fills pxWidth and pxHeight, which are
		// written into /Height and /Width below.
		setLength(0);
		byte[] content = buildImage();
		// /Length refers to a separate object. Its value is set here to the JPEG byte count,
		// before that object is written.
		getStreamLength().setStreamLength(content.length);

		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/BitsPerComponent 8");
		scrivoRiga("/ColorSpace " + (isFieldColor() ? "/DeviceRGB" : "/DeviceGray"));
		scrivoRiga("/Filter /DCTDecode");
		scrivoRiga("/Height " + pxHeight);
		scrivoRiga("/Width " + pxWidth);
		scrivoRiga("/Length " + getStreamLength().getClassNum() + " 0 R");
		scrivoRiga("/Type /XObject");
		scrivoRiga("/Subtype /Image");
		scrivoRiga(">>");
		scrivoRiga("stream");
		scrivoRiga(content);
		scrivoRiga("");
		scrivoRiga("endstream");
		scrivoRiga("endobj");
	}

	/**
	 * Legge il file (una volta sola) e lo codifica in JPEG su fondo bianco; senza
	 * dimensioni nell'XML l'immagine prende quelle in pixel.
	 */
	private byte[] buildImage() {
		// The JPEG is built once and reused by every later generation.
		if (imageContent != null) {
			return imageContent;
		}
		try {
			BufferedImage src = ImageIO.read(new File(file));
			// ImageIO.read returns null when no reader recognizes the file. Turning that into an
			// IOException gives it the same RuntimeException wrapping as a read error.
			if (src == null) {
				throw new IOException("Formato immagine non riconosciuto: " + file);
			}
			pxWidth = src.getWidth();
			pxHeight = src.getHeight();
			// If either XML dimension is 0, both are replaced by the pixel size, so a width given
			// alone is discarded.
			if (getWidth() == 0 || getHeight() == 0) {
				setWidth(pxWidth);
				setHeight(pxHeight);
			}
			// JPEG carries no alpha, so the target type has none, and drawing over Color.WHITE
			// turns transparent pixels white. The gray type matches /DeviceGray in the header.
			BufferedImage bi = new BufferedImage(pxWidth, pxHeight,
					isFieldColor() ? BufferedImage.TYPE_INT_BGR : BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = bi.createGraphics();
			g.drawImage(src, 0, 0, Color.WHITE, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "jpg", out);
			return imageContent = out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Errore leggendo l'immagine " + file + ": " + e.getMessage(), e);
		}
	}
}
