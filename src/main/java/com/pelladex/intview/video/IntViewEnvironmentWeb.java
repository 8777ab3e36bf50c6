package com.pelladex.intview.video;

import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.properties.VideoProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rap.rwt.RWT;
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
		// Il browser manda al server solo i tasti elencati, quelli letti da VideoRecord.handleEvent;
		// i tasti funzionali non fanno anche l'azione del browser (F5 ricaricherebbe la pagina)
		List<String> keys = new ArrayList<>();
		// F1 to F12 and SHIFT+F1 to SHIFT+F12: 24 keys.
		for (int i = 1; i <= 12; i++)
			keys.addAll(List.of("F" + i, "SHIFT+F" + i));
		c.getDisplay().setData(RWT.CANCEL_KEYS, keys.toArray(new String[0]));
		// Active keys are the cancel keys plus these four. The cancel list is set before they are
		// added.
		keys.addAll(List.of("ENTER", "PAGE_UP", "PAGE_DOWN", "ARROW_DOWN"));
		c.getDisplay().setData(RWT.ACTIVE_KEYS, keys.toArray(new String[0]));
		// The keys are set even when there are no record defaults.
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
