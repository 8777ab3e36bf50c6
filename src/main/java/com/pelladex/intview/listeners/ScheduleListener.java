package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ScheduleEvent;

import java.util.EventListener;

/**
 * Riceve gli eventi dello schedulatore.
 */
public interface ScheduleListener extends EventListener {

	public void handleScheduleEvent(ScheduleEvent se);
}
