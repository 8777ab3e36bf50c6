package com.pelladex.intview.commons;

import com.pelladex.intview.video.IntViewEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Important class to handles code that must be changed depending on the client type used (CLIENT, WEB).
 *
 * @see com.pelladex.intview.video.IntViewEnvironment
 */
public class VideoBuilder {

    /**
     * Shared by all callers, and it gates checkKeypadDecimal for every client type.
     */
    private static boolean checkKeypadDecimal = true; //Decimal keys changed by local decimal key.

    /**
     * Builder for Image from file.
     */
    public static synchronized Image loadImage(Device device, URL imagePath, String relativePath) throws IOException {

        // relativePath is not used here. The stream is closed once ImageData has read it.
        try (InputStream in = imagePath.openStream()) {
            return new Image(device, new ImageData(in));
        }
    }

    /**
     * Builder for MenuItem, it simplifies the way of creating menu items through an unique method
     */
    public static synchronized MenuItem buildMItem(Menu parent, int itemStyle, String text, String accText, int accKey) {

        MenuItem mi = new MenuItem(parent, itemStyle);

        // A tab separates the label from the shortcut text, which is shown right-aligned in the
        // menu.
        mi.setText(accText != null ? text + "\t" + accText : text);

        // A key of 0 leaves the item without an accelerator.
        if (accKey != 0) {
            mi.setAccelerator(accKey);
        }

        return mi;
    }

    /**
     * Builder for Cursor.
     */
    public static synchronized Cursor getCursor(Device device, int style) {

        return new Cursor(device, style);
    }

    /**
     * Builder for disposing resources, does nothing when the resource is null or already disposed.
     */
    public static synchronized void disposeResource(Resource resource) {

        if (resource == null) {
            return;
        }

        if (resource.isDisposed()) {
            return;
        }

        resource.dispose();
    }

    public static Font getFont(Device device, FontData fd) {

        return new Font(device, fd);
    }

    public static Color getColor(Device device, int r, int g, int b) {

        return new Color(device, r, g, b);
    }

