/*
 * Sends a pending export to the HTTP response for both GET and POST. The servlet looks up an
 * ExportHandlerWeb stored in the session under "iwexport", sets the content type and
 * Content-Disposition from it, hands the response output stream to the handler's token and then
 * runs the export. If the attribute is missing or of another type, nothing is written.
 */
package com.pelladex.intview.websupport;

import com.pelladex.intview.exports.ExportHandlerWeb;
import com.pelladex.intview.exports.ExportToken;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportServlet extends HttpServlet {

	private static final long serialVersionUID = -1253396396644439927L;

	public ExportServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doOperation(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doOperation(req, resp);
	}
	
	private void doOperation(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Object o = req.getSession().getAttribute("iwexport");
		if(o == null) return;
		if(!(o instanceof ExportHandlerWeb)) return;

		ExportHandlerWeb ehw = (ExportHandlerWeb)o;
		// Headers are set before the output stream is fetched and written to, so they still reach
		// the client.
		resp.setContentType(ehw.getContentType());
		resp.setHeader("Content-Disposition", ehw.getContentDisposition());
		
		ExportToken et = ehw.getToken();
		// Without a token the response carries only the headers and an empty body.
		if(et == null) return; 
		
		et.setStream(resp.getOutputStream());

		// Export failures are only printed, so the client may receive a partial file.
		try {
			ehw.export();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
