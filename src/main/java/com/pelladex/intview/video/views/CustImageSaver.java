package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Salvataggio di una copia dell'immagine visualizzata in un file scelto dall'utente.
 */
public class CustImageSaver {
	private Shell shell = null;

	public CustImageSaver(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Chiede il file di destinazione e vi copia l'immagine
	 * @param fInp File immagine
	 * @return true se salvata
	 */
	public boolean saveImg(File fInp) {
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		fd.setText(Messages.getString("text.video.saveimg"));
		fd.setFileName(fInp.getName());
		// The dialog asks before overwriting; REPLACE_EXISTING then lets the copy replace the
		// confirmed file.
		fd.setOverwrite(true);
		String out = fd.open();
		// null means the dialog was cancelled.
		if (out == null)
			return false;
		try {
			Files.copy(fInp.toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			// Copy errors are shown to the user and reported as false, never thrown.
			new IntViewErrorMessage(shell).open(new VideoException(ExceptionType.ERROR, Messages.getString("error.video.imgsaveerr"), e));
			return false;
		}
	}
}
