package com.pelladex.calculator;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.calculator.Calculator.OperationType;
import com.pelladex.calculator.events.InternalCalculatorEvent;
import com.pelladex.calculator.interfaces.InternalCalculatorListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalculatorTest {

	private Calculator calc;
	/** stack lines as "number op", "%" marks a percentage; "CLEAR" when the stack is cleared */
	private final List<String> lines = new ArrayList<>();
	/** results told to listeners */
	private final List<Double> results = new ArrayList<>();

	@BeforeEach
	void setUp() {
		// IntView sets the client's locale at log-on
		com.pelladex.intview.video.IntViewEnvironment.setClientLocale(java.util.Locale.ITALY);
		calc = new Calculator();
		calc.addCalculatorListener(new InternalCalculatorListener() {
			public void updateStack(InternalCalculatorEvent e) {
				Operation o = e.getOperation();
				lines.add(o.getNumber() + (o.isPercentage() ? "%" : "") + " " + o.getOpType().getOpText());
			}
			public void updateResult(InternalCalculatorEvent e) {
				results.add(e.getResult());
			}
			public void clearStack(InternalCalculatorEvent e) {
				lines.add("CLEAR");
			}
		});
	}

	private void in(double n, OperationType op, boolean perc) throws Exception {
		assertTrue(calc.calculate(new Operation(n, op, perc)));
	}

	@Test
	void chainAppliesPreviousOperatorAndStacksTotal() throws Exception {
		in(200, OperationType.ADD, false);
		in(50, OperationType.SUB, false);
		in(10, OperationType.MULT, false);
		in(2, OperationType.DIV, false);
		in(4, OperationType.EQUAL, false);
		// each number is applied with the operator typed before it: ((200 + 50 - 10) * 2) / 4
		assertEquals(120, calc.getResult());
		assertEquals(List.of("200.0 +", "50.0 -", "10.0 *", "2.0 /", "4.0 =", "120.0 T"), lines);
		assertEquals(List.of(200.0, 250.0, 240.0, 480.0, 120.0), results);
		// an unchanged result is not told again
		results.clear();
		in(0, OperationType.ADD, false);
		assertTrue(results.isEmpty());
		// after the total the next number continues from it with ADD
		in(5, OperationType.EQUAL, false);
		assertEquals(125, calc.getResult());
		assertEquals("125.0 T", lines.get(lines.size() - 1));
	}

	@Test
	void percentageIsTakenOfRunningResult() throws Exception {
		in(200, OperationType.ADD, false);
		in(15, OperationType.EQUAL, true);
		assertEquals(230, calc.getResult());
		assertEquals(List.of("200.0 +", "15.0% =", "230.0 T"), lines);

		in(0, OperationType.CLEAR_ALL, false);
		in(200, OperationType.MULT, false);
		in(15, OperationType.EQUAL, true);
		assertEquals(30, calc.getResult());

		in(0, OperationType.CLEAR_ALL, false);
		in(200, OperationType.SUB, false);
		in(10, OperationType.EQUAL, true);
		assertEquals(180, calc.getResult());
	}

	@Test
	void clearAllEmptiesStackAndIsNotStacked() throws Exception {
		in(7, OperationType.MULT, false);
		lines.clear();
		in(0, OperationType.CLEAR_ALL, false);
		assertEquals(0, calc.getResult());
		assertEquals(List.of("CLEAR"), lines);
		// the operator is back to ADD: 3 is added to 0, not multiplied
		in(3, OperationType.EQUAL, false);
		assertEquals(3, calc.getResult());
	}

	@Test
	void failedInputIsNotStackedAndKeepsOperator() throws Exception {
		in(8, OperationType.SUB, false);
		assertFalse(calc.calculate(null));
		assertEquals(1, lines.size());
		in(3, OperationType.EQUAL, false);
		assertEquals(5, calc.getResult());
	}

	@Test
	void fixedDecimalsRoundResultAndFormat() throws Exception {
		calc.setNumOfDecimal(2);
		in(1, OperationType.DIV, false);
		in(3, OperationType.EQUAL, false);
		assertEquals(0.33, calc.getResult());
		assertEquals(1234.57, calc.parseNumber(calc.getFormattedNumber(1234.5678)));
		// a changed count rebuilds the mask
		calc.setNumOfDecimal(0);
		assertEquals(1235, calc.parseNumber(calc.getFormattedNumber(1234.5678)));
		// division by zero still counts as calculated; with fixed decimals it becomes 0
		in(5, OperationType.DIV, false);
		in(0, OperationType.EQUAL, false);
		assertEquals(0, calc.getResult());
	}
}
