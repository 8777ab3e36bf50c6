package com.pelladex.intview.video;

import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.properties.VideoProperty;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Impostazioni di default del video proprie del client desktop: immagine di sfondo e sfondo
 * sfumato (dal colore di sfondo al colore di sfumatura, o al bianco per la sfumatura di
 * sessione).
 */
public class IntViewEnvironmentCli extends IntViewEnvironment {

	/**
	 * Impostazione elementi di default sulla videata per il client desktop
	 * @param c Controllo per l'associazione di proprietà di default
	 */
	public static synchronized void setUpVideoDefault(final Control c) {
		VideoProperty vp = getVideoProperty(VideoAttributeType.RECORD_DEFAULT);
		if (vp == null)
			return;
		// A background image takes precedence, and no gradient is drawn.
		if (vp.getBackgroundImage() != null) {
			c.setBackgroundImage(vp.getBackgroundImage());
			return;
		}
		Color from = null, to = null;
		// When a session colour exists, a gradient is drawn only if the session enables it, even
		// if the record sets a gradient colour. Its end colour is the record gradient colour or
		// white.
		if (multisessProp != null && multisessProp.getBackgroundColor() != null) {
			if (multisessProp.isEnableGradient()) {
				from = multisessProp.getBackgroundColor();
				to = vp.getGradientColor() != null ? vp.getGradientColor() : c.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			}
		} else if (vp.getGradientColor() != null) {
			// Without a session colour, the gradient starts from the record background or the
			// control's current background.
			from = vp.getBackgroundColor() != null ? vp.getBackgroundColor() : c.getBackground();
			to = vp.getGradientColor();
		}
		if (from == null)
			return;
		final Color f = from, t = to;
		// Lo sfondo sfumato e' un'immagine ridisegnata ad ogni ridimensionamento
		c.addListener(SWT.Resize, e -> {
			Rectangle r = c.getBounds();
			// SWT cannot create an image with zero width or height, so an empty control is
			// skipped.
			if (r.width <= 0 || r.height <= 0)
				return;
			// The old image is disposed only after the new one is set, so the control never refers
			// to a disposed image.
			Image old = c.getBackgroundImage();
			Image img = new Image(c.getDisplay(), r.width, r.height);
			GC gc = new GC(img);
			gc.setForeground(f);
			gc.setBackground(t);
			gc.fillGradientRectangle(0, 0, r.width, r.height, true);
			gc.dispose();
			c.setBackgroundImage(img);
			if (old != null)
				old.dispose();
		});
		c.addListener(SWT.Dispose, e -> {
			// Frees the last gradient image drawn.
			if (c.getBackgroundImage() != null)
				c.getBackgroundImage().dispose();
		});
	}
}
