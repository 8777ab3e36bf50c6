package com.pelladex.intview.enums;

/**
 * Severity of a scheduler event, which sets its colour in the log.
 */
public enum ScheduleEventType {
	/**
	 * Same three severities as ExceptionType, but a separate type.
	 */
	INFO,
	WARNING,
	ERROR
}
