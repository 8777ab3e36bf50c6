package com.pelladex.intview.video.views;

/**
 * Stile di una parte di testo di {@link CustStyledText}: colore di sistema del testo (0 = nessuno)
 */
public class CustStyleRange {

	/**
	 * 0 means no colour; any other value is an SWT system colour constant.
	 */
	private int foreground = 0;

	/**
	 * @param foreground int colore di sistema SWT (es. SWT.COLOR_BLUE), 0 per nessuno
	 */
	public CustStyleRange(int foreground) {
		this.foreground = foreground;
	}

	public int getForeground() {
		return foreground;
	}

	public void setForeground(int foreground) {
		this.foreground = foreground;
	}
}
