/*
 * Shows an exception to the user and blocks until it is dismissed. open decides the path: an
 * IntViewException whose type is not ERROR goes to a native message box. ERROR and any other
 * exception get a modal shell built by loadUI, with the message, an OK button that disposes the
 * shell and a Details button that appends the stack trace. The shell field is shared by open,
 * loadUI, showDetails and finalize, so loadUI and showDetails only work after open has created it.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Show an error message for internally use.
 *
 */
public class IntViewErrorMessage extends Dialog {

    private Shell shell = null;
    Exception error = null;
    ExceptionType type = null;

    /**
     * Constructs this dialog
     */
    public IntViewErrorMessage(final Shell shlParent) {
        super(shlParent);
    }

    /**
     * Open procedure.
     */
    public boolean open(final Exception error) {

        this.error = error;
        error.printStackTrace();
        // Any exception that is not an IntViewException counts as ERROR, so it always gets the
        // full dialog.
        type = getType(error);

        if (type != ExceptionType.ERROR) {
            openWarning();

            return true;
        }

        setText(Messages.getString("default.error"));
        Shell parent = getParent();
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText(getText());
        shell.setImage(parent.getImage());

        loadUI();
        shell.pack();
        shell.open();

        Display display = parent.getDisplay();

        // Runs the event loop here so open does not return until the OK button or the window close
        // disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return true;
    }

    private void openWarning() {

        int style = SWT.NONE;
        String title = "";

        // Only INFO and WARNING set an icon and title, so any other non-ERROR type falls through
        // to a plain box with an empty title.
        switch (type) {

            case INFO:
                style = SWT.ICON_INFORMATION;
                title = Messages.getString("default.info");
                break;

            case WARNING:
                style = SWT.ICON_WARNING;
                title = Messages.getString("default.warning");
                break;
        }

        MessageBox messageBox = new MessageBox(getParent(), style);
        messageBox.setText(title);
        messageBox.setMessage(getMessage(this.error));
        messageBox.open();
    }

    private ExceptionType getType(Exception err) {

        if (err instanceof IntViewException) {
            return ((IntViewException) err).getType();
        }

        return ExceptionType.ERROR;
    }

    private void loadUI() {

        // Two columns: the message label spans both, and the OK and Details buttons sit side by
        // side on the next row, each with a 100-pixel width hint.
        GridLayout layout = new GridLayout(2, false);
        shell.setLayout(layout);

        // Error message line:
        String err = getMessage(this.error);

        Label l = new Label(shell, SWT.NONE);
        l.setText(err);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        l.setLayoutData(gd);

        // OK button line:
        Button bOk = new Button(shell, SWT.NONE);
        bOk.setText(Messages.getString("default.ok"));

        gd = new GridData();
        gd.widthHint = 100;
        bOk.setLayoutData(gd);

        bOk.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                if (!IntViewErrorMessage.this.shell.isDisposed()) {
                    IntViewErrorMessage.this.shell.dispose();
                }
            }
        });

        // Details button line:
        Button bDetail = new Button(shell, SWT.NONE);
        bDetail.setText(Messages.getString("text.exceptions.details"));

        gd = new GridData();
        gd.widthHint = 100;
        bDetail.setLayoutData(gd);

        bDetail.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                showDetails(e.widget);
            }
        });

        shell.pack();
    }

    /**
     * Falls back to toString when the exception has no message, so a bare NullPointerException
     * shows its class name.
     */
    private String getMessage(Exception err) {

        if (err.getMessage() != null) {
            return err.getMessage();
        } else {
            return err.toString();
        }
    }

    private void showDetails(Widget w) {

        // Disabling the button keeps a second click from adding another details box.
        if (w instanceof Button) {
            ((Button) w).setEnabled(false);
        }

        // Prefers the exception wrapped inside an IntViewException, so the trace shown is that of
        // the underlying failure. Without one, the shown exception itself is used.
        Exception err = error instanceof IntViewException ? ((IntViewException) error).getOriginalException() : null;

        if (err == null) {
            err = error;
        }

        // Details view:
        Text t = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        t.setEditable(false);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        gd.heightHint = 100;
        t.setLayoutData(gd);

        if (err.getMessage() != null) {
            t.setText(err.getMessage() + "\n");
        }

        // The box ends up holding the exception's toString followed by one line per stack frame.
        t.setText(err.toString() + "\n");

        StackTraceElement ste[] = err.getStackTrace();

        for (StackTraceElement s : ste) {
            t.append("\n" + s.toString());
        }

        // Puts the caret at the start so the view opens on the top line rather than on the last
        // appended frame.
        t.setSelection(0);
        shell.pack(true); // Resize shell to make sure included component is showed too.
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {

        // Disposes a shell that is still open when the object is collected.
        if (!shell.isDisposed()) {
            shell.dispose();
        }

        super.finalize();
    }
}
