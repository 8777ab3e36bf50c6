/*
 * Edits, in a modal SWT dialog, the list of actions that an ActionsManager loads for one user,
 * field, record and file, and writes the list back on Save. open stores that context, loads the
 * manager, builds the window with loadUI and runs the event loop until the shell is disposed,
 * while handleEvent routes each main button to Save, Cancel or manageAction. Each table row
 * carries its Action object as item data, so reordering, associating and editing change the Action
 * objects taken from the manager, and Save turns the row order into sequence numbers. Adding or
 * editing opens an inline panel below the list, and its type-specific part comes from a per-type
 * editor found by reflection in the constructor.
 */
package com.pelladex.intview.actions;

import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.customactions.GenericCustomAction;
import com.pelladex.intview.video.customactions.GenericCustomActionEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as its own Listener for the main buttons; the up and down buttons and the inline panel's
 * widgets use anonymous listeners instead.
 */
public class ActionsMgrEditor extends Dialog implements Listener {
	
	/**
	 * Operations dispatched by manageAction; every value except ADD needs a selected row.
	 */
	private enum OpType {ADD, EDIT, REMOVE, JOIN, UNJOIN, UTEGEST};
	
	private Shell shell = null;
	
	/**
	 * Context key for the actions being edited, passed unchanged to both loadActions and
	 * saveActionsNew; the next three fields work the same way.
	 */
	private String user=null;
	private String field=null;
	private String record=null;
	private String file=null;
	
	private SqlAgent agent=null;
	
	private ActionsManager manager=null;
	
	/**
	 * Result of open: set to true only after saveActionsNew returns without throwing.
	 */
	private boolean returnValue=false;
	
	/**
	 * Each row's data is its Action, which every button handler reads back with getData.
	 */
	private Table lista=null;
	private Button bAdd=null;
	private Button bEdit=null;
	private Button bRemove=null;
	private Button bOk=null;
	private Button bAssocia=null;
	private Button bDis=null;
	private Button bUteGest=null;
	private Button bCancel=null;
	
	private Button bUp=null;
	private Button bDown=null;
	
	private Combo cActions=null;
	private Text tActionsD=null;
	private Text tActionsM=null;
	private Text tFallbackA=null;
	private Button bOkAct=null;
	private Button bCancelAct=null;
	/**
	 * Type-specific editor shown in the inline panel; set when the panel opens, replaced when the
	 * combo changes type, and reset to null when the panel closes.
	 */
	private GenericCustomActionEditor actEditor=null;
	
	/**
	 * Keys handed to CustomLoader; index i here matches index i of actionsClassesDes and
	 * actionsClassesEditors, which is how the two lookup methods translate between keys and combo
	 * text.
	 */
	private static final String[] actionsClasses=new String[] {"ASql", "ADocu", "AImg", "ADate", "ATxt", "AEdit"};
	private String[] actionsClassesDes=null;
	private GenericCustomActionEditor[] actionsClassesEditors=null;
	
	/**
	 * Passed through to ActionGestUteEditor when the per-action user dialog opens.
	 */
	private String[] listaUte=null;
	
	public ActionsMgrEditor(Shell shlParent, SqlAgent agent, String[] listaUte) {
		super(shlParent);
		this.agent=agent;
		this.listaUte=listaUte;
		
		// Resolving descriptions and editors once here means every later inline panel reuses the
		// same editor instance for a given type.
		loadClassDett();
	}
	
	/**
	 * Blocks until the dialog closes, because it runs its own event loop on the parent's display;
	 * the actions are loaded before any widget exists, so a load failure throws out of open
	 * without a window being shown.
	 */
	public boolean open (String user, String field, String record, String file) throws IntViewException {
		this.user=user;
		this.field=field;
		this.record=record;
		this.file=file;		
		
		loadManager();
		
        setText(Messages.getString("text.actions.modactfld"));
        Shell parent = this.getParent();
        
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setImage(parent.getImage());
        
	    loadUI();
        
        shell.pack();
        shell.open();
				
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

        // True after a save, false after Cancel or the window's close button.
        return returnValue;
    }
	
	private void loadManager() throws IntViewException {
		manager=new ActionsManager();
		manager.loadActions(agent, user, field, record, file);
	}
	
