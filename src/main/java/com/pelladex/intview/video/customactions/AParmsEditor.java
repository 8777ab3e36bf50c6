package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Editor dei parametri delle azioni fatti di soli testi separati da ";" (il primo obbligatorio,
 * l'ultimo puo' contenere ";"). Usato da {@link ASql}, {@link ATxt}, {@link AEdit} e {@link ADocu}.
 */
public class AParmsEditor extends GenericCustomActionEditor {

	/**
	 * labels and multiLine are parallel arrays: one label, one flag and one text per parameter.
	 */
	private final String[] labels;
	private final boolean[] multiLine;
	private Text[] texts = null;
	private Canvas cBase = null;

	/**
	 * @param labels chiavi dei messaggi delle etichette, una per parametro
	 * @param multiLine true per i parametri su piu' righe
	 */
	public AParmsEditor(String[] labels, boolean[] multiLine) {
		this.labels = labels;
		this.multiLine = multiLine;
	}

	@Override
	/**{@inheritDoc}*/
	public boolean check() {
		// Only the first parameter is required. load must have run first, since it creates texts.
		if (!texts[0].getText().trim().isEmpty())
			return true;
		texts[0].setFocus();
		MessageBox mb = new MessageBox(cBase.getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setMessage(String.format(Messages.getString("message.video.parmreq"), Messages.getString(labels[0])));
		mb.setText(Messages.getString("default.warning"));
		mb.open();
		return false;
	}

	@Override
	/**{@inheritDoc}*/
	public void load(Composite father, String value) {
		cBase = new Canvas(father, SWT.NONE);
		cBase.setLayout(new GridLayout(2, false));
		texts = new Text[labels.length];
		// Splitting with labels.length as the limit leaves any extra ";" inside the last text.
		// Missing trailing parameters leave their texts empty.
		String[] s = (value == null) ? new String[0] : value.split(";", labels.length);
		for (int i = 0; i < labels.length; i++) {
			Label lab = new Label(cBase, SWT.NONE);
			lab.setText(Messages.getString(labels[i]));
			texts[i] = new Text(cBase, SWT.BORDER | (multiLine[i] ? SWT.MULTI | SWT.V_SCROLL | SWT.WRAP : SWT.SINGLE));
			GridData gd = new GridData();
			gd.widthHint = 400;
			if (multiLine[i])
				gd.heightHint = 80;
			texts[i].setLayoutData(gd);
			if (i < s.length)
				texts[i].setText(s[i]);
		}
	}

	@Override
	/**{@inheritDoc}*/
	public String save() {
		// Only the first value is trimmed. Every separator is always written, so positions survive
		// empty texts: "a" with two empty texts saves "a;;".
		StringBuilder sb = new StringBuilder(texts[0].getText().trim());
		for (int i = 1; i < texts.length; i++)
			sb.append(';').append(texts[i].getText());
		return sb.toString();
	}

	@Override
	/**{@inheritDoc}*/
	public void close() {
		try {
			// Errors while disposing are ignored, and a second call does nothing.
			if (cBase != null && !cBase.isDisposed()) cBase.dispose();
		} catch (Exception e) {}
	}
}
