package com.pelladex.intview.video;

import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.properties.VideoProperty;

import org.eclipse.swt.widgets.Control;

/**
 * Impostazioni di default del video proprie del client web: l'immagine di sfondo; lo sfondo
 * sfumato non e' disponibile e resta il colore iniziale della sfumatura.
 */
public class IntViewEnvironmentWeb extends IntViewEnvironment {

	/**
	 * Impostazione elementi di default sulla videata per il client web
	 * @param c Controllo per l'associazione di proprietà di default
	 */
	public static synchronized void setUpVideoDefault(Control c) {
		VideoProperty vp = getVideoProperty(VideoAttributeType.RECORD_DEFAULT);
		if (vp == null)
			return;
		if (vp.getBackgroundImage() != null)
			c.setBackgroundImage(vp.getBackgroundImage());
		else if (multisessProp != null && multisessProp.getBackgroundColor() != null && multisessProp.isEnableGradient())
			c.setBackground(multisessProp.getBackgroundColor());
		else if (vp.getGradientColor() != null && vp.getBackgroundColor() != null)
			c.setBackground(vp.getBackgroundColor());
	}
}
