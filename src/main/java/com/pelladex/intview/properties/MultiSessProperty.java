package com.pelladex.intview.properties;

import com.pelladex.intview.commons.VideoBuilder;

import org.eclipse.swt.graphics.Color;

/**
 * Proprieta' di una sessione del video: colore di sfondo (null = quello del video), sfondo
 * sfumato e numero di sessioni da aprire all'avvio.
 */
public class MultiSessProperty {

	private Color backgroundColor = null;
	private boolean enableGradient = false;
	private int numSess = 1;

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isEnableGradient() {
		return enableGradient;
	}

	public void setEnableGradient(boolean enableGradient) {
		this.enableGradient = enableGradient;
	}

	public int getNumSess() {
		return numSess;
	}

	public void setNumSess(int numSess) {
		this.numSess = numSess;
	}

	/**
	 * Rilascia il colore di sfondo
	 */
	public void disposeBackgroundColor() {
		VideoBuilder.disposeResource(backgroundColor);
		// Reset to null so the session falls back to the video background and the getter never
		// hands out the disposed color.
		backgroundColor = null;
	}
}
