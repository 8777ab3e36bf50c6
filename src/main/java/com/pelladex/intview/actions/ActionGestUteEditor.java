/*
 * Shows a modal dialog for choosing which users are linked to one action. open(Action) builds a
 * checkbox table of the user names given to the constructor, ticks those already stored in
 * ivnuseractions for the action's id, and runs its own event loop until the dialog shell is
 * disposed. The four buttons tick all rows, untick all rows, save or cancel, and all of them go
 * through handleEvent. Saving replaces every stored row for the action with the checked users
 * inside one transaction. open returns true only after a save that succeeded.
 */
package com.pelladex.intview.actions;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The dialog is its own listener for all four buttons, and handleEvent tells them apart by
 * event.widget.
 */
public class ActionGestUteEditor  extends Dialog implements Listener {
	/** shell dell'operatore */
	private Shell shell	= null;
	private SqlAgent 		agent = null;
	/**
	 * Set by handleEvent and returned when the loop ends; closing with the title-bar button leaves
	 * it false.
	 */
	private boolean			returnValue = false;
	private List<String> 		listaUte;
	//selezione
	private Button BSelect =null;
	private Button BDeselect =null;
	//comandi
	private Button bCancel = null;
	private Button bSalva = null;
	//lista
	private Table table = null;
	private Action azione;
	/**
	 * Costruttore.<br><br>
	 * E' obbligatorio la <em>open()</em> al fine
	 * di attivare l'editor e la restituzione dei valori 
	 * @param parent
	 * @param agent
	 * @param listaUte
	 */
	public ActionGestUteEditor(Shell parent, SqlAgent agent,String[] listaUte) {
		super(parent);
		shell 		= parent;
		this.agent = agent;

		// A null list gives an empty table. Otherwise Arrays.asList wraps the array in a
		// fixed-size list backed by it.
		if (listaUte!=null)
			this.listaUte = Arrays.asList(listaUte);
		else this.listaUte=new ArrayList<String>();

	}

	/**
	 * Apre la shell dell'editor.<br>
	 */
	public boolean open(Action azione) throws IntViewException {
		// shell dellapplicazione
		Shell parent = getParent();

		// crea una shell e gestisce gli eventi
		setText(Messages.getString("text.actions.gestute"));
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL |  SWT.BORDER);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		// Must be set before loadUI, because loadList reads the action's id.
		this.azione=azione;
		loadUI();
		// pack sizes the shell from the layout hints: the 300x200 table beside the column of
		// buttons.
		shell.pack();
		shell.open();

		// gestisce gli eventi
		Display display = parent.getDisplay();

