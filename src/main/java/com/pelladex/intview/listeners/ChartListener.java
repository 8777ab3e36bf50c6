package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ChartEvent;

import java.util.EventListener;

/**
 * Riceve i grafici arrivati da AS400.
 */
public interface ChartListener extends EventListener {

	public void showChart(ChartEvent ce);
}
