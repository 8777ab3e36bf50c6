package com.pelladex.intview.enums;

/**
 * Kind of post a video record signals to its listeners. A SUBFILE_POST only pages the subfile
 * already loaded, so the current video is reloaded and rebuilt without going back to the host.
 */
public enum AS400PostType {
	NORMAL_POST,
	/**
	 * Only this kind reloads the current video locally.
	 */
	SUBFILE_POST
}
