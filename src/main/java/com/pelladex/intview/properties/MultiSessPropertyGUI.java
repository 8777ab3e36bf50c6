/*
 * Edits the session count and, for each session up to five, a background colour and gradient flag
 * held in a shared MultiSessProperty array. getUI builds a grid with a count combo and one row per
 * session up to the count; choosing another count disposes the canvas and builds it again.
 * loadData copies stored colours and flags into the rows that exist, and saveData writes them
 * back, storing null and false for rows not shown. Row widgets live in numbered fields that
 * disposeUI clears, and those null fields are how loading and saving tell which rows exist.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Listens to its own count combo; each row's widgets get their own anonymous listeners.
 */
public class MultiSessPropertyGUI implements SelectionListener, VideoGUI{

	/**
	 * Indexed by row, 0 for session 1; loadData and saveData read and write indices 0 to 4, so the
	 * array needs at least five entries.
	 */
	private MultiSessProperty[] props = null;
	
	/**
	 * Its selection index plus one is the number of session rows, so item 0 means one session.
	 */
	private Combo combo = null;
	
	/**
	 * Row checkbox: ticking it enables that row's swatch, colour button and gradient box, and
	 * saveData keeps a row's colour only while its colour button is enabled, so the checkbox
	 * decides whether the colour is saved.
	 */
	private Button bBckEnabled1 = null;
	private Button bBckEnabled2 = null;
	private Button bBckEnabled3 = null;
	private Button bBckEnabled4 = null;
	private Button bBckEnabled5 = null;
	/**
	 * 30 by 30 canvases showing each row's colour, or the shell background when the row has none.
	 */
	private Canvas bBckExample1 = null;
	private Canvas bBckExample2 = null;
	private Canvas bBckExample3 = null;
	private Canvas bBckExample4 = null;
	private Canvas bBckExample5 = null;
	private Button bBckChoice1 = null;
	private Button bBckChoice2 = null;
	private Button bBckChoice3 = null;
	private Button bBckChoice4 = null;
	private Button bBckChoice5 = null;
	/**
	 * Unlike the other row widgets, disposeUI does not null these, so after a rebuild with fewer
	 * rows a field may still point at a disposed box.
	 */
	private Button bEnableGradient1 = null;
	private Button bEnableGradient2 = null;
	private Button bEnableGradient3 = null;
	private Button bEnableGradient4 = null;
	private Button bEnableGradient5 = null;
	/**
	 * Colour picked or loaded for each row; loadData overwrites all five from props, so a colour
	 * picked but not saved is lost when the count changes.
	 */
	private Color bckCol1 = null;
	private Color bckCol2 = null;
	private Color bckCol3 = null;
	private Color bckCol4 = null;
	private Color bckCol5 = null;

	/**
	 * Number of session rows to build; taken from props[0] at construction and from the combo on
	 * each change.
	 */
	private int selectedIndx = 1;

	/**
	 * Holds every widget of the panel; each rebuild disposes it and puts a new one in cMain.
	 */
	private Canvas cVideoProps = null;
	private Composite cMain = null;

	/**
	 * True until the first getUI call has done its one rebuild; clearing it before calling
	 * cambioTendina stops the nested getUI from rebuilding again.
	 */
	private boolean primogiro = true;
	
	
	
