package com.pelladex.intview.enums;

/**
 * Where an environment property applies: NORMAL only outside windows, WINDOW only inside them.
 */
public enum EnvironmentVideoScope {
	/**
	 * Each property applies in exactly one of the two scopes.
	 */
	NORMAL,
	WINDOW
}
