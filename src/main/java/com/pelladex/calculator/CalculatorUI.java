package com.pelladex.calculator;

import com.pelladex.calculator.events.CalculatorEvent;
import com.pelladex.calculator.events.InternalCalculatorEvent;
import com.pelladex.calculator.interfaces.CalculatorListener;
import com.pelladex.calculator.interfaces.InternalCalculatorListener;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.IntViewEnvironment;

import java.text.DecimalFormatSymbols;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Calcolatrice scrivente sul motore {@link Calculator}: tastiera (anche quella del pc), visore e
 * striscia delle operazioni. Il tasto di invio chiude l'operazione in corso, restituisce il
 * totale ai {@link CalculatorListener} (la videata lo scrive nel campo che aveva il fuoco) e
 * chiude la finestra.
 */
public class CalculatorUI implements InternalCalculatorListener {

	/* Tasti: "," e' il separatore decimale del client, "<" cancella l'ultima cifra */
	private static final String[] KEYS = { "7", "8", "9", "/", "4", "5", "6", "*", "1", "2", "3", "-", "0", "00", ",", "+", "CL", "<", "%", "=" }; //$NON-NLS-1$
	/* Scelte dei decimali: automatici, poi 0..4 */
	private static final int DFT_DECIMALS = 2;

	private final Composite parent;
	private final Calculator calc = new Calculator();
	private final Vector<CalculatorListener> listeners = new Vector<CalculatorListener>();
	private final StringBuilder entry = new StringBuilder();
	/**
	 * Decimal separator of the client locale. The "," button and the keyboard '.' both type it, so
	 * an entry holds only this separator.
	 */
	private final String decSep;
	private Shell shell = null;
	private List tape = null;
	private Text display = null;
	/* Controllo che aveva il fuoco all'apertura: lo riprende all'invio */
	private Control focus = null;
	private Listener keys = null;

	/**
	 * Costruttore
	 * @param parent	videata che riceve il totale
	 */
	public CalculatorUI(Composite parent) {
		this.parent = parent;
		decSep = String.valueOf(new DecimalFormatSymbols(IntViewEnvironment.getClientLocale()).getDecimalSeparator());
		calc.setNumOfDecimal(DFT_DECIMALS);
		calc.addCalculatorListener(this);
	}

	public synchronized void addCalculatorListener(CalculatorListener listener) {
		listeners.add(listener);
	}

