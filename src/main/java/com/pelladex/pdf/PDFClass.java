package com.pelladex.pdf;

import java.io.ByteArrayOutputStream;

/**
 * Classe astratta che identifica gli oggetti ottenibili da una pagina pdf
 */
public abstract class PDFClass {
	
	private int length = 0;
	private int intClassNum = -1;
	private final PDFFactory innerFactory;
	
	protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	/**
	 * Costruttore standard
	 */
	public PDFClass(PDFFactory factory) {
		super();
		innerFactory = factory;
	}
	
	
	/**
	 * Permette di convertire il carattere non supportato dal formato pdf
	 * 
	 * @return ritorna una stringa convertita nel formato pdf
	 */
	protected final String cvtChar(String riga) {
		
		// Fast path: with no backslash or parenthesis the string is returned unchanged.
		if(riga.indexOf("\\") == -1 &&
				riga.indexOf("(") == -1 &&
				riga.indexOf(")") == -1) {
			return(riga);
		}
		
		StringBuffer sb = new StringBuffer();
		char[] rc = riga.toCharArray();
		
		for(int i = 0; i < riga.length(); i ++) {
			// Backslash and both parentheses are escaped, as PDF literal strings require, e.g.
			// "a(b)" becomes "a\(b\)".
			if( rc[i] == '\\' || rc[i] == '(' || rc[i] == ')' ) {
				sb.append('\\');
			}
			sb.append(rc[i]);
		}
		
		return(sb.toString());
	}	
	
	protected abstract void generaClasse();
	
	/**
	 * Restituisce il numero di classe autogenerato
	 */
	public int getClassNum() {
		return(intClassNum);
	}
	
	/**
	 * Restituiamo un array di bytes contenente il contenuto della classe
	 */
	public byte[] getContent() {
		
		generaClasse();
		
		return(baos.toByteArray());
	}
	
	/**
	 * Restituisce la lunghezza della classe
	 */
	public int getLength() {
		return(length);
	}

	/**
	 * Genera una riga di stream all'interno del file pdf
	 */
	protected void scrivoRiga(byte[] stream) {
		
		if(stream == null) return;
		
		try {
			setLength(getLength() + stream.length);
			
			for(int i = 0; i < stream.length; i ++) {
				baos.write(stream[i]);
			}
			
		} catch(Exception exc) {
			System.out.println(exc.toString());
		}
		
	}
	
	/**
	 * Genera una riga all'interno del file pdf
	 */
	protected void scrivoRiga(String riga) {
		
		try {

			// Two is added for the CRLF; the count is in characters, which equals bytes only
			// because ISO-8859-15 is one byte per character.
			setLength(getLength() + riga.length() + 2);

			// Characters outside ISO-8859-15 are written as a replacement byte.
			baos.write((riga + "\r\n").getBytes("ISO-8859-15"));
		} catch(Exception exc) {
			System.out.println(exc.toString());
		}
	}

	/**
	 * Permette di modificare a lunghezza attuale dele classe
	 */
	public void setLength(int length) {
		this.length = length;
	}
	
	protected PDFFactory getInnerFactory() {
		return innerFactory;
	}
	
	protected PDFParms getParms() {
		return getInnerFactory().getParms();
	}

	public void init() {
		// The object number is assigned only once, on the first init call; before that getClassNum
		// returns -1.
		if(this.intClassNum == -1) this.intClassNum = innerFactory.getParms().getNewClassNum();
	}
	
}
