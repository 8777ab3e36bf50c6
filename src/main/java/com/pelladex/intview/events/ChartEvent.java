package com.pelladex.intview.events;

import com.pelladex.intview.chart.AS400Chart;

import java.util.EventObject;

/**
 * Evento di arrivo di un nuovo grafico da AS400: la sorgente e' il grafico da mostrare.
 */
public class ChartEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore
	 * @param chart		grafico arrivato
	 */
	public ChartEvent(AS400Chart chart) {
		// EventObject rejects a null source, so chart must not be null.
		super(chart);
	}

	/**
	 * @return	AS400Chart	grafico da mostrare
	 */
	public AS400Chart getChart() {
		// The source is always the AS400Chart given to the constructor, so this cast cannot fail.
		return (AS400Chart) getSource();
	}
}
