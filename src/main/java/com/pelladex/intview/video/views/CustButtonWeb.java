package com.pelladex.intview.video.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Pulsante personalizzato del client web: un pulsante standard del browser.
 */
public class CustButtonWeb extends CustButtonBase {

	private Button button = null;

	public CustButtonWeb(Composite parent, int style) {
		// The composite gets no style; the style goes to the inner push button, which FillLayout
		// stretches over the whole area.
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		button = new Button(this, SWT.PUSH | style);
		button.addListener(SWT.Selection, e -> fireSelection());
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		// this.text rather than the argument, so null reaches the button as "".
		button.setText(this.text);
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		button.setImage(image);
	}
}
