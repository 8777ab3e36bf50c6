/*
 * Hosts an SWT Browser that loads an HTML editor page and exchanges its text through the
 * JavaScript functions setContent and getContent. Text set before the page finishes loading is
 * kept in contentText and pushed when the progress listener reports completion. Later setText
 * calls reach the page directly. The desktop client loads the page from a classpath resource or
 * from lib/www under the working directory; other client types load a fixed server path.
 */
package com.pelladex.intview.editor;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class HTMLEditorWeb extends Composite {
	
	private final Browser innerBrowser;
	private String contentText = null;
	private boolean loaded = false;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public HTMLEditorWeb(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout(1, false));
		
		innerBrowser = new Browser(this, SWT.NONE);

		try {
			initBrowser();
		} catch (MalformedURLException e) {
			  throw new RuntimeException(e);
		}
	}

	private void initBrowser() throws MalformedURLException {
		innerBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// When the classpath has no such resource, falls back to lib/www/index.html under the
		// current working directory, which new File("") resolves to through toURI.
		URL url_file  = this.getClass().getClassLoader().getResource("www/index.html");

    	if (url_file == null) {
        	
    		File f = new File("");
    		Path p = Paths.get(f.toURI()).resolve("lib").resolve("www").resolve("index.html");
    		url_file = p.toFile().toURI().toURL();

    	}

    	// Only the CLIENT type uses the file URL. Every other client type loads the page by a path
    	// relative to the server.
    	if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
    		innerBrowser.setUrl(url_file.toString());
    	} else {
    		innerBrowser.setUrl("/static/index.html");
    	}
    	
		innerBrowser.addProgressListener(new ProgressListener() {

			@Override
			public void completed(ProgressEvent event) {
				// loaded must be set before setText runs, so that the stored text is actually
				// executed. If setText was never called, contentText is null and the page receives
				// an empty string.
				loaded = true;
				setText(contentText);
			}

			@Override
			public void changed(ProgressEvent event) {
				// NOOP
			}

		});
	}	

	
	
	/**
	 * Line ends (CR and LF) are removed, backslashes and single quotes become html entities because
	 * the text is spliced inside a single-quoted JavaScript string literal; null becomes empty.
	 */
	public void setText(String text) {
		contentText = text == null ? "" : text.replace("\r", "").replace("\n", "").replace("\\", "&#92;").replace("'", "&apos;");
		if (loaded) {
			innerBrowser.execute("setContent('" + contentText + "');");
		}
	}
	
	/**
	 * Reads the content synchronously through evaluate. A null result yields an empty string, and
	 * newlines are removed, matching the line-end stripping in setText.
	 */
	public String getText() {
		String content = "";

		content = (String)innerBrowser.evaluate("return getContent();");
		
		if (content != null) {
			return content.replaceAll("\n", "");
		} else {
			return "";
		}

	}

}
