package com.pelladex.calculator;

/**
 * One line of the calculator: a number with the operator typed after it, or a total.
 * 
 * @see			Calculator
 */
public class Operation {

	/**
	 * the number
	 */
	private double number = 0;

	/**
	 * the operator
	 */
	private Calculator.OperationType opType = null;

	/**
	 * the number is a percentage
	 */
	private boolean percentage = false;

	/**
	 * Create a new operation
	 * @param	number		the number
	 * @param	opType		the operator
	 * @param	percentage	the number is a percentage
	 */
	public Operation(double number, Calculator.OperationType opType, boolean percentage) {
		// The fields are set only here. With no setters, an Operation keeps the values it was
		// built with.
		this.number = number;
		this.opType = opType;
		// True for the number typed before %, which the calculator closes like a total (200 + 15%
		// = 230).
		this.percentage = percentage;
	}

	/**
	 * get the number
	 * @return	double
	 */
	public double getNumber() {
		return number;
	}

	/**
	 * get the operator
	 * @return	Calculator.OperationType
	 */
	public Calculator.OperationType getOpType() {
		return opType;
	}

	/**
	 * is the number a percentage
	 * @return	boolean
	 */
	public boolean isPercentage() {
		return percentage;
	}
}
