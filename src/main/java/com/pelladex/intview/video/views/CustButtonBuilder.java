/*
 * Picks the button implementation for the running client type: CustButtonCli for the desktop
 * client, CustButtonWeb for web. Any other type leaves getCustButton returning null.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.video.IntViewEnvironment;

import org.eclipse.swt.widgets.Composite;

public class CustButtonBuilder
{
	private CustButtonBase bWidget=null;
	
	public CustButtonBuilder(Composite parent, int style)
	{
		switch(IntViewEnvironment.CLIENT_TYPE)
		{
			case CLIENT:
				bWidget=new CustButtonCli(parent, style);
				break;
			case WEB:
				bWidget=new CustButtonWeb(parent, style);
				break;
		}
	}

	public CustButtonBase getCustButton()
	{
		return bWidget;
	}
}
