package com.pelladex.calculator;

import com.pelladex.calculator.events.InternalCalculatorEvent;
import com.pelladex.calculator.interfaces.InternalCalculatorListener;
import com.pelladex.intview.video.IntViewEnvironment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class will calculate all steps for one operation. It will receive every
 * new input from the user and calculate it and update all events for this action.
 * 
 * @see			Operation
 * @see			OperationType
 * @see			InternalCalculatorEvent
 * @see			InternalCalculatorListener
 */
public class Calculator {
	
	/**
	 * hold all listener for the calculator
	 */
	private Vector<InternalCalculatorListener> listeners = null;
	
	/**
	 * this stack is the memory that holds all operations for the result.
	 */
	private Vector<Operation> stack = null;
	
	/**
	 * the result for last action and all actions
	 */
	private double result = 0;
	
	/**
	 * what was the last operation, use as decision for next calculation
	 */
	private Calculator.OperationType lastOperation = null;
	
	/**
	 * how many number after the decimal
	 */
	private int numOfDecimal = AUTO_ADJUST_DECIMAL;
	
	/**
	 * auto adjust the number after decimal
	 */
	public static final int AUTO_ADJUST_DECIMAL = -1;
	
	/**
	 * use this formatter for number parser and formatting
	 */
	private DecimalFormat numberFormatter = null;
	
	/**
	 * Create a new calculator
	 */
	public Calculator() {
		// Listeners are created before the first clear so the CLEAR_STACK event it fires has a
		// list to walk.
		localInit();
	}
	
	/**
	 * calculate the current operation with the last and store it in the stack
	 * 
	 * @param		oper				the operation to calculate
	 * @return		boolean				calculated or not
	 * @exception	Exception
	 */
	public boolean calculate(Operation oper)throws Exception {
		try {
			// Clearing returns before the stack update, so CLEAR_ALL itself is never stacked.
			if (oper.getOpType() == OperationType.CLEAR_ALL) {
				clearOperation();
				return true;
			} else {
				double d = oper.getNumber();
				if (oper.isPercentage()) {
					// A percentage is taken of the running result, e.g. result 200 with 15 percent
					// gives d = 30.
					d = fixDecimal((getResult() / 100) * oper.getNumber());
				}
				// lastOperation is the operator typed before this number, so the new number is
				// applied with the previous operator, not its own; it starts as ADD so the first
				// number is simply added to 0. EQUAL and TOTAL have no case and leave the result
				// unchanged.
				switch (lastOperation) {
					case ADD: {
						setResult(getResult() + d);
						break;
					}
					case SUB: {
						setResult(getResult() - d);
						break;
					}
					case MULT: {
						// After MULT a percentage already is result times number over 100, so it
						// replaces the result instead of being multiplied again: 200 * 15% gives
						// 30.
						setResult(oper.isPercentage()? d : (getResult() * d));
						break;
					}
					case DIV: {
						// Division by zero gives Infinity or NaN, not an exception, so it still
						// counts as calculated.
						setResult(getResult() / d);
						break;
					}
				}
			}
		} catch (Exception ex) {
			// When anything throws, the operation is not stacked and lastOperation is kept, so the
			// next input still uses the previous operator.
			return false;
		}
		
		addStack(oper);
		
		lastOperation = oper.getOpType();
		
		// An equal also stacks a TOTAL line with the result, and resets the operator to ADD so the
		// next number continues from the total.
		if (oper.getOpType() == OperationType.EQUAL) {
			addStack(new Operation(getResult(),Calculator.OperationType.TOTAL,false));
			lastOperation = Calculator.OperationType.ADD;
		}
		return true;
	}
	
	/**
	 * initial all data to defaults
	 */
	private void localInit() {
		listeners = new Vector<InternalCalculatorListener>();
		stack = new Vector<Operation>();
		clearOperation();
	}
	
	/**
	 * reset all data into defaults
	 */
	private void clearOperation() {
		clearStack();
		setResult(0);
		lastOperation = OperationType.ADD;
	}
	