		while(!shell.isDisposed())
			if (!display.readAndDispatch())display.sleep();
		return returnValue;
	}

	/**
	 * Caricamento dell'interfaccia grafica a video.<br>
	 */
	private void loadUI() throws IntViewException {
		try {
			// crea il layout
			GridLayout layout = new GridLayout(2, false);
			shell.setLayout(layout);

			// crea la tabella con le caselle di selezione degli utenti
			table = new Table(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
			loadList();
			Rectangle clientArea = shell.getClientArea();

			table.setBounds(clientArea.x, clientArea.y, 100, 100);
			// il layout data definisce solo le dimensioni in spazio, senza
			// modificare la grandezza reale del controllo
			GridData gd = new GridData(GridData.FILL_VERTICAL);
			// Spanning five rows lets the table run alongside all four button rows.
			gd.verticalSpan = 5;
			gd.widthHint = 300;
			gd.heightHint = 200;
			table.setLayoutData(gd);
		}
		catch (IntViewException e) {
			// IntViewException passes through unchanged; any other failure, such as an SQL error,
			// is wrapped in an ActionException.
			throw e;
		}
		catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR,
					Messages.getString("error.actions.show"),
					e);
		}


		 BSelect = new Button(shell, SWT.PUSH );
		 BSelect.setText(Messages.getString("text.actions.selall"));
		 BSelect.setToolTipText(Messages.getString("text.actions.selall"));
		 GridData gd =  new GridData(GridData.FILL_HORIZONTAL);
		BSelect.setLayoutData(gd);
		BSelect.addListener(SWT.Selection, this);

		 BDeselect = new Button(shell, SWT.PUSH );
		 BDeselect.setText(Messages.getString("text.actions.deselall"));
		 BDeselect.setToolTipText(Messages.getString("text.actions.deselall"));
		 gd =  new GridData(GridData.FILL_HORIZONTAL);
		 BDeselect.setLayoutData(gd);
		BDeselect.addListener(SWT.Selection, this);

		bSalva = new Button(shell, SWT.PUSH );
		bSalva.setText(Messages.getString("default.save"));
		bSalva.setToolTipText(Messages.getString("default.save"));
		 gd =  new GridData(GridData.FILL_HORIZONTAL);
		bSalva.setLayoutData(gd);
		bSalva.addListener(SWT.Selection, this);

		bCancel = new Button(shell, SWT.PUSH );
		bCancel.setText(Messages.getString("default.erase"));
		bCancel.setToolTipText(Messages.getString("default.erase"));
		 gd =  new GridData(GridData.FILL_HORIZONTAL);
		bCancel.setLayoutData(gd);
		bCancel.addListener(SWT.Selection, this);



	}

	private void loadList() throws Exception {
		ResultSet rs = null;
		// legge gli utenti gia' associati all'azione e popola la tabella,
		// spuntando quelli associati

		agent.openTransaction();
		List<String> listaAzUt= new ArrayList<String>();
		// getIdAz is an int, so the concatenation always yields a bare numeric literal.
		rs=agent.executeSelect("SELECT `user` FROM ivnuseractions where azione = "+azione.getIdAz(),false);
		while (rs.next()) {
			listaAzUt.add(rs.getString("user"));
		}
		rs.close();
		agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);

		// Rows follow the order of listaUte. A user stored for the action but missing from
		// listaUte gets no row, so saving removes that association.
		for (int i = 0; i < listaUte.size();i++){
			TableItem item = new TableItem(table, SWT.NONE);

			item.setText(""+listaUte.get(i));
			// contains uses String.equals, so only an exact, case-sensitive name match is ticked.
			if (listaAzUt.contains(listaUte.get(i)))
				item.setChecked(true);
		}
	}

	@Override
	public void handleEvent(Event event) {
		try {
			// On success, returnValue becomes true and the dialog closes. If saving throws, the
			// catch shows the error and the dialog stays open.
			if (event.widget == bSalva) {
				salvaAggiornamento();
				returnValue = true;
				if (!shell.isDisposed())
					shell.dispose();
			}
			if (event.widget == bCancel) {
				returnValue = false;
				if (!shell.isDisposed())
					shell.dispose();
			}
			if (event.widget == BSelect) {
				modificaflag(true);
			}
			if (event.widget == BDeselect) {
				modificaflag(false);
			}


		}
		catch (Exception e) {
			// Every failure from any button is shown to the user instead of leaving the listener.
			showErrMsgBox(e);
		}

	}

	private void salvaAggiornamento() throws IntViewException {
		agent.openTransaction();
		// Delete-then-insert in one transaction makes the stored set equal the checked rows. For
		// example, stored {a, b} with {b, c} checked deletes both rows, then inserts b and c.
		agent.executeUpdate("delete from ivnuseractions where  azione="+azione.getIdAz());
		for (int i=0;i<table.getItems().length;i++){
			if (table.getItem(i).getChecked()){
				// nome utente con escape dei caratteri speciali del letterale SQL
				String user = table.getItem(i).getText().replace("\\", "\\\\").replace("'", "''");
				String sql = "INSERT INTO `ivnuseractions` (`user`, `azione`) VALUES ('"+user+"', "+azione.getIdAz()+")";
				agent.executeUpdate(sql);
			}
		}
		agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
	}

	private void modificaflag(boolean flag){
		// Changes only the checkboxes; nothing is stored until Save is pressed.
		for (TableItem item:table.getItems()){
			item.setChecked(flag);
		}
		table.redraw();

	}

	/**
	 * Utilita' di visualizzazione dell'eccezione all'utente.<br>
	 * @param exerr eccezione da visualizzare
	 */
	private void showErrMsgBox(Exception exerr) {
		// visualizza l'errore
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}


}
