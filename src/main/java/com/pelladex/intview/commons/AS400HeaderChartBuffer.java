package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ChartType;

/**
 * Testata di un grafico (messaggio HEADER): dopo il tipo di messaggio
 * <ul>
 * <li>tipo di grafico (10, nome di ChartType: BAR, LINE, PIE...)</li>
 * <li>titolo (50)</li>
 * <li>titolo dell'asse X (30)</li>
 * <li>titolo dell'asse Y (30)</li>
 * <li>numero delle serie (3)</li>
 * <li>numero dei valori di ogni serie (3)</li>
 * </ul>
 */
public class AS400HeaderChartBuffer extends AS400GenericChartBuffer {

	public static final int CHART_TYPE_LEN = 10;
	public static final int TITLE_LEN = 50;
	public static final int AXIS_TITLE_LEN = 30;
	public static final int NUM_LEN = 3;

	/**
	 * Offsets: title 25, X title 75, Y title 105, series count 135, values count 138.
	 */
	private static final int TITLE_POS = TYPE_LEN + CHART_TYPE_LEN;
	private static final int XTITLE_POS = TITLE_POS + TITLE_LEN;
	private static final int YTITLE_POS = XTITLE_POS + AXIS_TITLE_LEN;
	private static final int SERIES_POS = YTITLE_POS + AXIS_TITLE_LEN;

	public ChartType getType() {
		// Enum valueOf throws IllegalArgumentException for a name that ChartType does not define.
		return ChartType.valueOf(getField(TYPE_LEN, CHART_TYPE_LEN));
	}

	public String getTitle() {
		return getField(TITLE_POS, TITLE_LEN);
	}

	public String getXTitle() {
		return getField(XTITLE_POS, AXIS_TITLE_LEN);
	}

	public String getYTitle() {
		return getField(YTITLE_POS, AXIS_TITLE_LEN);
	}

	public int getNumOfSeries() {
		return getInt(SERIES_POS, NUM_LEN);
	}

	public int getNumOfElements() {
		// The values count follows the series count, at characters 138 to 140.
		return getInt(SERIES_POS + NUM_LEN, NUM_LEN);
	}
}
