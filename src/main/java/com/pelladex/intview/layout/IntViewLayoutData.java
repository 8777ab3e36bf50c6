package com.pelladex.intview.layout;

import com.pelladex.intview.video.VideoCoordinate;

/**
 * Dati di posizionamento di un controllo nella griglia righe/colonne del video
 * 
 * @see IntViewLayout
 */
public class IntViewLayoutData {
	/* Coordinate del controllo */
	private VideoCoordinate coordinate = null;
	/* Larghezza naturale del controllo invece di quella delle colonne occupate */
	private boolean defaultWidth = false;
	/* Il controllo ha un font proprio: l'altezza e' quella naturale del controllo */
	private boolean forcedFont = false;

	public IntViewLayoutData(VideoCoordinate coordinate) {
		this.coordinate = coordinate;
	}

	public VideoCoordinate getCoordinate() {
		return coordinate;
	}

	public boolean isDefaultWidth() {
		return defaultWidth;
	}

	public void setDefaultWidth(boolean defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public boolean isForcedFont() {
		return forcedFont;
	}

	public void setForcedFont(boolean forcedFont) {
		this.forcedFont = forcedFont;
	}
}
