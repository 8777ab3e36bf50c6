/*
 * Registers the web client's single entry point with the RAP application. Requests to /iw start
 * IntViewWebStr, and the page title and the loading text are set through webclient properties.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.manager.startup.IntViewWebStr;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rap.rwt.application.Application;
import org.eclipse.rap.rwt.application.ApplicationConfiguration;

/**
 * Configurazione classe iniziale per l'applicazione Web
 *
 */
public class IntViewConfigurationWeb implements ApplicationConfiguration {

	@Override
	public void configure(final Application application) {
		Map<String, String> properties = new HashMap<>();
		properties.put("org.eclipse.rap.rwt.webclient.pageTitle", "Vela IntView Web client V. 3.0.0");
		properties.put("org.eclipse.rap.rwt.webclient.bodyHtml", "<big>Caricamento applicazione<big>");
		application.addEntryPoint("/iw", IntViewWebStr.class, properties);
		// SWT_COMPATIBILITY mode lets the entry point run blocking SWT event loops, as a desktop
		// SWT program does.
		application.setOperationMode(Application.OperationMode.SWT_COMPATIBILITY);
	}
}