	/**
	 * the interface to listener
	 * @param	listener	the listener to add
	 */
	public synchronized void addCalculatorListener(InternalCalculatorListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * remove the listener if it exist
	 * @param	listener	the listener to remove
	 */
	public synchronized void removeCalculatorListener(InternalCalculatorListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * fire event
	 * @param	calcEvent	the event to fire
	 * @param	et			what kind of event
	 */
	protected void fireCalculatorEvent(InternalCalculatorEvent calcEvent,Calculator.EventsType et) {
		// Listeners are walked without the lock that add and remove take, so changing them from
		// another thread during a fire can fail the iterator.
		Iterator<InternalCalculatorListener> it = listeners.iterator();
		while (it.hasNext()) {
			InternalCalculatorListener icl = it.next();
			switch (et) {
				case UPDATE_STACK: {
					icl.updateStack(calcEvent);
					break;
				}
				case UPDATE_RESULT: {
					icl.updateResult(calcEvent);
					break;
				}
				case CLEAR_STACK: {
					icl.clearStack(calcEvent);
					break;
				}
			}
		}
	}
	
	/**
	 * get the result for all actions
	 * @return	double
	 */
	public double getResult() {
		return result;
	}
	
	/**
	 * if the value is changed then update and fire an event
	 * @param	newResult	the new value to set
	 */
	protected void setResult(double newResult) {
		// The value is rounded before the compare, so listeners are told only when the displayed
		// value changes.
		newResult = fixDecimal(newResult);
		if (result != newResult) {
			InternalCalculatorEvent ice = new InternalCalculatorEvent(
				new Operation(0.0,null,false),newResult);
			fireCalculatorEvent(ice,Calculator.EventsType.UPDATE_RESULT);
		}
		// The field is set after the event, so during updateResult getResult still returns the old
		// value.
		result = newResult;
	}
	
	/**
	 * fix the number ater the decimal
	 * @param	number		the number to fix
	 * @return	double		the new number
	 */
	private double fixDecimal(double number) {
		// With a fixed count, e.g. 2 digits, 2.345 rounds half up to 2.35; the binary value of the
		// double is rounded.
		if (getNumOfDecimal() != AUTO_ADJUST_DECIMAL) {
			try {
				BigDecimal bd = new BigDecimal(number);
				return bd.setScale(getNumOfDecimal(),BigDecimal.ROUND_HALF_UP).doubleValue();
			} catch (Exception ex) {
				// A NaN or infinite result cannot become a BigDecimal, so it becomes 0 here.
				return 0;
			}
		}
		return number;
	}
	
	/**
	 * get the number of digits after decimal
	 * @return	int
	 */
	public int getNumOfDecimal() {
		return numOfDecimal;
	}
	
	/**
	 * set how many numbers we want to see after the decimal
	 * @param	numOfDecimal	how many numbers after decimal
	 */
	public void setNumOfDecimal(int numOfDecimal) {
		if (this.numOfDecimal != numOfDecimal) {
			// Changing the count drops the cached formatter so the next format or parse rebuilds
			// its mask.
			numberFormatter = null;
		}
		this.numOfDecimal = numOfDecimal;
	}
	
	/**
	 * get formatted number
	 * @param	number			the number to be formatted
	 * @return	String			formatted number
	 * @throws	Exception
	 */
	public String getFormattedNumber(double number) throws Exception {
		if (numberFormatter == null) {
			loadFormatter();
		}
		return numberFormatter.format(number);
	}
	
	/**
	 * get number from formatted text
	 * @param	number			formatted number
	 * @return	double			number
	 * @throws	Exception
	 */
	public double parseNumber(String number) throws Exception {
		if (numberFormatter == null) {
			loadFormatter();
		}
		return numberFormatter.parse(number).doubleValue();
	}
	
	/**
	 * load the formatter with custom mask for this intview client
	 */
	private void loadFormatter() {
		String zeroLiteral = "#,##0";
		int decimals = getNumOfDecimal();
		// Auto adjust shows 5 decimals in the formatter, while results themselves stay unrounded.
		if (decimals == AUTO_ADJUST_DECIMAL) {
			decimals = 5;
		}
		// The point is added only before the first zero, e.g. 2 gives "#,##0.00" and 0 gives
		// "#,##0".
		for (int i=0;i<decimals;i++) {
			if (i == 0) {
				zeroLiteral += ".";
			}
			zeroLiteral += "0";
		}
		numberFormatter = new DecimalFormat(zeroLiteral,
			new DecimalFormatSymbols(IntViewEnvironment.getClientLocale()));
	}
	
	/**
	 * clear all operations performed so far
	 */
	private void clearStack() {
		stack.clear();
		InternalCalculatorEvent ice = new InternalCalculatorEvent(new Operation(0,null,false),0);
		fireCalculatorEvent(ice,Calculator.EventsType.CLEAR_STACK);
	}
	
	/**
	 * add this operation to the stack and update it
	 * @param	oper	the operation to stack
	 */
	private void addStack(Operation oper) {
		stack.add(oper);
		InternalCalculatorEvent ice = new InternalCalculatorEvent(oper,0);
		fireCalculatorEvent(ice,Calculator.EventsType.UPDATE_STACK);
	}
	
	
	/**
	 * an enumerate object to hold action that can be preformed
	 * in this calculator.
	 */
	public static enum OperationType {
		
		/**
		 * the + operation and its text operation
		 */
		ADD("+"),
		
		/**
		 * the - operation and its text operation
		 */
		SUB("-"),
		
		/**
		 * the * operation and its text operation
		 */
		MULT("*"),
		
		/**
		 * the / operation and its text operation
		 */
		DIV("/"),
		
		/**
		 * the = operation and its text operation
		 */
		EQUAL("="),
		
		/**
		 * the total entry and its text operation
		 */
		TOTAL("T"),
		
		/**
		 * the clear all operation and its text operation
		 */
		CLEAR_ALL("CL");
		
		/**
		 * its text operation
		 */
		private String opText = null;
		
		/**
		 * constructor
		 * @param	opText	text operation
		 */
		private OperationType(String opText) {
			this.opText = opText;
		}
		
		/**
		 * get the text oepration
		 * @return	String
		 */
		public String getOpText() {
			return this.opText;
		}
	}
	
	/**
	 * define the different events type thta can be fired
	 */
	private static enum EventsType {
		
		/**
		 * update stack layer
		 */
		UPDATE_STACK,
		
		/**
		 * update result layer
		 */
		UPDATE_RESULT,
		
		/**
		 * clear all layers
		 */
		CLEAR_STACK;
	}
}
