package com.pelladex.intview.enums;

/**
 * Chart kinds the host can ask for in a chart header.
 */
public enum ChartType {
	/**
	 * Declaration order fixes each constant's ordinal.
	 */
	BAR,
	LINE,
	SCATTER,
	AREA,
	PIE,
	DIFFERENCE,
	BUBBLE
}
