/*
 * A modal dialog asks the user for the values of a parsed SqlParams list and writes them back into
 * it. open builds one labelled input per parameter in a two-column grid. It then runs the
 * display's event loop until the shell is disposed, so the call blocks. Pressing OK converts each
 * widget's content to a typed value in parameter order, stores the list with setParmsValues and
 * makes open return true. Annulla or closing the window returns false and leaves the values
 * untouched.
 */
package com.pelladex.intview.video.customactions.parms;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

class ParamsEditor extends Dialog {
	private SqlParams params;
	/**
	 * Set only by the OK button; it decides what open returns.
	 */
	private boolean okParms=false;
	/**
	 * Input widgets in the same order as params.getParms(); each widget carries its SqlParam as
	 * data, which setValues reads back to pick the conversion.
	 */
	private List<Widget> wList=new ArrayList<>();
	
	public ParamsEditor(Shell parent) {
		this(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public ParamsEditor(Shell parent, int style) {
		super(parent, style);
		setText("Richiesta parametri");
	}

	public boolean open(SqlParams params) {
		this.params=params;
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		createContents(shell);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return okParms;
	}

	private void createContents(Shell shell) {
		shell.setLayout(new GridLayout(2, true));
		params.getParms().stream().map((p)->{
			return buildField(shell,p);
		}).forEach(wList::add);
		
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
		ok.setLayoutData(data);
		ok.addListener(SWT.Selection, (e)->{
			setValues();
			okParms=true;
			shell.dispose();
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Annulla");
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		cancel.setLayoutData(data);
		cancel.addListener(SWT.Selection, (e)->{
			shell.dispose();
		});
		shell.setDefaultButton(ok);
	}

	private void setValues() {
		List<Object> values =new ArrayList<>();
		for(Widget w:wList) {
			SqlParam p=(SqlParam)w.getData();
			switch(p.getType()) {
			case DATE:
				values.add(parseDate(((DateTime)w), p.getDatePattern()));
				break;
			case NUMBER:
				// an empty field counts as 0, like any text the modify listener cannot read
				String number=((Text)w).getText().replace(",", ".");
				values.add(number.isEmpty() ? BigDecimal.ZERO : new BigDecimal(number));
				break;
			case COMBOSTRING:
				values.add(((Combo)w).getText());
				break;
			case STRING:
			default:
				values.add(((Text)w).getText());
				break;
			}
		}
		params.setParmsValues(values);
	}

	private Object parseDate(DateTime w, String pattern) {
		// Calendar months and DateTime months are both zero-based, so the picker's values go in
		// unchanged, at midnight. Without a pattern the result is a java.sql.Date. With a pattern,
		// the formatted text is parsed as an int, so the pattern must yield only digits; for
		// instance "yyyyMMdd" gives an eight-digit number.
		Calendar c=Calendar.getInstance();
		c.set(w.getYear(), w.getMonth(), w.getDay(),0,0,0);
		if (pattern==null || pattern.isEmpty()) {
			return new java.sql.Date(c.getTime().getTime()); 
		} 
		// a leading "x" shifts the year back by 40 before formatting
		if (pattern.startsWith("x")) {
			// The "x" marker itself is removed so SimpleDateFormat never sees it.
			pattern=pattern.substring(1);
			c.set(w.getYear()-40, w.getMonth(), w.getDay(),0,0,0);
		}
		DateFormat df = new SimpleDateFormat(pattern);
		return Integer.parseInt(df.format(c.getTime()));
	}

	private Widget buildField(Shell shell, SqlParam p) {
		Label label = new Label(shell, SWT.NONE);
		label.setText(p.getCaption());
		switch (p.getType()) {
		case DATE:
			var dateTime = new DateTime(shell, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN);
			dateTime.setData(p);
			// A default is used only when it has exactly eight characters: the first four are the
			// year, the next two the month (reduced by one for the zero-based picker) and the last
			// two the day.
			if (!p.getDft().isEmpty() && p.getDft().length()==8) {
				dateTime.setDate(
						Integer.parseInt(p.getDft().substring(0,4)), 
						Integer.parseInt(p.getDft().substring(4,6))-1, 
						Integer.parseInt(p.getDft().substring(6))
						);
			}
			return dateTime;
		case COMBOSTRING:
			var cm=new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
			cm.setData(p);
			// The default holds the comma-separated choices. The first one is preselected and the
			// combo is read-only, so the result is one of those choices.
			cm.setItems(p.getDft().split(","));
			cm.select(0);
			return cm;
		case NUMBER:
			var t = new Text(shell, SWT.BORDER | SWT.RIGHT);
			t.setData(p);
			t.setText(p.getDft());
			// Selecting all on focus lets a typed value replace the default at once.
			t.addListener(SWT.FocusIn, (l)->{
				var txt=(Text)l.widget;
				txt.selectAll();
			});
			GridData gd=new GridData();
			gd.widthHint=150;
			t.setLayoutData(gd);
			// Each edit keeps only digits, '-' and ',', reads ',' as the decimal separator and
			// rounds HALF_DOWN to the parameter's scale. With scale 2, typing "12,345" becomes
			// 12.345, is rounded to 12.34 and shown as "12,34". A trailing comma is put back so
			// decimals can still be typed. Text that does not parse, such as a lone "-", becomes
			// "0".
			t.addModifyListener((l)->{
				var tw=((Text)l.widget);
				String txt=tw.getText();
				if (txt.isEmpty()) {
					return;
				}
				StringBuilder newTxt=new StringBuilder();
				for(char c:txt.toCharArray()){
					if ((c>='0' && c<='9') || c=='-' || c==',') {
						newTxt.append(c);
					}
				}
				try {
					String oTxt=newTxt.toString();
					BigDecimal bd=new BigDecimal(oTxt.replaceAll(",", "."));
					if (bd.scale()>p.getScale()) {
						bd=bd.setScale(p.getScale(), java.math.RoundingMode.HALF_DOWN);
					}
					txt=bd.toPlainString().replaceAll("\\.", ",");
					if (oTxt.endsWith(",")) {
						txt+=",";
					}
				} catch (NumberFormatException nfe) {
					txt="0";
				}
				// setText fires this listener again; comparing first stops the loop once the text
				// is stable.
				if (!txt.equals(tw.getText())) {
					tw.setText(txt);
				}
			});
			return t;
		case STRING:
			t = new Text(shell, SWT.BORDER);
			t.setData(p);
			t.setText(p.getDft());
			// The parameter's length caps how many characters can be typed.
			t.setTextLimit(p.getLength());
			t.addListener(SWT.FocusIn, (l)->{
				var txt=(Text)l.widget;
				txt.selectAll();
			});
			gd=new GridData();
			gd.widthHint=150;
			t.setLayoutData(gd);
			return t;
		default:
			return null;
		}
	}

}
