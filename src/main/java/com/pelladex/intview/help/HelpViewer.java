package com.pelladex.intview.help;

import com.pelladex.intview.commons.Messages;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra dell'aiuto in linea: mostra il testo della voce oppure, se la voce non ha testo,
 * il suo file di aiuto (pagina html) in un browser.
 */
public class HelpViewer {

	/* Segnaposto della cartella dei file di aiuto nei percorsi di ivfieldhelp */
	public static final String HELP_PATH_VAR = "$ENV_HELP_FILES_PATH$"; //$NON-NLS-1$

	private final Shell parent;

	/**
	 * Costruttore
	 * @param parent	shell della videata
	 */
	public HelpViewer(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Apre la finestra dell'aiuto
	 * 
	 * @param ho		voce dell'aiuto
	 * @param helpPath	cartella dei file di aiuto (env.help.file.path)
	 * @return Shell	finestra aperta
	 */
	public Shell open(HelpObj ho, String helpPath) {
		Shell shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setText(Messages.getString("default.help")); //$NON-NLS-1$
		shell.setImage(parent.getImage());
		shell.setLayout(new FillLayout());
		if (ho.getHelpText() != null) {
			new Text(shell, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL).setText(ho.getHelpText());
		} else {
			// GenerateHelp separa la cartella dal nome con '\'
			String f = ho.getHelpFile().replace(HELP_PATH_VAR, helpPath == null ? "" : helpPath).replace('\\', '/'); //$NON-NLS-1$
			new Browser(shell, SWT.NONE).setUrl(new File(f).toURI().toString());
		}
		shell.setSize(640, 480);
		shell.open();
		return shell;
	}
}
