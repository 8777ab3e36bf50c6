package com.pelladex.print;

import com.ibm.as400.access.OutputQueue;
import com.pelladex.intview.commons.Messages;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Finestra di scelta della coda di stampa in cui spostare gli spool.
 */
public class QueueManagerUI {

	private final QueueManager qmgr;

	private final Shell parent;

	/**
	 * Costruttore
	 * @param qmgr		elenco delle code del sistema
	 * @param parent	shell padre
	 */
	public QueueManagerUI(QueueManager qmgr, Shell parent) {
		this.qmgr = qmgr;
		this.parent = parent;
	}

	/**
	 * Mostra le code del sistema e attende la scelta.
	 * @return OutputQueue - coda scelta, null se la finestra e' stata annullata
	 * @throws Exception	errore nella lettura delle code
	 */
	public OutputQueue open() throws Exception {
		// Read before any shell is built, so a read error throws without leaving a dialog open.
		List<OutputQueue> queues = qmgr.getQueues();
		Shell dlg = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		dlg.setText(Messages.getString("text.print.queue")); //$NON-NLS-1$
		dlg.setLayout(new GridLayout(1, false));
		new Label(dlg, SWT.NONE).setText(Messages.getString("text.print.queue.select")); //$NON-NLS-1$
		org.eclipse.swt.widgets.List lQueues = new org.eclipse.swt.widgets.List(dlg, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		gd.widthHint = 250;
		lQueues.setLayoutData(gd);
		// List rows keep the order of queues, so a selection index maps straight back to its
		// queue.
		for (OutputQueue q : queues)
			lQueues.add(QueueManager.getQueueName(q));
		OutputQueue res = null;
		// Null when cancelled, or when confirmed with nothing selected.
		if (DialogLoop.open(dlg, 1) && lQueues.getSelectionIndex() >= 0)
			res = queues.get(lQueues.getSelectionIndex());
		// The selection index is read above, before the shell is disposed.
		if (!dlg.isDisposed())
			dlg.dispose();
		return res;
	}
}
