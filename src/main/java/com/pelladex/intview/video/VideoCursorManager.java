package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.MoveCursorType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.VideoException;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Classe di utilita' per la gestione del virtual cursor
 * 
 */
public class VideoCursorManager {
	/**
	 * Metodo di gestione del movimento del virtual cursor
	 * 
	 * @param mct MoveCursorType Tipo di movimento da eseguire
	 * @param actWidg  Widget SWT con il fuoco
	 * @param vFlds VideoField[][] Campi della videata corrente
	 * @throws VideoException
	 */
	public static synchronized void moveCursor(MoveCursorType mct,
			Widget actWidg, VideoField[][] vFlds) throws VideoException {
		// A null widget, a null field grid or a widget that is not an SWT Control leaves the focus
		// unchanged.
		if (actWidg == null)
			return;
		if (vFlds == null)
			return;

		if (!(actWidg instanceof Control))
			return;

		// Only ROW_DOWN moves the cursor; every other movement type leaves the focus where it is.
		switch (mct) {
		case ROW_DOWN:
			moveForward((Control) actWidg, vFlds);
			break;
		}
	}

	/**
	 * Metodo per la gestione dell'avanzamento sui campi della videata
	 * 
	 * @param actWidg Widget SWT con il fuoco
	 * @param vFlds VideoField[][] Campi della videata corrente
	 * @throws VideoException
	 */
	private static void moveForward(Control actWidg, VideoField[][] vFlds)
			throws VideoException {
		try {
			/* Ottengo il composite padre del campo */
			actWidg = VideoBuilder.getVideoComposite(actWidg);

			boolean foundW = false;
			boolean managed = false;
			/*
			 * Il ciclo esterno viene fatto con x = 2 per permettere in caso il
			 * campo corrente sia l'ultimo della videata di ricominciare il
			 * posizionamento a partire dal primo campo della videata
			 */
			for (int x = 0; x < 2; x++) {
				for (int i = 0; i < vFlds.length; i++) {
					for (int j = 0; j < vFlds[i].length; j++) {
						if (vFlds[i][j] != null
								&& (vFlds[i][j].getScope() == VideoFieldScope.IO || vFlds[i][j]
										.getScope() == VideoFieldScope.INPUT)
								&& vFlds[i][j].getCustomWidgetAttached() != null
								&& vFlds[i][j].getCustomWidgetAttached()
										.getInternalWidget() != null
								&& vFlds[i][j].getCustomWidgetAttached()
										.getInternalWidget().isVisible()) {
							// Focus goes to the first eligible field after the matched one. On the
							// second pass, focus goes to the first eligible field of the screen.
							// This covers both the last field and a focused widget not found among
							// the fields.
							if (foundW || x == 1) {
								vFlds[i][j].getCustomWidgetAttached()
										.getInternalWidget().setFocus();
								managed = true;
								return;
							}
							// The match is against the composite from
							// VideoBuilder.getVideoComposite, not the raw focused widget.
							foundW = vFlds[i][j].getCustomWidgetAttached().getInternalWidget() == actWidg;
							// The break only ends the current row. foundW stays true, so the first
							// eligible field of a later row gets the focus.
							if (foundW)
								break;
						}
					}
				}
				if (managed)
					return;
			}
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR,
					Messages.getString("text.video.virtcurserr"), e);
		}
	}
}
