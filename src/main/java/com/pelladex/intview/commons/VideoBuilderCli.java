package com.pelladex.intview.commons;

import com.pelladex.intview.video.views.CustCComboCli;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Builder for the client that uses SWT.
 *
 * @see com.pelladex.intview.commons.VideoBuilder
 */
public class VideoBuilderCli {

    /**
     * The style for the swt toolbar.
     */
    public static final int TOOL_STYLE = SWT.TOOL;

    /**
     * Event type used for custom buttons selection in swt client.
     */
    public static final int CUST_BUTTON_SEL_LIST = 32;

    /**
     * Event type used for mouse hover in swt client.
     */
    public static final int MOUSE_HOVER_EVENT = SWT.MouseHover;

    public static int[] getControlPosition(Control control) {

        // Control x and y in swt client is only the current cursor position (that is the same where the control will be placed).
        int[] xy = new int[2];
        // The cursor location is read twice, so x and y could come from different moments if the
        // cursor moves between the calls.
        xy[0] = control.getDisplay().getCursorLocation().x;
        xy[1] = control.getDisplay().getCursorLocation().y;

        return xy;
    }

    public static Rectangle getClientArea(Shell shell) {

        final Display d = shell.getDisplay();
        Monitor ms[] = d.getMonitors();

        // With a single monitor, the display client area is used, which excludes areas such as
        // taskbars.
        if (ms.length == 1) {
            return d.getClientArea();
        }

        if (shell.getMonitor() != null) {
            Monitor m = shell.getMonitor();
            Rectangle r = m.getBounds();
            // The result is turned into an extent from the origin: width and height become the
            // right and bottom edges, and x and y become 0. For example, bounds (1920,0,1280,1024)
            // become (0,0,3200,1024).
            r.width = r.width + r.x;
            r.height = r.height + r.y;
            r.x = 0;
            r.y = 0;

            return r;
        }

        // Fallback when the shell reports no monitor.
        return shell.getClientArea();
    }

    /**
     * Sets widget border, some swt components doesn't haves a border set for more than one component (check box
     * and radio buttons for example)
     */
    public static void setWidgetBorder(final Widget wid) throws Exception {

        // Non-controls get no border and no error is raised.
        if (!(wid instanceof Control)) {
            return;
        }

        ((Control) wid).addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent e) {

                try {
                    if (!(e.widget instanceof Control)) {
                        return;
                    }

                    Control ctrl = (Control) e.widget;

                    if (!ctrl.isVisible()) {
                        return;
                    }

                    // Bounds are in parent coordinates, so the frame is drawn on the parent one
                    // pixel outside the control, dark on the top and left, light on the bottom and
                    // right.
                    Rectangle r = ctrl.getBounds();

                    // Each paint creates a GC, and it must be disposed to release the native
                    // handle. An exception before dispose is swallowed by the empty catch.
                    GC gc = new GC(ctrl.getParent());
                    gc.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
                    gc.drawLine(r.x - 1, r.y - 1, r.x + r.width, r.y - 1);
                    gc.drawLine(r.x - 1, r.y - 1, r.x - 1, r.y + r.height);
                    gc.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
                    gc.drawLine(r.x, r.y + r.height, r.x + r.width, r.y + r.height);
                    gc.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
                    gc.dispose();
                } catch (Exception e1) {
                }
            }
        });
    }

    /**
     * Checks whether the key is the keypad decimal key.
     */
    public static boolean checkKeypadDecimal(VerifyEvent ve) {

        // Compares against a fixed SWT key code constant for the keypad decimal key.
        if (ve.keyCode == SWT.KEYPAD_DECIMAL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Traverses to the next widget (field).
     */
    public static void traverseNext(Control text) {

        // For the custom combo, traversal starts from its inner text widget, because that is the
        // focusable child.
        if (text instanceof CustCComboCli) {
            CustCComboCli ccc = (CustCComboCli) text;
            ccc.getTextWidget().traverse(SWT.TRAVERSE_TAB_NEXT);
        } else {
            text.traverse(SWT.TRAVERSE_TAB_NEXT);
        }
    }

    /**
     * Traverses to the previous widget (field).
     */
    public static void traversePrv(Control text) {

        if (text instanceof CustCComboCli) {
            CustCComboCli ccc = (CustCComboCli) text;
            ccc.getTextWidget().traverse(SWT.TRAVERSE_TAB_PREVIOUS);
        } else {
            text.traverse(SWT.TRAVERSE_TAB_PREVIOUS);
        }
    }

    /**
     * Closes the application.
     */
    public static void closeApp(int status) {

        // Ends the JVM immediately, with no UI teardown.
        System.exit(status);
    }

    /**
     * Computes this scrollable trim.
     */
    public static Rectangle computeTrim(Scrollable s, int x, int y, int width, int height) {

        return s.computeTrim(x, y, width, height);
    }

    /**
     * Verticalbar accessor.
     */
    public static ScrollBar getVerticalBar(Composite comp) {

        return comp.getVerticalBar();
    }

    /**
     * Some components has a different parent in the swt client, so this returns the component or its parent.
     */
    public static Control getVideoComposite(Control comp) {

        // Children of a CustCComboCli are replaced by the combo itself, so callers work on the
        // composite.
        if (comp.getParent() instanceof CustCComboCli) {
            return comp.getParent();
        }

        return comp;
    }

    /**
     * Tries to open a file using the default file association on this operational system.
     */
    public static boolean openFile(String file) {

        // Returns false when no program is associated with the file.
        return Program.launch(file);
    }
}