	/**
	 * Uses a two-column grid: the table sits in the first column spanning ten rows, and each of
	 * the ten buttons created afterwards fills the next free cell, so they stack in the second
	 * column in creation order.
	 */
	private void loadUI() throws IntViewException {
		
		try {
			GridLayout layout = new GridLayout(2, false);
			shell.setLayout(layout);

			lista=new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
			loadList();
			
			GridData gd = new GridData(GridData.FILL_VERTICAL);
			gd.verticalSpan=10;
			gd.widthHint=300;
			gd.heightHint=200;
			lista.setLayoutData(gd);
		}
		catch (IntViewException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.show"), e);		
		}
		
		bAdd=new Button(shell, SWT.PUSH);
		bAdd.setText(Messages.getString("default.add"));
		bAdd.setToolTipText(Messages.getString("tooltip.action.add"));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		bAdd.setLayoutData(gd);
		bAdd.addListener(SWT.Selection, this);
		
		bEdit=new Button(shell, SWT.PUSH);
		bEdit.setText(Messages.getString("default.modify"));
		bEdit.setToolTipText(Messages.getString("tooltip.action.mod"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bEdit.setLayoutData(gd);
		bEdit.addListener(SWT.Selection, this);
		
		bRemove=new Button(shell, SWT.PUSH);
		bRemove.setText(Messages.getString("default.remove"));
		bRemove.setToolTipText(Messages.getString("tooltip.action.del"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bRemove.setLayoutData(gd);
		bRemove.addListener(SWT.Selection, this);
		
		bAssocia=new Button(shell, SWT.PUSH);
		bAssocia.setText(Messages.getString("tooltip.action.asso"));
		bAssocia.setToolTipText(Messages.getString("tooltip.action.asso"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bAssocia.setLayoutData(gd);
		bAssocia.addListener(SWT.Selection, this);
		
		bDis=new Button(shell, SWT.PUSH);
		bDis.setText(Messages.getString("tooltip.action.disa"));
		bDis.setToolTipText(Messages.getString("tooltip.action.disa"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bDis.setLayoutData(gd);
		bDis.addListener(SWT.Selection, this);
		
		bUteGest=new Button(shell, SWT.PUSH);
		bUteGest.setText(Messages.getString("tooltip.action.utegest"));
		bUteGest.setToolTipText(Messages.getString("tooltip.action.utegest"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bUteGest.setLayoutData(gd);
		bUteGest.addListener(SWT.Selection, this);
		
		bUp=new Button(shell, SWT.PUSH);
		bUp.setText("˄");
		bUp.setToolTipText("˄");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bUp.setLayoutData(gd);
		bUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Moves the selected row one place up by removing it and inserting a rebuilt item
				// at i-1 with the same text, Action and green mark; only the table changes, and
				// the new order reaches the Actions when Save numbers the rows. The first row
				// (i=0) and no selection (i=-1) both fail i>=1 and do nothing.
				int i=lista.getSelectionIndex();
				if (i>=1) {
					TableItem tabitem=lista.getItem(i);
					String testo=tabitem.getText();
					Action act=(Action)tabitem.getData();

					lista.remove(i);
					TableItem item=new TableItem(lista, SWT.NULL, i-1);
					item.setText(testo);
					item.setData(act);
					
					if (act.isAssociato()) item.setBackground(0, lista.getDisplay().getSystemColor(SWT.COLOR_GREEN));

					lista.redraw();
					
					lista.setSelection(i-1);
				}
			}
		});
		
		bDown=new Button(shell, SWT.PUSH);
		bDown.setText("˅");
		bDown.setToolTipText("˅");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bDown.setLayoutData(gd);
		bDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int i=lista.getSelectionIndex();
				// the last item cannot move further down
				if (i>=0 && i<lista.getItemCount()-1) {
					TableItem tabitem=lista.getItem(i);
					String testo=tabitem.getText();
					Action act=(Action)tabitem.getData();
										
					// Removing before inserting keeps the target index right: with rows A, B, C, D
					// and B selected (1), removal leaves A, C, D and inserting at 2 gives A, C, B,
					// D.
					lista.remove(i);
					TableItem item=new TableItem(lista, SWT.NULL, i+1);
					item.setText(testo);
					item.setData(act);

					if (act.isAssociato()) item.setBackground(0, lista.getDisplay().getSystemColor(SWT.COLOR_GREEN));
					
					lista.redraw();
					
					lista.setSelection(i+1);
				}
			}
		});
		
		bOk=new Button(shell, SWT.PUSH);
		bOk.setText(Messages.getString("default.memo"));
		bOk.setToolTipText(Messages.getString("tooltip.action.memo"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bOk.setLayoutData(gd);
		bOk.addListener(SWT.Selection, this);
		
		bCancel=new Button(shell, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.setToolTipText(Messages.getString("tooltip.action.canc"));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		bCancel.setLayoutData(gd);
		bCancel.addListener(SWT.Selection, this);
		
		
	}
	
	/**
	 * Rebuilds every row from manager.getActions() in the order returned, marking associated
	 * actions green in column 0; it runs when the UI is built and after each removal.
	 */
	private void loadList() throws Exception {
		lista.removeAll();

		Action act=null;
		Action[] actions=manager.getActions();
		
		for (int i=0; i<actions.length; i++) {
			act=actions[i];
			
			TableItem item=new TableItem(lista, SWT.NULL);
			item.setText(act.getActionDescr());
			item.setData(act);
			
			if (act.isAssociato()) item.setBackground(0, lista.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		}
		
	}
	
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm=new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}
	
	@Override
	public void handleEvent(Event event) {
		try {
			if (event.widget == bOk) {
				// Sequence numbers follow the current table order starting at 1, so rows moved
				// with the arrows are saved in their new positions; three rows get 1, 2, 3 top to
				// bottom.
				int seq=1;
				for (TableItem titem:lista.getItems()) {
					Action act=(Action)titem.getData();
					act.setActionSeq(seq);
					titem.setData(act);
					seq++;
				}
				// If saving throws, the catch below shows the error, returnValue stays false and
				// the dialog stays open.
				manager.saveActionsNew(agent, user, field, record, file);
	            returnValue=true;
	            if (!shell.isDisposed()) shell.dispose();
	        }
	        if (event.widget == bCancel) {
	        	returnValue=false;
	            if (!shell.isDisposed()) shell.dispose();
	        }
	        
	        if (event.widget == bAdd) manageAction(OpType.ADD);
	        if (event.widget == bEdit) manageAction(OpType.EDIT);
	        if (event.widget == bRemove) manageAction(OpType.REMOVE);
	        if (event.widget == bAssocia) manageAction(OpType.JOIN);
	        if (event.widget == bDis) manageAction(OpType.UNJOIN);
	        if (event.widget == bUteGest) manageAction(OpType.UTEGEST);
	        
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}
	
	/**
	 * Guards the selection-based operations: with no selected row a warning box is shown and
	 * nothing else happens. For ADD the index stays -1, so act is null and editElement treats that
	 * as a new action.
	 */
	private void manageAction(OpType oper) throws Exception {
		int i=-1;
        Action act=null;
        
		if (oper==OpType.EDIT || oper==OpType.REMOVE || oper==OpType.JOIN || oper==OpType.UNJOIN || oper==OpType.UTEGEST) {
        	i = lista.getSelectionIndex();
        	if (i==-1) {
        		MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        		mb.setMessage(Messages.getString("default.message.select"));
        		mb.setText(Messages.getString("default.warning"));
        		mb.open();
        		
        		return;
        	}
        }
		act=(i!=-1) ? (Action)lista.getItem(i).getData() : null;

        switch (oper) {
        case ADD:
        	editElement(null);
			break;
		case EDIT:
			editElement(act);
			break;
		case REMOVE:
			removeElement(act);
			break;
		case JOIN:
			manageJoin(act, true);
			break;
		case UNJOIN:
			manageJoin(act, false);
			break;
		case UTEGEST:
			manageUteAz(act);
			break;
		}

	}
	
	/**
	 * Sets the association flag on the Action and recolours the selected row, green when
	 * associated and white otherwise, then clears the selection.
	 */
	private void manageJoin(Action act, boolean ass) throws Exception {
		act.setAssociato(ass);
		
		int i=lista.getSelectionIndex();
		if (i!=-1) {
			if (ass) lista.getItem(i).setBackground(0, lista.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			else lista.getItem(i).setBackground(0, lista.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		
		lista.deselectAll();
	}

	/**
	 * Opens a separate dialog for the selected action's users, with this shell as parent and the
	 * user list given to the constructor.
	 */
	private void manageUteAz(Action act) throws Exception {
		ActionGestUteEditor ame=new ActionGestUteEditor(shell, agent, listaUte);
		ame.open(act);
	}

	/**
	 * Opens an inline panel under the list to create (act null) or edit an action. All ten main
	 * buttons are disabled while it is open, so the list and its selection cannot be changed until
	 * the panel's OK or Cancel re-enables them.
	 */
	private void editElement(final Action act) throws Exception {
        
		bAdd.setEnabled(false);
		bEdit.setEnabled(false);
		bRemove.setEnabled(false);
		bAssocia.setEnabled(false);
		bDis.setEnabled(false);
		bUteGest.setEnabled(false);
		bUp.setEnabled(false);
		bDown.setEnabled(false);
		bOk.setEnabled(false);
		bCancel.setEnabled(false);
       
        Canvas canv=new Canvas(shell, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan=2;
        canv.setLayoutData(gd);
        canv.setLayout(new GridLayout(2, false));
        
        Label lab1=new Label(canv, SWT.NONE);
        lab1.setText(Messages.getString("text.actions.correlatedact"));
        cActions=new Combo(canv, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        // Fills the combo with the type descriptions and selects the first, which is the type a
        // new action starts with.
        loadActionCombo();
        
        Label lab2=new Label(canv, SWT.NONE);
        lab2.setText(Messages.getString("text.actions.actiondescr"));
		tActionsD=new Text(canv, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		tActionsD.setLayoutData(gd);

		if (act!=null) {
			// For an existing action the combo text is the description matching its class key;
			// getDescrByAction gives an empty string for an unknown key.
			cActions.setText(getDescrByAction(act.getActionClass()));
			tActionsD.setText(act.getActionDescr());
		}
		
        Label lab3=new Label(canv, SWT.NONE);
        lab3.setText(Messages.getString("text.actions.actionmenu"));
        tActionsM=new Text(canv, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		tActionsM.setLayoutData(gd);
		if (act!=null && act.getActionSubmenu()!=null) tActionsM.setText(act.getActionSubmenu());
        
        Label lab4=new Label(canv, SWT.NONE);
        lab4.setText(Messages.getString("text.actions.actionfallback"));
        tFallbackA=new Text(canv, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		tFallbackA.setLayoutData(gd);
		if (act!=null && act.getFallbackAction()!=null) tFallbackA.setText(act.getFallbackAction());

        final Group gEdit=new Group(canv, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan=2;
        gEdit.setLayoutData(gd);
        gEdit.setText(Messages.getString("text.actions.specificparms"));
		gEdit.setLayout(new FillLayout());
		
		// The editor is picked by the combo's index, which lines up with actionsClassesEditors,
		// and is given the action's stored parameters, or null for a new action.
		actEditor=actionsClassesEditors[cActions.getSelectionIndex()];
		actEditor.load(gEdit, (act==null) ? null : act.getActionParms());

		cActions.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Reselecting the current type keeps its editor and the values entered; switching
				// closes the old editor and loads the new one with null parameters, so values
				// typed for the previous type are dropped.
				if (actEditor!=null && actEditor == actionsClassesEditors[cActions.getSelectionIndex()]) return;
				
				if (actEditor!=null) actEditor.close();
				actEditor=actionsClassesEditors[cActions.getSelectionIndex()];
				actEditor.load(gEdit, null);
				shell.pack(true);
			}
		});
		
		bOkAct=new Button(canv, SWT.PUSH);
		bOkAct.setText(Messages.getString("default.ok"));
		gd = new GridData();
		gd.widthHint=100;
		bOkAct.setLayoutData(gd);
		bCancelAct=new Button(canv, SWT.PUSH);
		bCancelAct.setText(Messages.getString("default.cancel"));
		gd = new GridData();
		gd.widthHint=100;
		bCancelAct.setLayoutData(gd);
		
		Listener listen=new Listener() {
			public void handleEvent(Event event) {
				// An empty description blocks OK with an error box and returns focus to the field,
				// leaving the panel open.
				if (event.widget == bOkAct && tActionsD.getText().isEmpty()) {
	        		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
	        		mb.setMessage(Messages.getString("message.actions.descr"));
	        		mb.setText(Messages.getString("default.warning"));
	        		mb.open();
	        		tActionsD.setFocus();
	        		return;
				}
				// If the editor's own check fails, the panel stays open, the main buttons stay
				// disabled and nothing is written to the Action.
				if (event.widget == bOkAct && !actEditor.check()) return;
				
		        bAdd.setEnabled(true);
				bEdit.setEnabled(true);
				bRemove.setEnabled(true);
				bAssocia.setEnabled(true);
				bDis.setEnabled(true);
				bUteGest.setEnabled(true);
				bUp.setEnabled(true);
				bDown.setEnabled(true);
				bOk.setEnabled(true);
				bCancel.setEnabled(true);
				
				if (event.widget == bCancelAct) lista.deselectAll();
				// A new Action is registered with the manager before its fields are set; the class
				// key is recovered from the combo text through getActionByDescr, so the
				// description at index 1 maps back to ADocu.
				if (event.widget == bOkAct) {
					Action newAct=act;
					if (act==null) {
						newAct=new Action();
						manager.addAction(newAct);
					}
					newAct.setActionClass(getActionByDescr(cActions.getText()));
					newAct.setActionDescr(tActionsD.getText());
					newAct.setActionSubmenu(tActionsM.getText());
					newAct.setFallbackAction(tFallbackA.getText());
					newAct.setActionParms(actEditor.save());
					
					if (act==null) {
						// A new row is appended at the bottom without a green mark; an edit only
						// updates the selected row's text, since its Action object was changed in
						// place.
						TableItem item=new TableItem(lista, SWT.NULL);
						item.setText(newAct.getActionDescr());
						item.setData(newAct);
					} else {					
						int i=lista.getSelectionIndex();
						if (i!=-1) lista.getItem(i).setText(newAct.getActionDescr());
						lista.deselectAll();
					}
				}
				
				// Both OK and Cancel tear the panel down; disposing the canvas last also disposes
				// the widgets inside it that are not disposed by name, such as the menu and
				// fallback fields and their labels.
				lab1.dispose();
				lab2.dispose();
				cActions.dispose();
				
				actEditor.close();
				actEditor=null;
				
				tActionsD.dispose();
				bOkAct.dispose();
				bCancelAct.dispose();
				
				canv.dispose();

				// Repacking shrinks the shell back to the list and buttons.
				shell.pack(true);
			}
		};
		bOkAct.addListener(SWT.Selection, listen);
		bCancelAct.addListener(SWT.Selection, listen);

		shell.pack(true);
	}
	
	private void loadActionCombo() {
		for (String descr: actionsClassesDes) cActions.add(descr);
		cActions.select(0);
	}

	/**
	 * Deletes through the manager and rebuilds the whole table from the manager's actions rather
	 * than removing the single row.
	 */
	private void removeElement(Action act) throws Exception {
		manager.delAction(act);
		loadList();
	}
	
	/**
	 * Maps a class key to its description through the shared index, so ASql gives
	 * actionsClassesDes[0]; returns an empty string when the key is not listed.
	 */
	private String getDescrByAction(String action) {
		for (int i=0; i<actionsClasses.length; i++) {
			if (actionsClasses[i].equals(action)) return actionsClassesDes[i];
		}
		return "";
	}

	/**
	 * Reverse of getDescrByAction; a description not in the list yields an empty class key.
	 */
	private String getActionByDescr(String descr) {
		for (int i=0; i<actionsClassesDes.length; i++) {
			if (actionsClassesDes[i].equals(descr)) return actionsClasses[i];
		}
		return "";
	}
	
	/**
	 * For each key, loads the action class through CustomLoader and calls its static
	 * getSymbolicName and getEditor methods by reflection. If any step fails for a key, its
	 * description becomes the key itself and its editor slot is left null.
	 */
	private void loadClassDett() {
		actionsClassesDes=new String[actionsClasses.length];
		actionsClassesEditors=new GenericCustomActionEditor[actionsClasses.length];
		Class<? extends GenericCustomAction> actionClass;
		for (int i=0; i<actionsClasses.length; i++) {
			try {
				actionClass=CustomLoader.getCustomActionClass(actionsClasses[i]);
				actionsClassesDes[i]=(String)actionClass.getMethod("getSymbolicName").invoke(null);
				actionsClassesEditors[i]=(GenericCustomActionEditor)actionClass.getMethod("getEditor").invoke(null);
			} catch (Exception e) {
				// fall back to the class key as description
				actionsClassesDes[i]=actionsClasses[i];
			}
		}
	}
	
}
