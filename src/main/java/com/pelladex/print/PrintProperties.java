package com.pelladex.print;

/**
 * Attributi modificabili di uno spool: copie, pagine da stampare, salvataggio e dati utente.
 */
public class PrintProperties {

	private int copies = 1;

	private int startPage = 1;

	/**
	 * Starts at 0, which the end-page spinner accepts because its minimum is 0.
	 */
	private int endPage = 0;

	/**
	 * Total pages. The dialog only reads this value and never writes it back.
	 */
	private int pages = 0;

	/**
	 * The dialog selects *YES only on an exact match, so any other value, including this default,
	 * shows as *NO.
	 */
	private String save = "*NO"; //$NON-NLS-1$

	private String userData = ""; //$NON-NLS-1$

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getEndPage() {
		return endPage;
	}

	public void setEndPage(int endPage) {
		this.endPage = endPage;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}
}
