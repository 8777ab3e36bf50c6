package com.pelladex.intview.layout;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

/**
 * Layout a griglia fissa: le celle hanno la misura di un carattere (le righe l'altezza naturale
 * dei controlli), qualunque sia l'area disponibile: il video si scorre dentro il suo contenitore.
 */
public class IntViewLayoutFixed extends IntViewLayout {

	public IntViewLayoutFixed(int rows, int cols, Font font) {
		super(rows, cols, font);
	}

	@Override
	protected int[] fitCell(Composite composite) {
		return getPreferredCell(composite);
	}
}
