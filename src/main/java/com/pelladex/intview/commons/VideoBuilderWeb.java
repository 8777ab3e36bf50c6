/*
 * Static helpers for SWT widgets in the web client. Most are fixed answers or no-ops: the client
 * area is unbounded, the border and close calls do nothing, the key code passes through and
 * opening a file always fails. Two do real work: one sums control locations up the parent chain,
 * and one pads the trim the widget computes.
 */
package com.pelladex.intview.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class VideoBuilderWeb {
	
	public static final int TOOL_STYLE = SWT.NONE;
	public static final int CUST_BUTTON_SEL_LIST = 15;
	public static final int MOUSE_HOVER_EVENT = 3;

	
	/**
	 * Adds each control's location, which is relative to its parent, to a running total until
	 * getParent returns null. For example, a control at (5,3) inside a composite at (10,20) inside
	 * a shell at (100,50) yields {115,73}.
	 */
	public static int[] getControlPosition(Control control) {
		
		int[] xy = new int[2];
		
		Control c = control;
		Point pLoc;

		while (c != null) {
			
			pLoc = c.getLocation();
			
			xy[0] += pLoc.x;
			xy[1] += pLoc.y;
			c = c.getParent();
		}
		
		return xy;
		
	}

	/**
	 * The shell argument is ignored, and the area always starts at 0,0 with the largest int width
	 * and height.
	 */
	public static Rectangle getClientArea (Shell shell) {
		return new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	public static void setWidgetBorder(Widget wid) throws Exception {
	}

	
	public static boolean checkKeypadDecimal(VerifyEvent ve) {
		
		return ve.text.endsWith(".");
		
	}

	public static int cnvNullKeyCode(int keyCode) {
		
		return keyCode;
		
	}
	
	public static void closeApp (int status) {
		
	}
	
	/**
	 * For example, a trim of 100 by 20 becomes 122 by 22 for a Combo, while any other scrollable
	 * gets only the extra 2 in height.
	 */
	public static Rectangle computeTrim (Scrollable s , int x, int y, int w, int h) {

		Rectangle r = s.computeTrim(x, y, w, h);
		
		if (s instanceof Combo) {
			r.width +=22;
		}
		
		r.height +=2;
		
		return r;
		
	}
	
	/***************************************************************************
	 *
	 * openFile
	 *
	 * Description: Opening files is not supported here; always returns false
	 *
	 ****************************************************************************
	 */
	public static boolean openFile(String pFOpen) {

		return false;

	}
	
}
