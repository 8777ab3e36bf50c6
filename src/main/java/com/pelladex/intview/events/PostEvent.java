package com.pelladex.intview.events;

import com.pelladex.intview.enums.AS400PostType;

import java.util.EventObject;

/**
 * Invio (post) di un video verso AS400.
 */
public class PostEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * tipo di invio
	 */
	private AS400PostType postType = null;

	/**
	 * Costruttore
	 * @param source	sorgente dell'evento
	 * @param postType	tipo di invio
	 */
	public PostEvent(Object source, AS400PostType postType) {
		// A null source throws IllegalArgumentException.
		super(source);
		// SUBFILE_POST pages locally, and any other type goes to the host.
		this.postType = postType;
	}

	public AS400PostType getPostType() {
		return postType;
	}
}
