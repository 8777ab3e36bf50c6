package com.pelladex.common.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Vector;

public class ResourceConverter {
	
	private Vector<String> img = null;
	private Vector<String> txt = null;
	private Vector<String> sqr = null;
	private Vector<String> fnt = null;
	
	/**
	 * Each run starts with fresh lists; lines that start with none of the four tags are skipped.
	 */
	public void convFile(String file) throws Exception {
		img = new Vector<String>();
		txt = new Vector<String>();
		sqr = new Vector<String>();
		fnt = new Vector<String>();
		RandomAccessFile reader = new RandomAccessFile(file,"r");
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("TXT")) {
				txt.add(line);
			} else if (line.startsWith("IMG")) {
				img.add(line);
			} else if (line.startsWith("SQR")) {
				sqr.add(line);
			} else if (line.startsWith("FNT")) {
				fnt.add(line);
			}
		}
		reader.close();
		// The XML goes beside the input, with ".xml" added to the full name.
		genXML(file+".xml");
	}
	
	private void genXML(String fileXML) throws Exception {
		File fx = new File(fileXML);
		// An older XML file is removed first so nothing of it remains.
		if (fx.exists()) {
			fx.delete();
		}
		FileOutputStream fos = new FileOutputStream(fx);
		
		// The header declares the platform charset, the one getBytes writes with.
		fos.write(("<?xml version=\"1.0\" encoding=\"" + Charset.defaultCharset().name() + "\"?>\r\n").getBytes());
		fos.write("<RESOURCE>\r\n".getBytes());
		
		int index = 0;
		// All fields are fixed columns, so a record shorter than the last column read throws and
		// stops the whole file.
		for (String line : img) {
			fos.write(("<IMG index=\""+(Integer.toString(index++)+"\">\r\n")).getBytes());
			
			// For IMG, column 38 onward is the file name; row is 4-8, col 9-13, height 14-20,
			// width 21-27, "RGB" at 28-31 and scope 32-37.
			fos.write((		"<file>"+
							line.substring(38)+
							"</file>"+
							"\r\n").getBytes());
							
			fos.write((		"<col>"+
							line.substring(9,13)+
							"</col>"+
							"\r\n").getBytes());
	
			fos.write((		"<row>"+
							line.substring(4,8)+
							"</row>"+
							"\r\n").getBytes());
							
			fos.write((		"<height>"+
							line.substring(14,20)+
							"</height>"+
							"\r\n").getBytes());
							
			fos.write((		"<width>"+
							line.substring(21,27)+
							"</width>"+
							"\r\n").getBytes());
							
			if (line.substring(28,31).equals("RGB")) {
				fos.write(("<color>true</color>\r\n").getBytes());
			} else {
				fos.write(("<color>false</color>\r\n").getBytes());
			}

			fos.write((		"<scope>"+
							line.substring(32,37).trim()+
							"</scope>"+
							"\r\n").getBytes());
							
			fos.write(("</IMG>\r\n").getBytes());
		}
	
		//SQR
		index = 0;
		for (String line : sqr) {
			fos.write(("<SQR index=\""+(Integer.toString(index++)+"\">\r\n")).getBytes());

			fos.write((		"<startCol>"+
							line.substring(9,13)+
							"</startCol>"+
							"\r\n").getBytes());
	
			fos.write((		"<startRow>"+
							line.substring(4,8)+
							"</startRow>"+
							"\r\n").getBytes());
							
			fos.write((		"<endCol>"+
							line.substring(19,23)+
							"</endCol>"+
							"\r\n").getBytes());
	
			fos.write((		"<endRow>"+
							line.substring(14,18)+
							"</endRow>"+
							"\r\n").getBytes());

			fos.write((		"<edgeHeight>"+
							line.substring(24,26)+
							"</edgeHeight>"+
							"\r\n").getBytes());

			fos.write((		"<edgeColor>"+
							line.substring(27,41)+
							"</edgeColor>"+
							"\r\n").getBytes());

			fos.write((		"<innerColor>"+
							line.substring(42,56)+
							"</innerColor>"+
							"\r\n").getBytes());
		
			// When the border flag is "true" the scope starts at 62; otherwise the flag is taken
			// to be one character longer, as in "false", and the scope starts at 63.
			if (line.substring(57,61).equals("true")) {
				fos.write(("<border>true</border>\r\n").getBytes());
				fos.write((		"<scope>"+
								line.substring(62,67)+
								"</scope>"+
								"\r\n").getBytes());
			} else {
				fos.write(("<border>false</border>\r\n").getBytes());
				fos.write((		"<scope>"+
								line.substring(63,68)+
								"</scope>"+
								"\r\n").getBytes());
			}
							
			fos.write(("</SQR>\r\n").getBytes());
		}
		
		//TXT
		index = 0;
		for (String line : txt) {
			// Lines with no text after column 26 are skipped and get no index, so TXT indexes stay
			// dense.
			if (parseChar(line.substring(26)).trim().isEmpty()) {
				continue;
			}
			
			fos.write(("<TXT index=\""+(Integer.toString(index++)+"\">\r\n")).getBytes());
			
			fos.write((		"<col>"+
							line.substring(9,13)+
							"</col>"+
							"\r\n").getBytes());
	
			fos.write((		"<row>"+
							line.substring(4,8)+
							"</row>"+
							"\r\n").getBytes());
							
			fos.write((		"<height>"+
							line.substring(14,16)+
							"</height>"+
							"\r\n").getBytes());
							
			fos.write((		"<scope>"+
							line.substring(17,22)+
							"</scope>"+
							"\r\n").getBytes());
			
			// A ";" at column 25 means a two-character font code; otherwise the code has three
			// characters and the text starts one column later.
			if (line.substring(25,26).equals(";")) {
				fos.write((		"<font>"+
								line.substring(23,25)+
								"</font>"+
								"\r\n").getBytes());
				fos.write((		"<text>"+
							 	parseChar(line.substring(26))+
							 	"</text>"+
								"\r\n").getBytes());
			} else {
				fos.write((		"<font>"+
								line.substring(23,26)+
								"</font>"+
								"\r\n").getBytes());
				fos.write((		"<text>"+
							 	parseChar(line.substring(27))+
							 	"</text>"+
								"\r\n").getBytes());
			}
			
			fos.write(("</TXT>\r\n").getBytes());
							
		}
	
		index = 0;
		for (String line : fnt) {
			// FNT entries carry no index; everything after the four-character tag is the font.
			fos.write(("<FNT>\r\n").getBytes());

			fos.write(("<documentFont>"+line.substring(4)+
								"</documentFont>"+
								"\r\n").getBytes());
			fos.write(("</FNT>\r\n").getBytes());
		}
		
		
		fos.write(("</RESOURCE>\r\n").getBytes());
	
		fos.flush();
		fos.close();
	}
	
	/**
	 * Only &, < and > are escaped, enough for element text; quotes are left as they are.
	 */
	private String parseChar(String text) {
		char[] buffer = text.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (char cc : buffer) {
			switch (cc) {
				case '&': {
					sb.append("&amp;");
					break;
				}
				case '<': {
					sb.append("&lt;");
					break;
				}
				case '>': {
					sb.append("&gt;");
					break;
				}
				default: {
					sb.append(cc);
				}
			}
		}
		return sb.toString();
	}
}
