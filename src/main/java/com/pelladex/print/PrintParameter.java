package com.pelladex.print;

import com.ibm.as400.access.SpooledFile;

/**
 * Dati di uno spool da convertire: identificativo (nome, numero, lavoro) e formato
 * della pagina. Lo spool file e' presente solo per le conversioni in immagine.
 */
public class PrintParameter {

	/**
	 * Plain holder with no checks: the strings start null and the numbers start at 0.
	 */
	private String name = null;

	private String jobName = null;

	private String jobNumber = null;

	private String jobUser = null;

	private int number = 0;

	private String userData = null;

	private String formType = null;

	private int pageLen = 0;

	private int pageWidth = 0;

	/**
	 * Null unless set, so code that does not convert to images must not expect it.
	 */
	private SpooledFile spoolFile = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	public String getJobUser() {
		return jobUser;
	}

	public void setJobUser(String jobUser) {
		this.jobUser = jobUser;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public int getPageLen() {
		return pageLen;
	}

	public void setPageLen(int pageLen) {
		this.pageLen = pageLen;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public SpooledFile getSpoolFile() {
		return spoolFile;
	}

	public void setSpoolFile(SpooledFile spoolFile) {
		this.spoolFile = spoolFile;
	}
}