    /**
     * Returns toolbar style for the current client type.
     */
    public static synchronized int getToolStyle() {

        // Every switch below branches on the global client type, and unknown types fall to a
        // harmless default such as 0, null, false or the unchanged input.
        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.TOOL_STYLE;

            case WEB:
                return VideoBuilderWeb.TOOL_STYLE;

            default: {
                return 0;
            }
        }
    }

    /**
     * On multi-monitor scenarios with swt client, returns the area of the monitor where the shell is.
     */
    public static synchronized Rectangle getClientArea(Shell shell) {

        // Callers must handle null for an unknown client type.
        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.getClientArea(shell);

            case WEB:
                return VideoBuilderWeb.getClientArea(shell);

            default:
                return null;
        }
    }

    /**
     * Sets widget border, depending on the client type used.
     */
    public static synchronized void setWidgetBorder(Widget wid) throws Exception {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                VideoBuilderCli.setWidgetBorder(wid);
                break;

            case WEB:
                VideoBuilderWeb.setWidgetBorder(wid);
                break;

            default:
                break;
        }
    }

    /**
     * Checks whether the key is the keypad decimal key, depending on the client type used. Always false when
     * the check is turned off.
     */
    public static synchronized boolean checkKeypadDecimal(VerifyEvent ve) {

        if (!checkKeypadDecimal) {
            return false;
        }

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.checkKeypadDecimal(ve);

            case WEB:
                return VideoBuilderWeb.checkKeypadDecimal(ve);

            default:
                return false;
        }
    }

    /**
     * Traverses to the next widget (field), depending on the client type used.
     */
    public static synchronized void traverseNext(Control text) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                VideoBuilderCli.traverseNext(text);
                break;

            case WEB:
                // Do nothing.
                break;

            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Traverses to the previous widget (field), depending on the client type used.
     */
    public static synchronized void traversePrv(Control text) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                VideoBuilderCli.traversePrv(text);
                break;

            case WEB:
                // Do nothing.
                break;

            default:
                // Do nothing.
                break;
        }
    }

    /**
     * HTML only accepts colors on format RGB, it haves 6 characters/hexa values each letter, different of swt
     */
    public static synchronized String colorToHTML(Color col) {

        return intToHex(col.getRed()) + intToHex(col.getGreen()) + intToHex(col.getBlue());
    }

    /**
     * Retrieves x and y to place a widget, depending on the client type used.
     */
    public static synchronized int[] getControlPosition(Control control) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.getControlPosition(control);

            case WEB:
                return VideoBuilderWeb.getControlPosition(control);

            default:
                return null;
        }
    }

    // Two hexadecimal digits of a color component.
    private static String intToHex(int number) {

        // Only the low 8 bits are meaningful: n1 is the low nibble and n2 the high one. For
        // example 200 gives n2=12, n1=8, so the result is "C8". Values above 255 make n2 exceed
        // 15, and byteToHex then returns "0".
        byte n1 = (byte) (number & 0xF);
        byte n2 = (byte) (number >>> 4);

        return byteToHex(n2) + byteToHex(n1);
    }

    /**
     * Any input outside 0..15 yields "0".
     */
    private static String byteToHex(byte inp) {

        switch (inp) {

            case 0:
                return "0";

            case 1:
                return "1";

            case 2:
                return "2";

            case 3:
                return "3";

            case 4:
                return "4";

            case 5:
                return "5";

            case 6:
                return "6";

            case 7:
                return "7";

            case 8:
                return "8";

            case 9:
                return "9";

            case 10:
                return "A";

            case 11:
                return "B";

            case 12:
                return "C";

            case 13:
                return "D";

            case 14:
                return "E";

            case 15:
                return "F";
        }

        return "0";
    }

    /**
     * Event type used for custom buttons selection, depending on the client type used.
     */
    public static int getCustButtonSelList() {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.CUST_BUTTON_SEL_LIST;

            case WEB:
                return VideoBuilderWeb.CUST_BUTTON_SEL_LIST;

            default:
                return 0;
        }
    }

    /**
     * Changes null key code, depending on the client type used.
     */
    public static synchronized int cnvNullKeyCode(int keyCode) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return keyCode; // No change.

            case WEB:
                return VideoBuilderWeb.cnvNullKeyCode(keyCode);

            default:
                return keyCode; // No change.
        }
    }

    /**
     * Closes the application for the current client mode.
     */
    public static synchronized void closeApp(int status) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                VideoBuilderCli.closeApp(status);
                break;

            case WEB:
                VideoBuilderWeb.closeApp(status);
                break;

            default:
                break;
        }
    }

    /**
     * Computes this scrollable trim, depending on the client type used.
     */
    public static synchronized Rectangle computeTrim(Scrollable s, int x, int y, int width, int height) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.computeTrim(s, x, y, width, height);

            case WEB:
                return VideoBuilderWeb.computeTrim(s, x, y, width, height);

            default:
                return null;
        }
    }

    /**
     * Verticalbar accessor, it may require different methods for some clients.
     */
    public static synchronized ScrollBar getVerticalBar(Composite comp) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.getVerticalBar(comp);

            case WEB:
                // Not supported.
                return null;

            default:
                return null;
        }
    }

    /**
     * Retrieves the video composite, the control that is returned by this builder may be the argument or a
     * parent of it, depending on client type.
     */
    public static synchronized Control getVideoComposite(Control comp) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.getVideoComposite(comp);

            case WEB:
                return comp;

            default:
                return comp;
        }
    }

    /**
     * Flag to check local decimal key.
     */
    public static boolean isCheckKeypadDecimal() {

        return checkKeypadDecimal;
    }

    /**
     * Flag to check local decimal key.
     */
    public static synchronized void setCheckKeypadDecimal(boolean checkKeypad) {

        VideoBuilder.checkKeypadDecimal = checkKeypad;
    }

    /**
     * Tries to open a file using the default file association on this operational system.
     *
     * @return True, if the file was opened.
     */
    public static synchronized boolean openFile(String file) {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.openFile(file);

            case WEB:
                return VideoBuilderWeb.openFile(file);

            default:
                return false;
        }
    }

    /**
     * Returns the event type used for mouse hover on the current client type.
     */
    public static synchronized int getMouseHoverEvent() {

        switch (IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                return VideoBuilderCli.MOUSE_HOVER_EVENT;

            case WEB:
                return VideoBuilderWeb.MOUSE_HOVER_EVENT;

            default:
                return 0;
        }
    }
}
