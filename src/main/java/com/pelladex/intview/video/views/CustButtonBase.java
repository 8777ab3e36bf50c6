package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.VideoBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Pulsante personalizzato dei video: alla pressione notifica gli ascoltatori dell'evento
 * {@link VideoBuilder#getCustButtonSelList()} e di SWT.Selection.
 * 
 * @see CustButtonBuilder
 */
public abstract class CustButtonBase extends Composite {

	/**
	 * Never null: setText turns null into "", which text measuring and drawing rely on.
	 */
	protected String text = "";
	protected Image image = null;

	public CustButtonBase(Composite parent, int style) {
		super(parent, style);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		redraw();
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	/**
	 * Notifica la pressione del pulsante
	 */
	protected void fireSelection() {
		Event e = new Event();
		e.widget = this;
		// The custom event carries this button as its widget and goes first; the plain Selection
		// notification follows.
		notifyListeners(VideoBuilder.getCustButtonSelList(), e);
		notifyListeners(SWT.Selection, new Event());
	}
}
