package com.pelladex.intview.websupport;

import com.pelladex.intview.video.IntViewConfigurationWeb;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.rap.rwt.application.ApplicationConfiguration;
import org.eclipse.rap.rwt.engine.RWTServlet;
import org.eclipse.rap.rwt.engine.RWTServletContextListener;

/**
 * Avvio del client web in Jetty: RAP con IntViewConfigurationWeb (punto di ingresso /iw),
 * ExportServlet accanto (/export) e le risorse che RAP scrive (rwt-resources) in una cartella
 * temporanea.<br>
 * Uso: IntViewWebServer [porta] (default 8080), con il solo SWT di RAP nel classpath.
 */
public class IntViewWebServer {

	public static void main(String[] args) throws Exception {
		// The port comes from the first argument, otherwise 8080; a non-numeric value throws
		// NumberFormatException. join keeps main blocked until the server stops.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}

	/**
	 * Avvia il server
	 * 
	 * @param port porta HTTP
	 * @return Server avviato
	 * @throws Exception
	 */
	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		// Sessions are required: ExportDialog and ExportServlet pass the export through the HTTP
		// session.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/"); //$NON-NLS-1$
		// RAP svuota la cartella all'arresto del server, poi la cancella l'uscita
		File res = Files.createTempDirectory("intviewweb").toFile(); //$NON-NLS-1$
		res.deleteOnExit();
		// RAP writes rwt-resources under this base, and the DefaultServlet serves them from there.
		ctx.setResourceBase(res.getPath());
		ctx.setInitParameter(ApplicationConfiguration.CONFIGURATION_PARAM, IntViewConfigurationWeb.class.getName());
		ctx.addEventListener(new RWTServletContextListener());
		ctx.addServlet(RWTServlet.class, "/iw"); //$NON-NLS-1$
		ctx.addServlet(ExportServlet.class, "/" + ExportDialog.SERVLET_PATH); //$NON-NLS-1$
		// The catch-all mapping serves the RAP resources; directory listings are off.
		ServletHolder dft = ctx.addServlet(DefaultServlet.class, "/"); //$NON-NLS-1$
		dft.setInitParameter("dirAllowed", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		server.setHandler(ctx);
		// Stopping at JVM shutdown lets RAP empty the folder, and deleteOnExit can remove only an
		// empty directory.
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}
}
