package com.pelladex.intview.enums;

/**
 * Kinds of message received on the control channel; each one is shown with its own icon.
 */
public enum ControlBufferType {
	/**
	 * Matched by name against a TYPE_LEN (12) character field, so a new name must fit in 12
	 * characters.
	 */
	MSG_INFO,
	MSG_WARNING,
	MSG_ERROR
}
