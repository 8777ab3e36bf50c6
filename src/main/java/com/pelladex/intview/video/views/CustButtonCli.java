package com.pelladex.intview.video.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Pulsante personalizzato del client desktop: disegnato direttamente, evidenziato al passaggio
 * del mouse.
 */
public class CustButtonCli extends CustButtonBase implements Listener {

	private boolean hover = false;

	public CustButtonCli(Composite parent, int style) {
		// Double buffering avoids flicker on the redraw at every mouse enter and exit.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addListener(SWT.Paint, this);
		addListener(SWT.MouseEnter, this);
		addListener(SWT.MouseExit, this);
		addListener(SWT.MouseUp, this);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		Point p = gc.textExtent(text);
		gc.dispose();
		if (image != null) {
			p.x += image.getBounds().width + 4;
			p.y = Math.max(p.y, image.getBounds().height);
		}
		// 6 pixels of padding per side across and 3 down; an image adds its width plus a 4 pixel
		// gap. Text 40x15 with a 16x16 image gives 72x22.
		return new Point(wHint == SWT.DEFAULT ? p.x + 12 : wHint, hHint == SWT.DEFAULT ? p.y + 6 : hHint);
	}

	public void handleEvent(Event e) {
		switch (e.type) {
		case SWT.Paint:
			paint(e.gc);
			break;
		case SWT.MouseEnter:
		case SWT.MouseExit:
			hover = e.type == SWT.MouseEnter;
			redraw();
			break;
		case SWT.MouseUp:
			// Only a left button release inside the button while it is enabled counts, so moving
			// off before release cancels the press.
			if (e.button == 1 && getClientArea().contains(e.x, e.y) && isEnabled())
				fireSelection();
			break;
		}
	}

	private void paint(GC gc) {
		Rectangle r = getClientArea();
		gc.setForeground(getDisplay().getSystemColor(hover ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRoundRectangle(0, 0, r.width - 1, r.height - 1, 6, 6);
		// The left margin of 6 is half of the 12 added in computeSize.
		int x = 6;
		if (image != null) {
			gc.drawImage(image, x, (r.height - image.getBounds().height) / 2);
			x += image.getBounds().width + 4;
		}
		gc.setForeground(getForeground());
		Point p = gc.textExtent(text);
		gc.drawText(text, x, (r.height - p.y) / 2, true);
	}
}
