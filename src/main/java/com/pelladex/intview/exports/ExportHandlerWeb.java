package com.pelladex.intview.exports;

/**
 * Esportazione scaricata dal client web: ExportDialog la mette nella sessione ("iwexport") e
 * ExportServlet la esegue sulla risposta, con il tipo e il nome del file indicati qui.
 */
public abstract class ExportHandlerWeb extends ExportHandler {

	/**
	 * Tipo MIME del file prodotto
	 * 
	 * @return String
	 */
	public abstract String getContentType();

	/**
	 * Intestazione Content-Disposition della risposta (allegato o in linea, con il nome del file)
	 * 
	 * @return String
	 */
	public abstract String getContentDisposition();
}
