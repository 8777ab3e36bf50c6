package com.pelladex.intview.layout;

import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoCoordinate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * Layout a griglia del video: ogni controllo e' posto alla riga e colonna delle sue
 * coordinate ({@link IntViewLayoutData}). La griglia occupa l'area disponibile, ma non scende mai
 * sotto la misura di un carattere del font del video.
 * 
 * @see IntViewLayoutFixed
 */
public class IntViewLayout extends Layout {
	/* Righe e colonne del video */
	protected int rows = 0, cols = 0;
	/* Font del video (null = quello del composite) */
	protected Font font = null;

	public IntViewLayout(int rows, int cols, Font font) {
		this.rows = rows;
		this.cols = cols;
		this.font = font;
	}

	/**
	 * Misura minima di una cella: larghezza e altezza di un carattere del font del video, con la
	 * spaziatura tra le righe
	 * 
	 * @param composite Composite
	 * @return int[] {larghezza, altezza}
	 */
	protected int[] getCell(Composite composite) {
		int[] wh = UnitConverter.getDefaultWidthAndHeight(composite, font);
		return new int[] { Math.max(wh[0], 1), wh[1] + IntViewEnvironment.VIDEO_ROW_SPACING };
	}

	/**
	 * Misura di una cella in cui i controlli di una riga hanno la loro altezza naturale
	 * 
	 * @param composite Composite
	 * @return int[] {larghezza, altezza}
	 */
	protected int[] getPreferredCell(Composite composite) {
		int[] cell = getCell(composite);
		for (Control c : composite.getChildren()) {
			Object o = c.getLayoutData();
			if (o instanceof IntViewLayoutData && !((IntViewLayoutData) o).isForcedFont()
					&& ((IntViewLayoutData) o).getCoordinate().getNumOfRows() <= 1)
				cell[1] = Math.max(cell[1], c.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + IntViewEnvironment.VIDEO_ROW_SPACING);
		}
		return cell;
	}

	/**
	 * Misura di una cella per l'area disponibile: la griglia occupa tutta l'area, ma le celle non
	 * scendono sotto la misura di un carattere
	 * 
	 * @param composite Composite
	 * @return int[] {larghezza, altezza}
	 */
	protected int[] fitCell(Composite composite) {
		int[] cell = getCell(composite);
		Rectangle area = composite.getClientArea();
		return new int[] { Math.max(cell[0], (area.width - 2 * IntViewEnvironment.VIDEO_MARGIN) / Math.max(cols, 1)),
				Math.max(cell[1], area.height / Math.max(rows, 1)) };
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int[] cell = getPreferredCell(composite);
		int w = cell[0] * cols + 2 * IntViewEnvironment.VIDEO_MARGIN;
		int h = cell[1] * rows;
		// I controlli che escono dalla griglia allargano l'area
		for (Control c : composite.getChildren()) {
			Rectangle r = place(c, cell);
			if (r != null) {
				w = Math.max(w, r.x + r.width);
				h = Math.max(h, r.y + r.height);
			}
		}
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		int[] cell = fitCell(composite);
		for (Control c : composite.getChildren()) {
			Rectangle r = place(c, cell);
			if (r != null)
				c.setBounds(r);
		}
	}

	/**
	 * Posizione del controllo nella griglia
	 * 
	 * @param c Control
	 * @param cell int[] misura della cella
	 * @return Rectangle, null se il controllo non ha dati di posizionamento
	 */
	protected Rectangle place(Control c, int[] cell) {
		if (!(c.getLayoutData() instanceof IntViewLayoutData))
			return null;
		IntViewLayoutData d = (IntViewLayoutData) c.getLayoutData();
		VideoCoordinate vc = d.getCoordinate();
		int x = IntViewEnvironment.VIDEO_MARGIN + (Math.max(vc.getColIni(), 1) - 1) * cell[0];
		int y = (Math.max(vc.getRowIni(), 1) - 1) * cell[1];
		Point p = null;
		int w = vc.getNumOfCols() * cell[0];
		// I campi di input hanno bordi: mezzo carattere in piu'; sul web anche il margine interno del campo
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB && c instanceof Text)
			w = ((Text) c).computeTrim(0, 0, w + cell[0] / 2, 0).width;
		else if (!(c instanceof Label))
			w += cell[0] / 2 + 4;
		// Liste e controlli composti non vanno sotto la loro larghezza naturale (freccia compresa)
		if (d.isDefaultWidth() || !(c instanceof Label || c instanceof Text)) {
			p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			w = d.isDefaultWidth() ? p.x : Math.max(w, p.x);
		}
		int h = Math.max(vc.getNumOfRows(), 1) * cell[1] - IntViewEnvironment.VIDEO_ROW_SPACING;
		if (d.isForcedFont())
			h = (p != null ? p : c.computeSize(SWT.DEFAULT, SWT.DEFAULT)).y;
		return new Rectangle(x, y, w, h);
	}
}