	/**
	 * Apre la finestra della calcolatrice
	 */
	public void open() {
		// Taken before the new shell grabs the focus, so send() can give it back to the field that
		// had it.
		focus = parent.getDisplay().getFocusControl();
		shell = new Shell(parent.getShell(), SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("text.manager.calc")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(4, true));
		tape = new List(shell, SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		gd.heightHint = 150;
		tape.setLayoutData(gd);
		display = new Text(shell, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
		display.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		new Label(shell, SWT.NONE).setText(Messages.getString("text.calc.decimals")); //$NON-NLS-1$
		final Combo dec = new Combo(shell, SWT.READ_ONLY);
		dec.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		dec.setItems(Messages.getString("text.calc.auto"), "0", "1", "2", "3", "4"); //$NON-NLS-1$
		// Item 0 is the automatic choice, so the index is the number of decimals plus one (2
		// decimals selects index 3).
		dec.select(DFT_DECIMALS + 1);
		dec.addListener(SWT.Selection, e -> {
			// Index 0 gives -1, the automatic choice; indexes 1..5 give 0..4 decimals.
			calc.setNumOfDecimal(dec.getSelectionIndex() - 1);
			show(calc.getResult());
		});
		for (String k : KEYS) {
			// The button shows and sends the locale separator, so press() sees the same string it
			// compares with decSep.
			final String key = k.equals(",") ? decSep : k; //$NON-NLS-1$
			Button b = new Button(shell, SWT.PUSH);
			b.setText(key);
			b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			b.addListener(SWT.Selection, e -> press(key));
		}
		Button send = new Button(shell, SWT.PUSH);
		send.setText(Messages.getString("text.calc.send")); //$NON-NLS-1$
		send.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		send.addListener(SWT.Selection, e -> send());
		// tastiera del pc: cifre, separatori, operazioni, invio (=), backspace (<), esc (CL)
		keys = e -> {
			// The filter is on the Display and sees every KeyDown of the application. Only keys
			// typed in this calculator's shell are handled; the others pass through untouched.
			if (!(e.widget instanceof Control) || ((Control) e.widget).getShell() != shell)
				return;
			// '.' is mapped to the locale separator so it works in either locale. Enter gives "="
			// and does not send the result.
			String k = e.character == '.' ? decSep : e.character == '\r' ? "=" : e.character == SWT.BS ? "<" : e.character == SWT.ESC ? "CL" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					: String.valueOf(e.character);
			if (k.equals(decSep) || "0123456789+-*/%=".indexOf(k) >= 0 || k.equals("<") || k.equals("CL")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Cancelling the event keeps the key from also acting on the focused control of
				// the calculator.
				e.doit = false;
				press(k);
			}
		};
		shell.getDisplay().addFilter(SWT.KeyDown, keys);
		// The filter belongs to the Display and would outlive the window. It is removed on dispose
		// so it stops pointing to a disposed shell.
		shell.addListener(SWT.Dispose, e -> e.display.removeFilter(SWT.KeyDown, keys));
		show(0);
		shell.pack();
		shell.open();
	}

	/**
	 * Tasto premuto
	 */
	private void press(String key) {
		switch (key) {
			case "CL": //$NON-NLS-1$
				entry.setLength(0);
				// CL empties both the entry and the engine. It returns because calculate() has
				// already updated the display.
				calculate(Calculator.OperationType.CLEAR_ALL, false);
				return;
			case "<": //$NON-NLS-1$
				// Backspace on an empty entry does nothing.
				if (entry.length() > 0)
					entry.setLength(entry.length() - 1);
				break;
			case "+": //$NON-NLS-1$
				calculate(Calculator.OperationType.ADD, false);
				return;
			case "-": //$NON-NLS-1$
				calculate(Calculator.OperationType.SUB, false);
				return;
			case "*": //$NON-NLS-1$
				calculate(Calculator.OperationType.MULT, false);
				return;
			case "/": //$NON-NLS-1$
				calculate(Calculator.OperationType.DIV, false);
				return;
			case "=": //$NON-NLS-1$
				calculate(Calculator.OperationType.EQUAL, false);
				return;
			case "%": //$NON-NLS-1$
				// percentuale del risultato, chiusa come un totale (200 + 15% = 230)
				calculate(Calculator.OperationType.EQUAL, true);
				return;
			default:
				// A second separator in the same number is ignored.
				if (key.equals(decSep) && entry.indexOf(decSep) >= 0)
					return;
				// A leading separator gets a zero in front, so ",5" is typed as "0,5".
				if (key.equals(decSep) && entry.length() == 0)
					entry.append('0');
				entry.append(key);
		}
		// Only digit, separator and backspace keys get here; an empty entry shows 0.
		display.setText(entry.length() == 0 ? "0" : entry.toString()); //$NON-NLS-1$
	}

	/**
	 * Passa al motore il numero digitato (0 se nessuno) con l'operazione
	 */
	private void calculate(Calculator.OperationType type, boolean percentage) {
		try {
			// An operator pressed with nothing typed passes 0 to the engine.
			double number = entry.length() == 0 ? 0 : calc.parseNumber(entry.toString());
			// The entry is emptied before the engine call and also on any error. A number that
			// fails to parse, or an operation the engine rejects, is dropped rather than carried
			// into the next key.
			entry.setLength(0);
			calc.calculate(new Operation(number, type, percentage));
		} catch (Exception e) {
			entry.setLength(0);
		}
		// The display always shows the engine result, even after a failure.
		show(calc.getResult());
	}

	private void show(double value) {
		display.setText(format(value));
	}

	private String format(double value) {
		try {
			// If the engine cannot format the value, the plain double text is shown instead.
			return calc.getFormattedNumber(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Chiude l'operazione in corso, chiude la finestra e restituisce il totale
	 */
	private void send() {
		// A number still being typed is closed with "=". Otherwise the current result is sent as
		// it is.
		if (entry.length() > 0)
			calculate(Calculator.OperationType.EQUAL, false);
		// The value is formatted before the window goes, using the decimals chosen in it.
		CalculatorEvent ce = new CalculatorEvent(this, format(calc.getResult()));
		// Order matters: the window closes and the previous field gets the focus back before the
		// listeners run, so the total lands in that field.
		shell.dispose();
		parent.getShell().forceActive();
		if (focus != null && !focus.isDisposed())
			focus.setFocus();
		// A copy is iterated, so a listener can add listeners while being notified without
		// breaking the loop.
		for (CalculatorListener l : new Vector<CalculatorListener>(listeners))
			l.calcReturnValue(ce);
	}

	@Override
	public void updateStack(InternalCalculatorEvent ice) {
		Operation op = ice.getOperation();
		// Tape line: the formatted number, "%" when it is a percentage, then the operator text.
		tape.add(format(op.getNumber()) + (op.isPercentage() ? "% " : " ") + op.getOpType().getOpText()); //$NON-NLS-1$ //$NON-NLS-2$
		// Keeps the last line in view.
		tape.setTopIndex(tape.getItemCount() - 1);
	}

	@Override
	public void updateResult(InternalCalculatorEvent ice) {
		// il visore mostra il risultato dopo ogni operazione (show)
	}

	@Override
	public void clearStack(InternalCalculatorEvent ice) {
		tape.removeAll();
	}
}
