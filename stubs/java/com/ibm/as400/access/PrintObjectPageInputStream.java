/*
 * Stand-in for the IBM i host (part of jt400's API): a spooled file transformed page by page (one GIF
 * a page for QWPGIF, one TIFF a page for QWPTIFFG4); selectPage chooses the page that is read.
 */
package com.ibm.as400.access;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class PrintObjectPageInputStream extends InputStream {

	private final List<byte[]> pages;
	private ByteArrayInputStream page;

	PrintObjectPageInputStream(List<byte[]> pages) {
		this.pages = pages;
		page = new ByteArrayInputStream(pages.isEmpty() ? new byte[0] : pages.get(0));
	}

	public int getNumberOfPages() {
		return pages.size();
	}

	/** Selects page p (from 1); false when there is no such page. */
	public boolean selectPage(int p) {
		if (p < 1 || p > pages.size()) return false;
		page = new ByteArrayInputStream(pages.get(p - 1));
		return true;
	}

	@Override
	public int read() {
		return page.read();
	}

	@Override
	public int read(byte[] b, int off, int len) {
		return page.read(b, off, len);
	}

	@Override
	public int available() {
		return page.available();
	}
}
