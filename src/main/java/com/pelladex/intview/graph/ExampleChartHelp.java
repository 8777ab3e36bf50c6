package com.pelladex.intview.graph;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Esempi di query per ogni tipo di grafico dell'editor dei grafici (ChartTest).
 */
public class ExampleChartHelp extends Dialog {

	public ExampleChartHelp(Shell parent) {
		super(parent);
	}

	/**
	 * Apre la finestra degli esempi
	 * @throws IntViewException
	 */
	public void open() throws IntViewException {
		// Any failure while building the window is reported as a HelpException.
		try {
			Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
			shell.setText(Messages.getString("text.chart.examples.title")); //$NON-NLS-1$
			shell.setLayout(new FillLayout());
			new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL).setText(Messages.getString("text.chart.examples")); //$NON-NLS-1$
			// The window opens at 700x450 and can be resized.
			shell.setSize(700, 450);
			// open returns at once and does not wait for the window to close.
			shell.open();
		} catch (Exception e) {
			throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.show"), e); //$NON-NLS-1$
		}
	}
}
