package com.pelladex.intview.enums;

/**
 * Environment properties of a video. The order matters: when a field lies in the area of more
 * than one property, the first one in this order gives its custom manager.
 */
public enum EnvironmentPropertyType {
	/**
	 * Reordering these constants changes which property wins for overlapping fields.
	 */
	COMMAND,
	APPNAME,
	PGMTITLE,
	MESSAGE
}
