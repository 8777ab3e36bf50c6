package com.pelladex.pdf.content;

/**
 * Immagine disegnata sulla pagina: da file o, per i barcode, dal contenuto generato
 */
public class ImageContent extends PageContent {

	private String file = null;
	private byte[] image = null;

	@Override
	public ContentType getContentType() {
		return ContentType.IMAGE;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Contenuto dell'immagine (JPEG), null per le immagini da file
	 */
	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		// Keeps the array it is given, so later changes to that array show here.
		this.image = image;
	}
}
