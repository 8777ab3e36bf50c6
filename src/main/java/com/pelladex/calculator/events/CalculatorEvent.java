package com.pelladex.calculator.events;

import java.util.EventObject;

/**
 * The value that the calculator gives back to its user.
 */
public class CalculatorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * the formatted value
	 */
	private String valueStr = null;

	/**
	 * Create the event
	 * @param	source		the calculator
	 * @param	valueStr	the formatted value
	 */
	public CalculatorEvent(Object source, String valueStr) {
		super(source);
		// The value is already formatted with the calculator's decimals, so the receiver uses the
		// text as it is.
		this.valueStr = valueStr;
	}

	/**
	 * get the formatted value
	 * @return	String
	 */
	public String getValueStr() {
		return valueStr;
	}
}
