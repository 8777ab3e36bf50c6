/*
 * Builds a child window with a top toolbar, a main canvas for panel content, a command toolbar and
 * a message label. In WEB mode the canvas sits in a scrolled composite inside a vertical sash,
 * together with the toolbar and label; other modes stack all of them in the shell's one-column
 * grid. The shell is built in the constructor, so the getters return live widgets at once.
 * setSize() converts the panel's character-cell coordinates into pixel bounds, and both modes veto
 * Escape so it cannot close the window.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoCoordinate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class IntViewVideoWindow extends Dialog {
	private Shell dShell = null;
	private Canvas cMain = null;
	/**
	 * Style passed to the created shell; the Dialog superclass itself receives SWT.NONE.
	 */
	private int style = 0;
	private ToolBar tCmdButtons = null;
	private ToolBar tTopButtons = null;
	private Label lPgmMessages = null;
	private ScrolledComposite wrapper = null;

	/**
	 * Create a new dialog window.
	 * 
	 * @param parent
	 * @param style
	 */
	public IntViewVideoWindow(Shell parent, int style) {
		super(parent, SWT.NONE);
		this.style = style;
		buildShell();
	}

	private void buildShell() {
		dShell = new Shell(getParent(), style);
		dShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		dShell.setText(getText());

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		dShell.setLayout(layout);

		tTopButtons = new ToolBar(dShell, SWT.BORDER);
		tTopButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
			final SashForm sash = new SashForm(dShell, SWT.BORDER | SWT.VERTICAL);
			sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			sash.setLayout(new FillLayout());

			// The scrolled wrapper exists only in WEB mode, and setSize() touches it only in that
			// branch.
			wrapper = new ScrolledComposite(sash, SWT.H_SCROLL | SWT.V_SCROLL);
			cMain = new Canvas(wrapper, SWT.NONE);
			wrapper.setContent(cMain);
			wrapper.setExpandVertical(true);
			wrapper.setExpandHorizontal(true);
			sash.setBackgroundMode(SWT.INHERIT_FORCE);
			cMain.setBackgroundMode(SWT.INHERIT_DEFAULT);

			// Each resize recomputes the minimum size from the canvas's preferred size, so
			// scrollbars appear once the shell becomes smaller than the content.
			wrapper.addListener(SWT.Resize, (event) -> {
				wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));

			});
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			cMain.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			cMain.setLayout(layout);

			tCmdButtons = new ToolBar(sash, SWT.BORDER);
			tCmdButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			lPgmMessages = new Label(sash, SWT.BORDER);
			lPgmMessages.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			lPgmMessages.setToolTipText(Messages.getString("tooltip.manager.msgs"));

			// The canvas area gets 8/10 of the sash height, and the command toolbar and the
			// message label get 1/10 each.
			sash.setWeights(new int[] { 8, 1, 1 });
			/* Escape must not close the window */
			dShell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						// Clearing doit cancels the Escape traversal, which would otherwise close
						// the shell.
						e.doit = false;
					}
				}
			});
		} else {
			cMain = new Canvas(dShell, SWT.NONE);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			cMain.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			cMain.setLayout(layout);

			tCmdButtons = new ToolBar(dShell, SWT.BORDER);
			tCmdButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			lPgmMessages = new Label(dShell, SWT.BORDER);
			lPgmMessages.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			lPgmMessages.setToolTipText(Messages.getString("tooltip.manager.msgs"));

			/* Escape must not close the window */
			dShell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						e.doit = false;
					}
				}
			});
		}

	}

	protected Shell getDShell() {
		return dShell;
	}

	protected Canvas getCMain() {
		return cMain;
	}

	/**
	 * Set the size (width and height) based on dimensions from panel to be
	 * loaded.
	 * 
	 * @param wc
	 *            window coordinates
	 * @param fnt
	 *            panel font currently in use
	 */
	public void setSize(VideoCoordinate wc, Font fnt, int relX, int relY) {
		/* Initialize */
		int w, h, x, y;
		// wh holds the width and height in pixels of one character cell for fnt on the canvas.
		int[] wh = UnitConverter.getDefaultWidthAndHeight(cMain, fnt);

		/* Determine trims */
		int tm = 2;

		/* Determine width and height positions */
		w = wh[0] * (wc.getNumOfCols() + 2);
		h = wh[1] * wc.getNumOfRows();

		/* Add separator's dimension */
		int s = 3 * (wc.getNumOfRows() - 1);

		/* Add toobar's dimensions */
		h += tCmdButtons.getBounds().height + lPgmMessages.getBounds().height + tTopButtons.getBounds().height;

		/* Adjust dimensions if parent window origin is not 0 */
		x = relX + (wh[0] * wc.getColIni());
		// Offsets from the parent origin. With relX 10, colIni 5 and cell width 8, x = 50; with
		// rowIni 3 and cell height 16, y = relY + 48 + 6.
		y = relY + (wh[1] * wc.getRowIni()) + (3 * (wc.getRowIni() - 1));

		/* Add trims AND separators to shell dimensions */
		Rectangle rt = dShell.computeTrim(x, y, w + tm, h + tm + s);
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			// CLIENT mode uses the computed size plus 30 px of height. WEB mode ignores it and
			// uses the parent size minus 100 px per axis, then refreshes the scroll minimum.
			dShell.setBounds(x, y, rt.width, rt.height + 30);
		} else {
			dShell.setBounds(x, y, dShell.getParent().getBounds().width - 100, dShell.getParent().getBounds().height - 100);
			wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}

	public ToolBar getCmdButtons() {
		return tCmdButtons;
	}

	public ToolBar getTopButtons() {
		return tTopButtons;
	}

	public void setPgmMessage(String message) {
		lPgmMessages.setText(message);
	}
}
