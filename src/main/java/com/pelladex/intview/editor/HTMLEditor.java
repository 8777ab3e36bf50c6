package com.pelladex.intview.editor;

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
 * Editor html del client desktop (gemello di HTMLEditorWeb): la pagina www/index.html e' letta
 * dal classpath (anche dentro un jar) e data al browser come testo.
 */
public class HTMLEditor extends Composite {

	private final Browser innerBrowser;
	private String contentText = null;
	private boolean loaded = false;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public HTMLEditor(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout(1, false));

		innerBrowser = new Browser(this, SWT.NONE);
		innerBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Il testo impostato prima della fine del caricamento e' passato alla pagina dopo
		innerBrowser.addProgressListener(ProgressListener.completedAdapter(event -> {
			loaded = true;
			setText(contentText);
		}));
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("www/index.html")) { //$NON-NLS-1$
			// The page is passed as content, not as a URL, read whole as UTF-8.
			innerBrowser.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Come in HTMLEditorWeb il testo va in una stringa JavaScript tra apici: via gli a capo (CR e LF),
	 * barre rovesciate e apici come entita' html; null vale vuoto.
	 */
	public void setText(String text) {
		// Example: a'b\c becomes a&apos;b&#92;c, which cannot end the quoted argument of
		// setContent.
		contentText = text == null ? "" : text.replace("\r", "").replace("\n", "").replace("\\", "&#92;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// Before loading ends only contentText is kept. The completion listener sends it later.
		if (loaded) {
			innerBrowser.execute("setContent('" + contentText + "');"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Testo della pagina, senza a capo (vuoto se la pagina non e' caricata)
	 */
	public String getText() {
		String content = (String) innerBrowser.evaluate("return getContent();"); //$NON-NLS-1$
		// Only LF is removed here. A null result from the page gives an empty string.
		return content == null ? "" : content.replaceAll("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
