package com.pelladex.intview.listeners;

import com.pelladex.intview.events.TaskEvent;

import java.util.EventListener;

/**
 * Riceve gli eventi dei task schedulati.
 */
public interface TaskListener extends EventListener {

	public void handleTaskEvent(TaskEvent te);
}
