package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.EnvironmentVideoScope;
import com.pelladex.intview.video.VideoCoordinate;

import java.util.Properties;

/**
 * Area del video con un ruolo fisso (tasti funzionali, nome dell'applicazione, titolo del
 * programma, messaggi) i cui campi si possono disegnare con un gestore personalizzato.<br>
 * L'area e' data da riga iniziale e numero di righe, colonna iniziale e numero di colonne: una
 * riga negativa si conta dal fondo del video (-1 = ultima riga), 0 colonne vuol dire fino al
 * bordo destro. Lo scope limita l'area ai video normali o alle finestre (null = entrambi).
 */
public abstract class EnvironmentProperty {

	private EnvironmentPropertyType type = null;
	private String customManager = null;
	private EnvironmentVideoScope videoScope = null;
	private int row = 0, numRows = 0, col = 0, numCols = 0;
	/* Area sul video corrente */
	private VideoCoordinate area = null;

	protected EnvironmentProperty(EnvironmentPropertyType type, int row, int numRows, int col, int numCols) {
		this.type = type;
		this.row = row;
		this.numRows = numRows;
		this.col = col;
		this.numCols = numCols;
	}

	/**
	 * Descrizione dell'area
	 * 
	 * @return String
	 */
	public abstract String getDescription();

	public EnvironmentPropertyType getType() {
		return type;
	}

	/**
	 * Calcola l'area per le dimensioni del video che si sta costruendo
	 * 
	 * @param rows int righe del video
	 * @param cols int colonne del video
	 */
	public void initVideo(int rows, int cols) {
		int r = row < 0 ? rows + row + 1 : row;
		int nc = numCols > 0 ? numCols : cols - col + 1;
		area = new VideoCoordinate(r, col, numRows, nc);
	}

	/**
	 * Indica se le coordinate sono nell'area della proprieta'
	 * 
	 * @param c VideoCoordinate
	 * @return boolean
	 */
	public boolean contains(VideoCoordinate c) {
		return area != null && c != null && area.contains(c);
	}

	public String getCustomManager() {
		return customManager;
	}

	public void setCustomManager(String customManager) {
		this.customManager = customManager == null || customManager.trim().isEmpty() ? null : customManager.trim();
	}

	public EnvironmentVideoScope getVideoScope() {
		return videoScope;
	}

	public void setVideoScope(EnvironmentVideoScope videoScope) {
		this.videoScope = videoScope;
	}

	private String key() {
		return "Ambiente." + type.name().toLowerCase();
	}

	/**
	 * Carica gestore, scope e area; i valori mancanti restano quelli correnti
	 * 
	 * @param pr Properties
	 */
	public void loadProperties(Properties pr) {
		String k = key();
		if (pr.getProperty(k + ".manager") != null)
			setCustomManager(pr.getProperty(k + ".manager"));
		String s = pr.getProperty(k + ".scope");
		if (s != null)
			videoScope = s.isEmpty() ? null : EnvironmentVideoScope.valueOf(s);
		row = Integer.parseInt(pr.getProperty(k + ".row", Integer.toString(row)));
		numRows = Integer.parseInt(pr.getProperty(k + ".rows", Integer.toString(numRows)));
		col = Integer.parseInt(pr.getProperty(k + ".col", Integer.toString(col)));
		numCols = Integer.parseInt(pr.getProperty(k + ".cols", Integer.toString(numCols)));
	}

	/**
	 * Salva gestore, scope e area
	 * 
	 * @param pr Properties
	 */
	public void storeProperties(Properties pr) {
		String k = key();
		pr.setProperty(k + ".manager", customManager == null ? "" : customManager);
		pr.setProperty(k + ".scope", videoScope == null ? "" : videoScope.name());
		pr.setProperty(k + ".row", Integer.toString(row));
		pr.setProperty(k + ".rows", Integer.toString(numRows));
		pr.setProperty(k + ".col", Integer.toString(col));
		pr.setProperty(k + ".cols", Integer.toString(numCols));
	}

	/**
	 * Rilascia le risorse della proprieta'
	 */
	public void close() {
	}
}
