package com.pelladex.intview.listeners;

import com.pelladex.intview.events.PostEvent;

import java.util.EventListener;

/**
 * Riceve gli invii (post) di un video.
 */
public interface PostListener extends EventListener {

	public void videoPost(PostEvent pe);
}
