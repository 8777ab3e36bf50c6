package com.pelladex.intview.manager.startup;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.video.IntViewEnvironment;

import org.eclipse.rap.rwt.application.EntryPoint;
import org.eclipse.rap.rwt.service.ServerPushSession;

/**
 * RAP entry point: each web session gets its own call to createUI.
 */
public class IntViewWebStr implements EntryPoint {

	@Override
	public int createUI() {
		// These static flags are set before IntView is built, so it starts with the web settings.
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.WEB;
		IntViewEnvironment.ONLINE_VIDEO_EVENT = false;
		IntViewEnvironment.COMMAND_BUTTONS_PREFIX = false;
		// The host's messages arrive on another thread: RAP delivers them without waiting for the browser.
		new ServerPushSession().start();
		new IntView(1, null, null);
		// createUI returns 0 right after IntView is constructed.
		return 0;
	}
	

}
