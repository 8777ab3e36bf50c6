/*
 * Builds the settings panel for the image-viewing action and converts it to and from a
 * semicolon-separated string. The parts are path, name, extension, start and end substring counts,
 * regex flag, subdirectory flag and save flag, in that order. This order matches what
 * AImg.loadParameters reads; it needs at least the first five parts and parses the fourth and
 * fifth as integers. load must run first, because check, save and close all use the widgets it
 * creates.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Editor personalizzato di {@link AImg}
 */
public class AImgEditor extends GenericCustomActionEditor {

	private Text tPath = null;
	private Text tName = null;
	private Button bRegex = null;
	private Button bSubdir = null;
	private Button bSave = null;
	private Spinner sInitSubstr = null;
	private Spinner sEndSubstr = null;

	private Combo cExt = null;

	private Canvas cBase = null;

	/**
	 * Costruttore vuoto
	 */
	public AImgEditor() {
		tPath = null;
		tName = null;
		bRegex = null;
		bSubdir = null;
		bSave = null;
		cExt = null;
		sInitSubstr = null;
		sEndSubstr = null;
	}

	@Override
	/**{@inheritDoc}*/
	public boolean check() {
		// Path is checked before name, so only the first empty field gets focus and an error box.
		// The method returns false at the first failure.
		if (tPath.getText().isEmpty()) {
			tPath.setFocus();
			MessageBox mb = new MessageBox(this.cBase.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(Messages.getString("message.video.imgpath"));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			return false;
		}
		if (tName.getText().isEmpty()) {
			tName.setFocus();
			MessageBox mb = new MessageBox(this.cBase.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(Messages.getString("message.video.imgname"));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			return false;
		}
		return true;
	}

	@Override
	/**{@inheritDoc}*/
	public void load(Composite father, String value) {
		cBase = new Canvas(father, SWT.NONE);
		cBase.setLayout(new GridLayout(2, false));
		
	      Label lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgpath"));
	      tPath = new Text(cBase, SWT.BORDER);
	      GridData gd = new GridData();
	      gd.widthHint = 300;
	      tPath.setLayoutData(gd);
	      

	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgname"));
	      tName = new Text(cBase, SWT.BORDER);
	      gd = new GridData();
	      gd.widthHint = 200;
	      tName.setLayoutData(gd);
	      
	      bRegex = new Button(cBase, SWT.CHECK);
	      bRegex.setText(Messages.getString("text.video.imgregex"));
	      
	      bSubdir = new Button(cBase, SWT.CHECK);
	      bSubdir.setText(Messages.getString("text.video.imgregexsd"));
	      
	      // The subdirectory box is enabled only while the regex box is ticked, because AImg uses
	      // scanSubdir only in its regex search.
	      bRegex.addListener(SWT.Selection, (l) -> {
	    	  bSubdir.setEnabled(bRegex.getSelection());
	      });

	      // Cella vuota per allineare il pulsante successivo
	      new Label(cBase, SWT.NONE);
	      
	      bSave = new Button(cBase, SWT.CHECK);
	      bSave.setText(Messages.getString("text.video.imgsave"));
	      
	      
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgsubstring1"));
	      // In AImg the start value is the index where the field text begins to be kept, and the
	      // end value is the number of characters dropped from its end. Both zero keep the whole
	      // text. Example: text ABCDEF with 1 and 2 keeps BCD.
	      sInitSubstr = new Spinner(cBase, SWT.BORDER);
	      sInitSubstr.setSelection(0);
	      
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgsubstring2"));
	      sEndSubstr = new Spinner(cBase, SWT.BORDER);
	      sEndSubstr.setSelection(0);
	      

	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgext"));
	      cExt = new Combo(cBase, SWT.DROP_DOWN | SWT.READ_ONLY);
	      // Entry 0 is the localized automatic choice, which AImg treats as any supported
	      // extension.
	      cExt.setItems(AImg.SUPPORTED_IMAGES);
	      cExt.select(0);
	      
	      
	      // Parts are read by position, so a shorter saved value leaves the later widgets at their
	      // defaults.
	      if (value != null) {
	    	  String[] s = value.split(";");
	    	  if (s.length > 0) tPath.setText(s[0]);
	    	  if (s.length > 1) tName.setText(s[1]);
	    	  if (s.length > 2) cExt.setText(s[2]);
	    	  if (s.length > 3) sInitSubstr.setSelection(Integer.parseInt(s[3]));
	    	  if (s.length > 4) sEndSubstr.setSelection(Integer.parseInt(s[4]));
	    	  if (s.length > 5) bRegex.setSelection(Boolean.parseBoolean(s[5]));
	    	  if (s.length > 6) bSubdir.setSelection(Boolean.parseBoolean(s[6]));
	    	  if (s.length > 7) bSave.setSelection(Boolean.parseBoolean(s[7]));
	      }
	      
	      // Four help lines follow, each spanning both grid columns so it uses the full panel
	      // width.
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgmsg0"));
	      gd = new GridData();
	      gd.horizontalSpan = 2;
	      lab.setLayoutData(gd);
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgmsg1"));
	      gd = new GridData();
	      gd.horizontalSpan = 2;
	      lab.setLayoutData(gd);
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgmsg2"));
	      gd = new GridData();
	      gd.horizontalSpan = 2;
	      lab.setLayoutData(gd);
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.video.imgmsg3"));
	      gd = new GridData();
	      gd.horizontalSpan = 2;
	      lab.setLayoutData(gd);
	}

	@Override
	/**{@inheritDoc}*/
	public String save() {
		// Booleans are written as true or false, which Boolean.parseBoolean reads back both here
		// and in AImg. A semicolon typed in path or name would shift every later part.
		return tPath.getText() +";" +tName.getText() + ";" +cExt.getText() + ";" +  
				sInitSubstr.getSelection() + ";" + sEndSubstr.getSelection() + ";" +
				bRegex.getSelection() +";" + bSubdir.getSelection()
				+";" + bSave.getSelection();
	}

	@Override
	/**{@inheritDoc}*/
	public void close() {
		try {
			// Disposing the canvas also disposes every child widget created in load. Any exception
			// from dispose is ignored.
			if (cBase != null && !cBase.isDisposed()) cBase.dispose();
		} catch (Exception e) {}
	}

}
