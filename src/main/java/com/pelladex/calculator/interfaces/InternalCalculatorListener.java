package com.pelladex.calculator.interfaces;

import com.pelladex.calculator.events.InternalCalculatorEvent;

import java.util.EventListener;

/**
 * Receives the changes of the calculator engine.
 */
public interface InternalCalculatorListener extends EventListener {

	/**
	 * an operation was added to the stack
	 */
	public void updateStack(InternalCalculatorEvent ice);

	/**
	 * the result changed
	 */
	public void updateResult(InternalCalculatorEvent ice);

	/**
	 * the stack was cleared
	 */
	public void clearStack(InternalCalculatorEvent ice);
}
