package com.pelladex.calculator.events;

import com.pelladex.calculator.Operation;

import java.util.EventObject;

/**
 * An event of the calculator engine: the operation stacked (the source) and the new result.
 */
public class InternalCalculatorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * the new result
	 */
	private double result = 0;

	/**
	 * Create the event
	 * @param	oper	the operation
	 * @param	result	the new result
	 */
	public InternalCalculatorEvent(Operation oper, double result) {
		// The operation is the event source. getOperation casts the source back, so it must always
		// be an Operation.
		super(oper);
		this.result = result;
	}

	/**
	 * get the operation
	 * @return	Operation
	 */
	public Operation getOperation() {
		return (Operation) getSource();
	}

	/**
	 * get the new result
	 * @return	double
	 */
	public double getResult() {
		return result;
	}
}
