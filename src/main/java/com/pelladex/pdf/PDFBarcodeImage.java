/*
 * Renders a barcode as a JPEG image XObject inside a PDF. Settings come from XML through
 * propertyFromXML (value, type, barHeight) or are copied from a template instance, shifted by
 * rows, through the second constructor. buildBarcode picks an iText barcode class for the type,
 * draws it into an AWT image and encodes it through buildImageStream, which also sets the image
 * width and height; the bytes are cached in imageContent. generaClasse writes the PDF object
 * dictionary around those bytes, and getImageRawContent returns the same bytes.
 */
package com.pelladex.pdf;

import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.Barcode39;
import com.itextpdf.text.pdf.BarcodeCodabar;
import com.itextpdf.text.pdf.BarcodeDatamatrix;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BarcodeInter25;
import com.itextpdf.text.pdf.BarcodePDF417;
import com.itextpdf.text.pdf.BarcodePostnet;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.qrcode.EncodeHintType;
import com.itextpdf.text.pdf.qrcode.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFBarcodeImage extends PDFImage {
	
	private String barcode = null;
	private BarcodeType type = null;
	/**
	 * Zero or less leaves the library default bar height; for QR codes the truncated value also
	 * sets the size hint.
	 */
	private float barHeight = 0;
	
	public PDFBarcodeImage(PDFFactory factory) {
		super(factory);
	} 

	/**
	 * Builds an inactive, non-dynamic copy of a template placed rowOffset rows lower on page
	 * nbrPage; res must be a PDFBarcodeImage or the cast throws ClassCastException.
	 */
	public PDFBarcodeImage(PDFFactory factory, PDFExtResource res, int rowOffset, int nbrPage) {
		
		this(factory);
		
		PDFBarcodeImage source = (PDFBarcodeImage)res;
		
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
		sostRow = source.sostRow + rowOffset;
		sostToCol = source.sostToCol;
		sostValue = source.sostValue;
		barcode = source.barcode;
		type = source.type;
		barHeight = source.barHeight;
	}
	
	/**
	 * The substituted value replaces every placeholder, e.g. "ABC$VALUE$" with value "123" gives
	 * "ABC123".
	 */
	public String getBarcode() {
		if(getSostValue() != null) {
			// Each $VALUE$ placeholder is replaced with the substituted value, taken as it is.
			return barcode.replace("$VALUE$", getSostValue());
		} else {
			return barcode;
		}
		
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	@Override
	protected void generaClasse() {
		
		// scrivoRiga adds to the length, so the count restarts at zero before this object is
		// written.
		setLength(0);

		byte[] content;
		
		// With no barcode text or a failed build, nothing is written for this object.
		if((content = buildBarcode()) == null) return;

		// The separate length object receives the JPEG byte count, which /Length below refers to
		// indirectly.
		getStreamLength().setStreamLength(content.length);
		
		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/BitsPerComponent 8");
		scrivoRiga("/ColorSpace /DeviceRGB");
		// DCTDecode matches the JPEG bytes from buildImageStream, which are 8-bit RGB.
		scrivoRiga("/Filter /DCTDecode");
		// Height and width were set by buildImageStream during the buildBarcode call above.
		scrivoRiga("/Height " + getHeight());
		scrivoRiga("/Width " + getWidth());
		scrivoRiga("/Length " + getStreamLength().getClassNum() + " 0 R");
		scrivoRiga("/Type /XObject");
		scrivoRiga("/Subtype /Image");

		scrivoRiga(">>");
		
		scrivoRiga("stream");	
		
		// This second call returns the bytes cached by the first one instead of rendering again.
		scrivoRiga(buildBarcode());

		scrivoRiga("endstream");
		scrivoRiga("endobj");
		
	}
	
	@Override
	public void propertyFromXML(Node node) throws Exception {
		
		// Only direct children are read; unknown names are skipped here and left to the base
		// class.
		NodeList nl = node.getChildNodes();
		
		for(int i = 0; i < nl.getLength(); i ++) {
			
			Node nd = nl.item(i);
			
			if(nd.getNodeName().equals("value")) {
				// An empty value element gives a null barcode, so nothing is rendered.
				setBarcode( nd.getFirstChild() != null ? nd.getFirstChild().getNodeValue() : null );
			} else if(nd.getNodeName().equals("type")) {
				// The text must match a BarcodeType constant name exactly, otherwise valueOf
				// throws.
				setType( nd.getFirstChild().getNodeValue() );
			} else if(nd.getNodeName().equals("barHeight")) {
				setBarHeight( Float.parseFloat( nd.getFirstChild().getNodeValue() ) );
			} else if(nd.getNodeName().equals("color")) {
				// Color and size are refused because the image is always black on white and its
				// size comes from the rendered barcode.
				throw new RuntimeException("Impossibile indicare il colore di un barcode");
			} else if(nd.getNodeName().equals("height")) {
				throw new RuntimeException("Impossibile indicare le dimensioni di un barcode");
			} else if(nd.getNodeName().equals("width")) {
				throw new RuntimeException("Impossibile indicare le dimensioni di un barcode");
			}
			
		}
		
		super.propertyFromXML(node);
	}

	/**
	 * Returns null and clears the cache for null or blank text; otherwise the cached bytes are
	 * reused until such text clears them.
	 */
	private byte[] buildBarcode() {
		
		if(getBarcode() == null) {
			imageContent = null;
			return null;
		}
		
		if(getBarcode().trim().isEmpty()) {
			imageContent = null;
			return null;
		}

		if(imageContent != null) {
			return imageContent;
		}

		try {
			
			Barcode barcodeObj = null;
			BarcodeEAN barcodeEAN = null;
			BarcodeDatamatrix datamatrix = null;
			BarcodeInter25 barcode25 = null;
			BarcodePDF417 barcode417 = null;
			BarcodeQRCode qrcode = null;
			
			// Only one of the six holders above is set per type, and the if chain below renders
			// with that one; a null type throws here and ends in the outer catch.
			switch(getType()) {
				case CODABAR:
					barcodeObj = new BarcodeCodabar();
					break;
				case CODE128:
					barcodeObj = new Barcode128();
					barcodeObj.setCodeType(Barcode128.CODE128);
					break;
				case CODE128_RAW:
					barcodeObj = new Barcode128();
					barcodeObj.setCodeType(Barcode128.CODE128_RAW);
					break;
				case CODE128_UCC:
					barcodeObj = new Barcode128();
					barcodeObj.setCodeType(Barcode128.CODE128_UCC);
					break;
				case EAN13:
					barcodeEAN = new BarcodeEAN();
					barcodeEAN.setCodeType(BarcodeEAN.EAN13);
					break;
				case EAN8:
					barcodeEAN = new BarcodeEAN();
					barcodeEAN.setCodeType(BarcodeEAN.EAN8);
					break;
				case PLANET:
					barcodeObj = new BarcodePostnet();
					barcodeObj.setCodeType(BarcodePostnet.PLANET);
					break;
				case POSTNET:
					barcodeObj = new BarcodePostnet();
					barcodeObj.setCodeType(BarcodePostnet.POSTNET);
					break;
				case SUPP2:
					barcodeEAN = new BarcodeEAN();
					barcodeEAN.setCodeType(BarcodeEAN.SUPP2);
					break;
				case SUPP5:
					barcodeEAN = new BarcodeEAN();
					barcodeEAN.setCodeType(BarcodeEAN.SUPP5);
					break;
				case UPCA:
					barcodeEAN = new BarcodeEAN();
					barcodeEAN.setCodeType(BarcodeEAN.UPCA);
					break;
				case UPCE:
					barcodeEAN = new BarcodeEAN();
					barcodeEAN.setCodeType(BarcodeEAN.UPCE);
					break;
				case INTER25:
					barcode25 = new BarcodeInter25();
					break;
				case BC3OF9:
					barcodeObj = new Barcode39();
					// Extended mode lets Code 39 encode the full ASCII set.
					barcodeObj.setExtended(true);
					break;
				case DATAMATRIX:
					datamatrix = new BarcodeDatamatrix();
					break;
				case PDF417:
					barcode417 = new BarcodePDF417();
					break;
				case QRCODE:
					Map<EncodeHintType, Object> parms = new HashMap<EncodeHintType, Object>();   
					parms.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
					// The bar height is truncated to the QR size hint, e.g. 120.7 gives 120, and 0
					// becomes 1.
					int h = (int)getBarHeight();
					if(h == 0) h = 1;
					qrcode = new BarcodeQRCode(getBarcode(), h, h, parms);
					break;
				default:
					break;
			}
	
			if(barcodeObj != null) {
				barcodeObj.setCode(getBarcode());
				if(getBarHeight() > 0) {
					barcodeObj.setBarHeight(getBarHeight());
				}
				return imageContent = buildImageStream( barcodeObj.createAwtImage(Color.BLACK, Color.WHITE) ); 
			} else if(barcodeEAN != null) {
				// The EAN parity digit is computed and appended, so the input must leave out the
				// check digit. UPC-E's is the one of its UPC-A expansion, chosen by its sixth digit;
				// the supplements take none.
				String code = getBarcode();
				// The input needs at least seven characters, e.g. "0123453" has sixth digit '3'
				// and expands to "01230000045" before the parity is computed.
				if(getType() == BarcodeType.UPCE) {
					char d6 = code.charAt(6);
					code = d6 <= '2' ? code.substring(0, 3) + d6 + "0000" + code.substring(3, 6)
							: d6 == '3' ? code.substring(0, 4) + "00000" + code.substring(4, 6)
							: d6 == '4' ? code.substring(0, 5) + "00000" + code.charAt(5)
							: code.substring(0, 6) + "0000" + d6;
				}
				int parity = BarcodeEAN.calculateEANParity(code);
				
				if(getBarHeight() > 0) {
					barcodeEAN.setBarHeight(getBarHeight());
				}
				
				// The parity digit is appended to the original input, e.g. 12 EAN-13 digits become
				// 13; supplements get no digit.
				barcodeEAN.setCode(getType() == BarcodeType.SUPP2 || getType() == BarcodeType.SUPP5 ? getBarcode() : getBarcode() + Integer.toString(parity));
				return imageContent = buildImageStream( barcodeEAN.createAwtImage(Color.BLACK, Color.WHITE) );
			} else if(datamatrix != null) {
				try {
					// A nonzero result from generate throws; that exception is not caught by the
					// inner handler and ends in the outer catch.
					if(datamatrix.generate(getBarcode()) == 0) {
						return imageContent = buildImageStream( datamatrix.createAwtImage(Color.BLACK, Color.WHITE) );
					} else {
						throw new RuntimeException("Errore creando il barcode datamatrix");
					}
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			} else if(barcode25 != null) {
				barcode25.setCode(getBarcode());
				
				if(getBarHeight() > 0) {
					barcode25.setBarHeight(getBarHeight());
				}
				
				return imageContent = buildImageStream( barcode25.createAwtImage(Color.BLACK, Color.WHITE) );
			} else if(barcode417 != null) {
				// PDF417 takes its data through setText and ignores barHeight.
				barcode417.setText(getBarcode());
				return imageContent = buildImageStream( barcode417.createAwtImage(Color.BLACK, Color.WHITE) );	
			} else if(qrcode != null) {
				return imageContent = buildImageStream( qrcode.createAwtImage(Color.BLACK, Color.WHITE) );
			} else {
				throw new RuntimeException("Impossibile generare un barcode, tipo errato");
			}
			
		} catch(Exception exc) {
			System.out.println("Errore in fase di generazione barcode");
			exc.printStackTrace();
		}
		
		return null;
		
	}

	/**
	 * Has the side effect of setting this image's height and width. An opaque RGB buffer is used
	 * because the JPEG output has no alpha channel.
	 */
	private byte[] buildImageStream(Image image) {
		
		setHeight( image.getHeight(null) );
		setWidth( image.getWidth(null) );
		
		BufferedImage bi = new BufferedImage( image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_BGR);
		bi.getGraphics().drawImage(image, 0, 0, null);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "jpg", baos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return baos.toByteArray();
		
	}
	
	public static enum BarcodeType {
		CODABAR,
		CODE128,
		CODE128_RAW,
		CODE128_UCC,
		EAN13,
		EAN8,
		PLANET,
		POSTNET,
		SUPP2,
		SUPP5,
		UPCA,
		UPCE,
		INTER25,
		BC3OF9,
		DATAMATRIX,
		PDF417,
		QRCODE
	}
	
	public BarcodeType getType() {
		return type;
	}

	public void setType(String type) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		this.type = BarcodeType.valueOf(type);
	}

	public float getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(float barHeight) {
		this.barHeight = barHeight;
	}
	
	/**
	 * Returns the same cached JPEG bytes that go into the PDF stream, or null when there is no
	 * barcode or rendering failed.
	 */
	public byte[] getImageRawContent() {
		return buildBarcode();
	}

}
