package com.pelladex.calculator.interfaces;

import com.pelladex.calculator.events.CalculatorEvent;

import java.util.EventListener;

/**
 * Receives the value given back by the calculator.
 */
public interface CalculatorListener extends EventListener {

	/**
	 * Called once per send, after the calculator window has closed and the previous focus is
	 * restored.
	 */
	public void calcReturnValue(CalculatorEvent ce);
}
