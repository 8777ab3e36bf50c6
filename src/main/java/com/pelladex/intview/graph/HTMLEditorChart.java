package com.pelladex.intview.graph;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Browser con la pagina dei grafici (www/chart.html, letta dal classpath): disegna il grafico del
 * tipo indicato da setSito (pie, gauge, barre, linea, stacked, time) con i dati JSON di
 * setPassaDati (vedi TestSqlEditor).
 */
public class HTMLEditorChart extends Composite {

	private final Browser innerBrowser;
	private String sito = null;
	private String passaDati = null;
	private boolean loaded = false;

	/**
	 * Costruttore
	 * @param parent
	 * @param style
	 */
	public HTMLEditorChart(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout(1, false));
		innerBrowser = new Browser(this, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// misura preferita del grafico (il browser da solo ne chiede una minima)
		gd.widthHint = 800;
		gd.heightHint = 450;
		innerBrowser.setLayoutData(gd);
		// I dati arrivati prima della fine del caricamento sono disegnati dopo
		innerBrowser.addProgressListener(ProgressListener.completedAdapter(event -> {
			loaded = true;
			draw();
		}));
		// The page is read as UTF-8 and set as the browser's text.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("www/chart.html")) { //$NON-NLS-1$
			innerBrowser.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tipo di grafico da disegnare con i prossimi dati
	 */
	public void setSito(String sito) {
		// The type does not redraw by itself. It is used with the next data.
		this.sito = sito;
	}

	/**
	 * Dati JSON del grafico: lo disegna
	 */
	public void setPassaDati(String passaDati) {
		this.passaDati = passaDati;
		draw();
	}

	private void draw() {
		// Nothing is drawn until the page has loaded and data has been given. Each call redraws
		// with the latest type and data, for example draw('pie', '...').
		if (loaded && passaDati != null)
			innerBrowser.execute("draw(" + jsString(sito) + ", " + jsString(passaDati) + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/* Stringa JavaScript tra apici */
	private static String jsString(String s) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again. CR is dropped and LF becomes \n, so "it's" gives 'it\'s' and null gives null.
		return s == null ? "null" : "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "") + "'"; //$NON-NLS-1$
	}
}
