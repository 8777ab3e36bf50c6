package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Salvataggio dei valori attuali dei campi di input del record attivo come valori predefiniti:
 * nel file XML di proprieta' ~/intview/defaults/&lt;file video&gt;.xml, con chiave
 * &lt;record&gt;.&lt;campo&gt;; i valori gia' salvati degli altri record restano.
 */
public class DefaultsHandler extends ExportHandler {

	/* Cartella dei valori predefiniti, nella cartella di IntView */
	public static final String DEFAULTS_DIR = "defaults"; //$NON-NLS-1$

	@Override
	public boolean export() throws IntViewException {
		VideoRecord record = token.getRecord();
		// With no active record nothing is saved, and false is returned instead of an error.
		if (record == null)
			return false;
		File f = new File(new File(new File(System.getProperty("user.home"), IntView.INTVIEW_DIR), DEFAULTS_DIR), //$NON-NLS-1$
				record.getFather().getVideoName() + ".xml"); //$NON-NLS-1$
		try {
			Properties p = new Properties();
			// Existing values are read first, so keys of other records survive the rewrite; a
			// missing file starts empty.
			if (f.isFile())
				try (InputStream is = new FileInputStream(f)) {
					p.loadFromXML(is);
				}
			// Only enabled input and input/output fields are stored; other scopes never become
			// defaults.
			for (VideoField vf : record.getFields())
				if ((vf.getScope() == VideoFieldScope.IO || vf.getScope() == VideoFieldScope.INPUT) && vf.isFieldEnabled())
					p.setProperty(record.getRecordName() + "." + vf.getFieldName(), vf.getFieldValue(false)); //$NON-NLS-1$
			// Creates the defaults folder on the first save; the file is then rewritten whole.
			f.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(f)) {
				p.storeToXML(os, record.getFather().getVideoName());
			}
			return true;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.savedft"), e);//$NON-NLS-1$
		}
	}
}
