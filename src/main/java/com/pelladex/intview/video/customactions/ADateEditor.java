/*
 * Builds the settings panel for a date custom action and converts it to and from one stored
 * string. The panel is a read-only combo of supported date formats and a one-character separator
 * field. load must run before save or close, because it creates the widgets they use.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.views.CustDateChoser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor personalizzato di {@link ADate}
 */
public class ADateEditor extends GenericCustomActionEditor {

	private Text tSeparator = null;
	private Combo cFormat = null;
	private Canvas cBase = null;

	/**
	 * Costruttore vuoto
	 */
	public ADateEditor() {
		tSeparator = null;
		cFormat = null;
	}

	@Override
	/**{@inheritDoc}*/
	public boolean check() {
		// Nothing needs checking here. The combo is read-only with its first format preselected,
		// and an empty separator is allowed.
		return true;
	}

	@Override
	/**{@inheritDoc}*/
	public void load(Composite father, String value) {
		
		cBase = new Canvas(father, SWT.NONE);
		cBase.setLayout(new GridLayout(2, false));
		
	      Label lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.videodateformat"));
	      cFormat = new Combo(cBase, SWT.DROP_DOWN | SWT.READ_ONLY);
	      cFormat.setItems(CustDateChoser.SUPPORTED_FORMAT);
	      cFormat.select(0);
	      
	      lab = new Label(cBase, SWT.NONE);
	      lab.setText(Messages.getString("text.videosepchar"));
	      tSeparator = new Text(cBase, SWT.BORDER);
	      tSeparator.setTextLimit(1);
	      
	      if (value != null) {
	    	  // A saved value has the form "format;separator". The separator part is optional and
	    	  // may itself be ";".
	    	  String[] s = value.split(";", 2);
	    	  if (s.length > 0) cFormat.setText(s[0]);
	    	  if (s.length > 1) tSeparator.setText(s[1]);
	      }
	}

	@Override
	/**{@inheritDoc}*/
	public String save() {
		String s = cFormat.getText();
		// The separator is appended only when one was typed, so a value with no separator is just
		// the format name, and load then leaves the separator field empty.
		if (!tSeparator.getText().isEmpty()) s += ";"+tSeparator.getText();
		
		return s;
	}

	@Override
	/**{@inheritDoc}*/
	public void close() {
		try {
			// Disposing the canvas also disposes the labels, combo and text created on it. Any
			// exception from dispose is ignored.
			if (cBase != null && !cBase.isDisposed()) cBase.dispose();
		} catch (Exception e) {}
	}

}
