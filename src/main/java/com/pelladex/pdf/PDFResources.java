/*
 * Builds the resource dictionary of a PDF object: fourteen Type1 fonts, ten graphics states with
 * falling fill opacity and, when images are enabled, references to the active images.
 * initPDFResources must run first. It stores the external object collection and registers the
 * fonts, and generaClasse then writes the dictionary from that state. Most accessors forward to
 * the collection, which also receives the page copies built by addDynamicRes.
 */
package com.pelladex.pdf;

import java.util.ArrayList;
import java.util.List;

/* Rappresenta l'oggetto PDF:				<</ProcSet[/PDF /Text]
												/Font<</F1 29 0 R>>
										
    												/ExtGState<</GS0<</ca 1.0>>>>
											>>
	Sono implementati gli oggetti /ProcSet, /Font, /ExtGState e /XObject
*/

public class PDFResources extends PDFClass{
	
	/**
	 * Fonts in registration order; a font's position is the index getFont uses, and generaClasse
	 * lists the fonts in this order.
	 */
	private List<PDFFont> fonts = new ArrayList<PDFFont>();
	private String dftFont = null;
	/**
	 * Null until initPDFResources runs; while it is null, getImg, getSqr and getTxt return null
	 * and no /XObject dictionary is written.
	 */
	private PDFExtObjCollection eoc = null;
	/**
	 * Kept so addDynamicRes can pass it to the image copies it builds.
	 */
	private final PDFFactory factory;
	
public PDFResources(PDFFactory factory){
		super(factory);
		this.factory = factory;
	}

/**
 * Each call stores the collection and appends another fourteen fonts, so the font list grows with
 * every call.
 */
public void initPDFResources(PDFExtObjCollection eoc){
	this.eoc = eoc;
	setDefault();
}

protected void generaClasse(){
	setLength(0);
	scrivoRiga(this.getClassNum()+" 0 obj");
	scrivoRiga("<<");
	//Processori
	if(eoc!=null && eoc.getBImage() && !eoc.getImg().isEmpty()){
		scrivoRiga("/ProcSet[/PDF /ImageB /Text]");
	}else{
		scrivoRiga("/ProcSet[/PDF /Text]");
	}
	//Font
	scrivoRiga("/Font <<");
	PDFFont f;
	// The loop stops at the first null, which getFont returns once the index reaches the end of
	// the list.
	for (int i=0;(f=getFont(i))!=null;i++){
		// Each font becomes an indirect reference by name; for example, font F3 with class number
		// 12 gives "/F3 12 0 R".
		scrivoRiga("/"+f.getName()+" "+new Integer(f.getClassNum()).toString()+" 0 R");
	}
	scrivoRiga(">>");
	//PDFExtGState
	scrivoRiga("/ExtGState<<");
	// GS0 has fill opacity (ca) 1.0 and each later state has one tenth less, so i=3 gives 0.7 and
	// i=9 gives 0.1.
	for (int i=0; i<10; i++){
		scrivoRiga(
				"/GS"+i
				+(i==0?" <</ca 1.0>>":" <</ca 0."+(10-i)+">>"));
	}
	scrivoRiga(">>");
	//PDFImages
	if(eoc!=null && eoc.getBImage() && !eoc.getImg().isEmpty()){
		scrivoRiga("/XObject <<");
		for (PDFImage pdfi : eoc.getImg()) {
			// Inactive images are left out; if none is active, the dictionary is written empty.
			if(!pdfi.isActive())continue;
			scrivoRiga("/Im"+pdfi.getImgNbr()+" "+new Integer(pdfi.getClassNum()).toString()+" 0 R");
		}
		scrivoRiga(">>");
	}
	
	scrivoRiga(">>");
    scrivoRiga("endobj");
}

public PDFFont getFont(int num){
	try{
		// An index equal to the size passes this test, but fonts.get then throws and the catch
		// returns null, so any index from the size up, or below zero, yields null.
		if(num>fonts.size())return null;
		return fonts.get(num);
	}catch (Exception e){
		return null;
	}	
}

public List<PDFImage> getImg(){
	if(eoc!=null && eoc.getBImage()){
		return eoc.getImg();
	}else{
		return null;
	}
}

public List<PDFExtResource> getDynamicRes(){
	// With no collection this returns a new empty list, not null as getSqr and getTxt do.
	if (eoc==null){
		return new ArrayList<PDFExtResource>();
	}else{
		return eoc.getDynamicRes();
	}
}

public List<PDFSqr> getSqr(){
	if (eoc==null){
		return null;
	}else{
		return eoc.getSqr();
	}

}
public List<PDFExtText> getTxt(){
	if (eoc==null){
		return null;
	}else{
		return eoc.getTxt();
	}
}

/**
 * The default font name comes from the collection, or is F1 without one. F1 to F14 are then built
 * alike, differing only in name and base font, and are registered in that order.
 */
private void setDefault(){
	PDFFont f;
	PDFFactory factory = PDFFactory.getFactory(this);

	if (eoc==null){
		dftFont = "F1";
	}else{
		dftFont = eoc.getDftFont();
	}
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F1");
	f.setBaseFont(PDFFont.getFontName("F1"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);

	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F2");
	f.setBaseFont(PDFFont.getFontName("F2"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F3");
	f.setBaseFont(PDFFont.getFontName("F3"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F4");
	f.setBaseFont(PDFFont.getFontName("F4"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F5");
	f.setBaseFont(PDFFont.getFontName("F5"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);

	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F6");
	f.setBaseFont(PDFFont.getFontName("F6"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F7");
	f.setBaseFont(PDFFont.getFontName("F7"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F8");
	f.setBaseFont(PDFFont.getFontName("F8"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F9");
	f.setBaseFont(PDFFont.getFontName("F9"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);

	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F10");
	f.setBaseFont(PDFFont.getFontName("F10"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F11");
	f.setBaseFont(PDFFont.getFontName("F11"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F12");
	f.setBaseFont(PDFFont.getFontName("F12"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F13");
	f.setBaseFont(PDFFont.getFontName("F13"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
	
	f=factory.buildPDFClass(PDFFont.class);
	f.setSubType("Type1");
	f.setName("F14");
	f.setBaseFont(PDFFont.getFontName("F14"));
	f.setEncoding("WinAnsiEncoding");
	setFont(f);
}

public void setFont(PDFFont font) {
	this.fonts.add(font);
}
public String getDftFont(){
	return dftFont;
}

/**
 * Copies the template into a page-specific instance shifted down by rowOffset rows; types not
 * listed are silently ignored. Requires initPDFResources to have set a collection.
 */
public void addDynamicRes(PDFExtResource res,int rowOffset,int nbrPage){
	if(res instanceof PDFExtText){
		this.eoc.addExtText(new PDFExtText(res,rowOffset,nbrPage));
	}else if(res instanceof PDFBarcodeImage){
		this.eoc.addImg(new PDFBarcodeImage(this.factory,res,rowOffset,nbrPage));
	}else if(res instanceof PDFFileImage){
		this.eoc.addImg(new PDFFileImage(this.factory,res,rowOffset,nbrPage));
	}else if(res instanceof PDFSqr){
		this.eoc.addSqr(new PDFSqr(res,rowOffset,nbrPage));
	}
}
}