	/**
	 * Reads the count from the first entry only; the array is kept by reference, so saveData
	 * changes the caller's objects.
	 */
	public MultiSessPropertyGUI(MultiSessProperty[] props){
		this.props = props;
		selectedIndx = props[0].getNumSess();
	}
	
	
	@Override
	public Composite getUI(Composite parent) {
		// Kept so later rebuilds place the new canvas in the same parent.
		cMain = parent;
		cVideoProps = new Canvas(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.minimumHeight=300;
		cVideoProps.setLayoutData(gd);
		
		// Five columns fit one session row exactly: label, enable box, swatch, colour button and
		// gradient box; the header's label plus the combo spanning four also fills five.
		GridLayout layout = new GridLayout(5, false);
		cVideoProps.setLayout(layout);
		
		Label l = new Label(cVideoProps, SWT.NONE);
			l.setText(Messages.getString("text.properties.numsess"));
		
		int maxsess=5;
		String[] des = new String[maxsess];
		// Items are "1" to "5", so item index i stands for i+1 sessions.
		for(int i=1; i<=maxsess; i++){
			des[i-1] = i+"";
		}
		
		combo = new Combo(cVideoProps, SWT.READ_ONLY);
		combo.setItems(des);
		combo.addSelectionListener(this);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=4;
		gd.grabExcessHorizontalSpace=true;
		combo.setLayoutData(gd);
		
		l = new Label(cVideoProps, SWT.NONE);
			l.setText(Messages.getString("text.properties.bkcolor"));
		
		// Toggling enables or disables the swatch, colour button and gradient box together with
		// the checkbox's state.
		bBckEnabled1 = new Button(cVideoProps, SWT.CHECK);
		bBckEnabled1.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean b = bBckEnabled1.getSelection();
				bBckExample1.setEnabled(b);
				bBckChoice1.setEnabled(b);
				bEnableGradient1.setEnabled(b);
			}

		});
		bBckExample1 = new Canvas(cVideoProps, SWT.NONE);
		gd = new GridData();
		gd.widthHint=30;
		gd.heightHint=30;
		bBckExample1.setLayoutData(gd);
		
		bBckChoice1 = new Button(cVideoProps, SWT.PUSH);
		bBckChoice1.setText(Messages.getString("text.properties.colorchoice"));
		bBckChoice1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bBckChoice1.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cd = new ColorDialog(cVideoProps.getShell());
				// open returns null when the dialog is cancelled, in which case the previous
				// colour and swatch stay as they were.
				RGB col = cd.open();
				if(col!=null){
					bckCol1 = new Color(cVideoProps.getShell().getDisplay(), col);
					bBckExample1.setBackground(bckCol1);
				}
			}
			
		});
		
		bEnableGradient1 = new Button(cVideoProps, SWT.CHECK);
			bEnableGradient1.setText(Messages.getString("text.properties.colorgradient"));
		
		// Every row starts disabled, checkbox included; loadData enables rows once the combo has a
		// selection.
		bBckEnabled1.setEnabled(false);
		bBckExample1.setEnabled(false);
		bBckChoice1.setEnabled(false);
		bEnableGradient1.setEnabled(false);
		
		// Rows 2 to 5 are built only while the count reaches them: a count of 3 builds rows 1 to 3
		// and leaves the fields of rows 4 and 5 null.
		if(selectedIndx>1){
			l = new Label(cVideoProps, SWT.NONE);
				l.setText(Messages.getString("text.properties.bkcolor"));
			
			bBckEnabled2 = new Button(cVideoProps, SWT.CHECK);
			bBckEnabled2.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean b = bBckEnabled2.getSelection();
					bBckExample2.setEnabled(b);
					bBckChoice2.setEnabled(b);
					bEnableGradient2.setEnabled(b);
				}

			});
			bBckExample2 = new Canvas(cVideoProps, SWT.NONE);
			gd = new GridData();
			gd.widthHint=30;
			gd.heightHint=30;
			bBckExample2.setLayoutData(gd);
			
			bBckChoice2 = new Button(cVideoProps, SWT.PUSH);
			bBckChoice2.setText(Messages.getString("text.properties.colorchoice"));
			bBckChoice2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			bBckChoice2.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					ColorDialog cd = new ColorDialog(cVideoProps.getShell());
					RGB col = cd.open();
					if(col!=null){
						bckCol2 = new Color(cVideoProps.getShell().getDisplay(), col);
						bBckExample2.setBackground(bckCol2);
					}
				}
				
			});
			
			bEnableGradient2 = new Button(cVideoProps, SWT.CHECK);
				bEnableGradient2.setText(Messages.getString("text.properties.colorgradient"));
			
			bBckEnabled2.setEnabled(false);
			bBckExample2.setEnabled(false);
			bBckChoice2.setEnabled(false);
			bEnableGradient2.setEnabled(false);
		}
		
		if(selectedIndx>2){
			l = new Label(cVideoProps, SWT.NONE);
				l.setText(Messages.getString("text.properties.bkcolor"));
			
			bBckEnabled3 = new Button(cVideoProps, SWT.CHECK);
			bBckEnabled3.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean b = bBckEnabled3.getSelection();
					bBckExample3.setEnabled(b);
					bBckChoice3.setEnabled(b);
					bEnableGradient3.setEnabled(b);
				}

			});
			bBckExample3 = new Canvas(cVideoProps, SWT.NONE);
			gd = new GridData();
			gd.widthHint=30;
			gd.heightHint=30;
			bBckExample3.setLayoutData(gd);
			
			bBckChoice3 = new Button(cVideoProps, SWT.PUSH);
			bBckChoice3.setText(Messages.getString("text.properties.colorchoice"));
			bBckChoice3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			bBckChoice3.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					ColorDialog cd = new ColorDialog(cVideoProps.getShell());
					RGB col = cd.open();
					if(col!=null){
						bckCol3 = new Color(cVideoProps.getShell().getDisplay(), col);
						bBckExample3.setBackground(bckCol3);
					}
				}
				
			});
			
			bEnableGradient3 = new Button(cVideoProps, SWT.CHECK);
				bEnableGradient3.setText(Messages.getString("text.properties.colorgradient"));
			
			bBckEnabled3.setEnabled(false);
			bBckExample3.setEnabled(false);
			bBckChoice3.setEnabled(false);
			bEnableGradient3.setEnabled(false);
		}
		
		if(selectedIndx>3){
			l = new Label(cVideoProps, SWT.NONE);
				l.setText(Messages.getString("text.properties.bkcolor"));
			
			bBckEnabled4 = new Button(cVideoProps, SWT.CHECK);
			bBckEnabled4.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean b = bBckEnabled4.getSelection();
					bBckExample4.setEnabled(b);
					bBckChoice4.setEnabled(b);
					bEnableGradient4.setEnabled(b);
				}

			});
			bBckExample4 = new Canvas(cVideoProps, SWT.NONE);
			gd = new GridData();
			gd.widthHint=30;
			gd.heightHint=30;
			bBckExample4.setLayoutData(gd);
			
			bBckChoice4 = new Button(cVideoProps, SWT.PUSH);
			bBckChoice4.setText(Messages.getString("text.properties.colorchoice"));
			bBckChoice4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			bBckChoice4.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					ColorDialog cd = new ColorDialog(cVideoProps.getShell());
					RGB col = cd.open();
					if(col!=null){
						bckCol4 = new Color(cVideoProps.getShell().getDisplay(), col);
						bBckExample4.setBackground(bckCol4);
					}
				}
				
			});
			
			bEnableGradient4 = new Button(cVideoProps, SWT.CHECK);
				bEnableGradient4.setText(Messages.getString("text.properties.colorgradient"));
			
			bBckEnabled4.setEnabled(false);
			bBckExample4.setEnabled(false);
			bBckChoice4.setEnabled(false);
			bEnableGradient4.setEnabled(false);
		}
		
		if(selectedIndx>4){
			l = new Label(cVideoProps, SWT.NONE);
				l.setText(Messages.getString("text.properties.bkcolor"));
				
			bBckEnabled5 = new Button(cVideoProps, SWT.CHECK);
			bBckEnabled5.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean b = bBckEnabled5.getSelection();
					bBckExample5.setEnabled(b);
					bBckChoice5.setEnabled(b);
					bEnableGradient5.setEnabled(b);
				}

			});
			bBckExample5 = new Canvas(cVideoProps, SWT.NONE);
			gd = new GridData();
			gd.widthHint=30;
			gd.heightHint=30;
			bBckExample5.setLayoutData(gd);
			
			bBckChoice5 = new Button(cVideoProps, SWT.PUSH);
			bBckChoice5.setText(Messages.getString("text.properties.colorchoice"));
			bBckChoice5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			bBckChoice5.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					ColorDialog cd = new ColorDialog(cVideoProps.getShell());
					RGB col = cd.open();
					if(col!=null){
						bckCol5 = new Color(cVideoProps.getShell().getDisplay(), col);
						bBckExample5.setBackground(bckCol5);
					}
				}
				
			});
			
			bEnableGradient5 = new Button(cVideoProps, SWT.CHECK);
				bEnableGradient5.setText(Messages.getString("text.properties.colorgradient"));
			
			bBckEnabled5.setEnabled(false);
			bBckExample5.setEnabled(false);
			bBckChoice5.setEnabled(false);
			bEnableGradient5.setEnabled(false);
		}
		
		
		
		
		try{
			// On the first call the panel is discarded and built again through cambioTendina,
			// which also selects the stored count and loads the data; the outer call then returns
			// cVideoProps, which by then is the rebuilt canvas.
			if(primogiro){
				primogiro=false;
				cambioTendina();	
			}
		}catch(Exception ex){
			showErrMsgBox(ex);
		}
		
		return cVideoProps;
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}
	@Override
	public void widgetSelected(SelectionEvent e) {
		try{
			// The rebuild replaces the combo, so the new one has to be selected again below.
			// Without that, loadData sees index -1 and loads nothing.
			selectedIndx = combo.getSelectionIndex()+1;
			// disposeUI nulls the row fields, so rows above the new count stay null and loadData
			// and saveData skip them.
			disposeUI();
			getUI(cMain);
			cMain.layout(true);

			combo.select(selectedIndx-1);
			// Reloads every row from props, so edits not yet saved are replaced by the stored
			// values.
			loadData();
			
		}catch(Exception ex){
			showErrMsgBox(ex);
		}
	}
	
	
	
	
	/**
	 * Rebuilds the panel for selectedIndx and loads it; Combo.select ignores an out-of-range
	 * index, so a stored count outside 1 to 5 leaves nothing selected and loadData returns without
	 * filling the rows.
	 */
	public void cambioTendina(){
		disposeUI();
		getUI(cMain);
		combo.select(selectedIndx-1);
		loadData();
		cMain.layout(true);
	}
	
	private void loadData(){
		// With no selection nothing is read, and the rows stay disabled as getUI built them.
		int index = combo.getSelectionIndex();
		if(index<0)
			return;

		
		// All five colours are read whatever the count, so rows that are not built still have
		// their stored colour in these fields.
		bckCol1 = props[0].getBackgroundColor();
		bckCol2 = props[1].getBackgroundColor();
		bckCol3 = props[2].getBackgroundColor();
		bckCol4 = props[3].getBackgroundColor();
		bckCol5 = props[4].getBackgroundColor();
		
		// The box is ticked only when a colour is stored; with none, the swatch shows the shell
		// background and the colour button stays off, so saving straight away stores null for the
		// row.
		if(bBckEnabled1!=null && bBckChoice1!=null){
			bBckEnabled1.setSelection(bckCol1!=null);
			bBckEnabled1.setEnabled(true);
			
			bEnableGradient1.setEnabled(true);
			bEnableGradient1.setSelection(props[0].isEnableGradient());
			if(bckCol1!=null){
				bBckExample1.setEnabled(true);
				bBckExample1.setBackground(bckCol1);
				bBckChoice1.setEnabled(true);
			}else{
				bBckExample1.setEnabled(false);
				bBckExample1.setBackground(cVideoProps.getShell().getBackground());
				bBckChoice1.setEnabled(false);
			}
		}
		
		// Rows 2 to 5 follow row 1; each block runs only when that row was built, since rows above
		// the count keep null fields.
		if(bBckEnabled2!=null && bBckChoice2!=null){
			bBckEnabled2.setSelection(bckCol2!=null);
			bBckEnabled2.setEnabled(true);
		
			bEnableGradient2.setEnabled(true);
			bEnableGradient2.setSelection(props[1].isEnableGradient());
			if(bckCol2!=null){
				bBckExample2.setEnabled(true);
				bBckExample2.setBackground(bckCol2);
				bBckChoice2.setEnabled(true);
			}else{
				bBckExample2.setEnabled(false);
				bBckExample2.setBackground(cVideoProps.getShell().getBackground());
				bBckChoice2.setEnabled(false);
			}
		}
		
		if(bBckEnabled3!=null && bBckChoice3!=null){
			bBckEnabled3.setSelection(bckCol3!=null);
			bBckEnabled3.setEnabled(true);
		
			bEnableGradient3.setEnabled(true);
			bEnableGradient3.setSelection(props[2].isEnableGradient());
			if(bckCol3!=null){
				bBckExample3.setEnabled(true);
				bBckExample3.setBackground(bckCol3);
				bBckChoice3.setEnabled(true);
			}else{
				bBckExample3.setEnabled(false);
				bBckExample3.setBackground(cVideoProps.getShell().getBackground());
				bBckChoice3.setEnabled(false);
			}
		}
		
		if(bBckEnabled4!=null && bBckChoice4!=null){
			bBckEnabled4.setSelection(bckCol4!=null);
			bBckEnabled4.setEnabled(true);
		
			bEnableGradient4.setEnabled(true);
			bEnableGradient4.setSelection(props[3].isEnableGradient());
			if(bckCol4!=null){
				bBckExample4.setEnabled(true);
				bBckExample4.setBackground(bckCol4);
				bBckChoice4.setEnabled(true);
			}else{
				bBckExample4.setEnabled(false);
				bBckExample4.setBackground(cVideoProps.getShell().getBackground());
				bBckChoice4.setEnabled(false);
			}
		}
		
		if(bBckEnabled5!=null && bBckChoice5!=null){
			bBckEnabled5.setSelection(bckCol5!=null);
			bBckEnabled5.setEnabled(true);
		
			bEnableGradient5.setEnabled(true);
			bEnableGradient5.setSelection(props[4].isEnableGradient());
			if(bckCol5!=null){
				bBckExample5.setEnabled(true);
				bBckExample5.setBackground(bckCol5);
				bBckChoice5.setEnabled(true);
			}else{
				bBckExample5.setEnabled(false);
				bBckExample5.setBackground(cVideoProps.getShell().getBackground());
				bBckChoice5.setEnabled(false);
			}
		}
	}
	
	
	public void saveData() throws Exception{
		// Returns without touching props when nothing is selected, so after an out-of-range stored
		// count nothing is saved.
		int index = combo.getSelectionIndex();
		if(index<0)
			return;
		
		// A colour is kept only for a row that exists with its colour button enabled; with a count
		// of 2, props[2] to props[4] get null, as does any shown row whose box is unticked.
		Color c1=null, c2=null, c3=null, c4=null, c5=null;
		if(bBckEnabled1!=null && bBckChoice1!=null && bBckChoice1.isEnabled())
			c1=bckCol1;
		if(bBckEnabled2!=null && bBckChoice2!=null && bBckChoice2.isEnabled())
			c2=bckCol2;
		if(bBckEnabled3!=null && bBckChoice3!=null && bBckChoice3.isEnabled())
			c3=bckCol3;
		if(bBckEnabled4!=null && bBckChoice4!=null && bBckChoice4.isEnabled())
			c4=bckCol4;
		if(bBckEnabled5!=null && bBckChoice5!=null && bBckChoice5.isEnabled())
			c5=bckCol5;
		
		props[0].setBackgroundColor(c1);
		props[1].setBackgroundColor(c2);
		props[2].setBackgroundColor(c3);
		props[3].setBackgroundColor(c4);
		props[4].setBackgroundColor(c5);
		
		// Because disposeUI leaves these fields set, a row that is no longer built may still hold
		// a disposed box; the isDisposed test stores false for it instead of reading a disposed
		// widget.
		props[0].setEnableGradient(bEnableGradient1!=null && !bEnableGradient1.isDisposed() ? bEnableGradient1.getSelection() : false);
		props[1].setEnableGradient(bEnableGradient2!=null && !bEnableGradient2.isDisposed() ? bEnableGradient2.getSelection() : false);
		props[2].setEnableGradient(bEnableGradient3!=null && !bEnableGradient3.isDisposed() ? bEnableGradient3.getSelection() : false);
		props[3].setEnableGradient(bEnableGradient4!=null && !bEnableGradient4.isDisposed() ? bEnableGradient4.getSelection() : false);
		props[4].setEnableGradient(bEnableGradient5!=null && !bEnableGradient5.isDisposed() ? bEnableGradient5.getSelection() : false);
		
		// Every entry gets the same count, index plus one: choosing the third combo item stores 3
		// in all five.
		props[0].setNumSess(index+1);
		props[1].setNumSess(index+1);
		props[2].setNumSess(index+1);
		props[3].setNumSess(index+1);
		props[4].setNumSess(index+1);
	}

	
	
	
	private void showErrMsgBox(Exception exc){
		// Parents the error dialog on the shell of the current canvas.
		IntViewErrorMessage iwem = new IntViewErrorMessage(cVideoProps.getShell());
		iwem.open(exc);
	}
	
	
	
	@Override
	public void disposeUI(){
		try{
			// Disposing the canvas also disposes its children, combo included; the row fields are
			// set to null because loadData and saveData test them for null, not for disposal, and
			// any exception here is swallowed so the rebuild that follows still runs.
			if(cVideoProps!=null && !cVideoProps.isDisposed()){
				cVideoProps.dispose();
				
				bBckEnabled1 = null;
				bBckEnabled2 = null;
				bBckEnabled3 = null;
				bBckEnabled4 = null;
				bBckEnabled5 = null;
				bBckExample1 = null;
				bBckExample2 = null;
				bBckExample3 = null;
				bBckExample4 = null;
				bBckExample5 = null;
				bBckChoice1 = null;
				bBckChoice2 = null;
				bBckChoice3 = null;
				bBckChoice4 = null;
				bBckChoice5 = null;
			}
		}catch (Exception e){}
	}
	
}
