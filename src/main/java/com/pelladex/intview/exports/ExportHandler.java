package com.pelladex.intview.exports;

import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoAttribute;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoManager;
import com.pelladex.intview.video.VideoRecord;

import java.util.Arrays;

/**
 * Esportazione di un video: riceve la richiesta (ExportToken) e la esegue con export.
 */
public abstract class ExportHandler {

	/* Richiesta da eseguire */
	protected ExportToken token = null;

	public void setToken(ExportToken token) {
		this.token = token;
	}

	public ExportToken getToken() {
		return token;
	}

	/**
	 * Esegue l'esportazione
	 * 
	 * @return true se l'esportazione e' stata fatta
	 * @throws IntViewException
	 */
	public abstract boolean export() throws IntViewException;

	/**
	 * Campi in video per riga e colonna: quelli del gestore dei video (tutti i record in video
	 * o la finestra attiva), altrimenti quelli del solo record
	 * 
	 * @param record record attivo
	 * @return griglia [righe][colonne]
	 */
	public static VideoField[][] getVideoFields(VideoRecord record) {
		VideoManager vm = record.getFather().getManager();
		// The manager's grid wins whenever it is non-empty; the grid of this record alone is only
		// a fallback.
		if (vm != null && vm.getVideoFields().length > 0)
			return vm.getVideoFields();
		// Coordinates are 1-based; each field sits only at its starting cell.
		VideoField[][] g = new VideoField[record.getVideoRow()][record.getVideoCol()];
		for (VideoField vf : record.getShownFields()) {
			int r = vf.getFieldCoordinates().getRowIni(), c = vf.getFieldCoordinates().getColIni();
			// r <= g.length is tested first, so g[0] is never read when the grid has no rows;
			// fields outside the grid are dropped.
			if (r > 0 && r <= g.length && c > 0 && c <= g[0].length)
				g[r - 1][c - 1] = vf;
		}
		return g;
	}

	/**
	 * Indica se il campo si vede in video (non nascosto, abilitato e senza DSPATR(ND) attivo)
	 * 
	 * @param vf campo
	 * @return boolean
	 */
	public static boolean isVisible(VideoField vf) {
		VideoAttribute nd = vf.getAttributes().get(VideoAttributeType.FIELD_NOT_DISPLAYED);
		return vf.isFieldEnabled() && vf.getScope() != VideoFieldScope.HIDDEN && (nd == null || !nd.isActive());
	}

	/**
	 * Testo del video: una stringa per riga, i valori dei campi visibili alle loro colonne
	 * 
	 * @param record record attivo
	 * @return righe del video senza gli spazi finali
	 */
	public static String[] getVideoText(VideoRecord record) {
		VideoField[][] g = getVideoFields(record);
		String[] lines = new String[g.length];
		for (int i = 0; i < g.length; i++) {
			char[] row = new char[g[i].length];
			Arrays.fill(row, ' ');
			for (int j = 0; j < g[i].length; j++) {
				// Hidden, disabled or non-displayed fields leave blanks at their columns.
				if (g[i][j] == null || !isVisible(g[i][j]))
					continue;
				String v = g[i][j].getFieldValue();
				// Values are cut at the end of the row; where fields overlap, the one further
				// right overwrites.
				for (int k = 0; k < v.length() && j + k < row.length; k++)
					row[j + k] = v.charAt(k);
			}
			// Trailing blanks are dropped, so an empty row becomes an empty string.
			lines[i] = new String(row).stripTrailing();
		}
		return lines;
	}
}
