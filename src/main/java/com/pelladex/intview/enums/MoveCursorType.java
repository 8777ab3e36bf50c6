package com.pelladex.intview.enums;

/**
 * Movements of the virtual cursor on a video.
 */
public enum MoveCursorType {
	/**
	 * Only a one-row downward move is defined.
	 */
	ROW_DOWN
}
