/*
 * Stand-in for Java Advanced Imaging's codec (com.sun.media.jai.codec, not served by any registry): the
 * TIFF encoding parameters that javax.media.jai.JAI's stand-in hands on to ImageIO.
 */
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam {

	public static final int COMPRESSION_GROUP4 = 4;

	private int compression = 1;
	private Iterator<?> extraImages;

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}

	public void setExtraImages(Iterator<?> extraImages) {
		this.extraImages = extraImages;
	}

	public Iterator<?> getExtraImages() {
		return extraImages;
	}
}
