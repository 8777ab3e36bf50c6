package com.pelladex.common.OLE;

import com.pelladex.intview.commons.Messages;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

/**
 * Visualizzatore dei file convertiti (PDF, Excel, Word, Tiff).
 * <p>
 * SWT su GTK non ha OLE: il file viene aperto con i programmi che la piattaforma
 * associa al suo tipo.
 * </p>
 */
public class OLEViewer {

	/** Modo: apertura con il programma predefinito del desktop */
	public static final int DESKTOP = 1;

	/** Modo: apertura con il programma registrato per l'estensione del file */
	public static final int PROGRAM = 2;

	private final int mode;

	/**
	 * Costruttore
	 * @param shell	shell padre (su GTK i programmi si aprono in finestre proprie)
	 * @param mode	{@link #DESKTOP} o {@link #PROGRAM}
	 */
	public OLEViewer(Shell shell, int mode) {
		this.mode = mode;
	}

	/**
	 * Apre il file nel programma associato.
	 * @param file	file da visualizzare
	 * @throws IOException	se il file non esiste o nessun programma lo puo' aprire
	 */
	public void open(File file) throws IOException {
		// A null or missing file is reported before any program is looked up.
		if (file == null || !file.exists())
			throw new IOException(String.format(Messages.getString("error.viewer.nofile"), file)); //$NON-NLS-1$
		boolean done = false;
		if (mode == PROGRAM) {
			String name = file.getName();
			// The extension is looked up with its dot ("report.pdf" gives ".pdf"). A name without
			// a dot finds no program.
			Program p = name.lastIndexOf('.') < 0 ? null : Program.findProgram(name.substring(name.lastIndexOf('.')));
			// done stays false when no program is registered or it cannot be started.
			done = p != null && p.execute(file.getAbsolutePath());
		} else
			done = Program.launch(file.getAbsolutePath());
		// Both ways end in the same exception when nothing was opened.
		if (!done)
			throw new IOException(String.format(Messages.getString("error.viewer.noprogram"), file.getName())); //$NON-NLS-1$
	}
}
