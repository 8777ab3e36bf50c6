/*
 * Starts a client session: sets the shared client type to CLIENT first, then builds IntView with
 * the given session number and credentials.
 */
package com.pelladex.intview.manager.startup;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.video.IntViewEnvironment;

public class IntViewClnStrInt{
	
	public IntViewClnStrInt(int sessionNo, String user, String pwd){
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		new IntView(sessionNo, user, pwd);
	}
	
	
}
