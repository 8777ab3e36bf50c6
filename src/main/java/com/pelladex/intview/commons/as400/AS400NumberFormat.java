/*
 * Wraps a DecimalFormat so that a pattern containing slashes can format and parse numbers shown as
 * dates. The constructor strips the slashes and records where they stood. Formatting pads the
 * digits on the left and puts the slashes back at those positions, and parsing removes the slashes
 * before handing the text to the inner format. Patterns without a slash, and a null pattern, go
 * straight to the inner format.
 */
package com.pelladex.intview.commons.as400;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class AS400NumberFormat extends NumberFormat {

	private final DecimalFormat innerFormat;
	
	private boolean dateHandle = false;
	private boolean[] datePosition;
	private int dateLen;
	

	public AS400NumberFormat(String pattern, DecimalFormatSymbols dfs) {
		
		innerFormat = new DecimalFormat(checkDatePattern(pattern), dfs);
		
	}

	/**
	 * Sets the date fields as a side effect during construction, before innerFormat exists.
	 * datePosition marks the slash indexes of the original pattern, and dateLen counts the
	 * characters that are not slashes.
	 */
	private String checkDatePattern(String pattern) {
		
		if (pattern == null) return pattern;
		if (!pattern.contains("/")) return pattern;
		
		dateHandle = true;
		dateLen = 0;
		datePosition = new boolean[pattern.length()];
		
		StringBuilder oPattern = new StringBuilder();
		char[] cs = pattern.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == '/') {
				datePosition[i] = true;
			} else {
				oPattern.append(cs[i]);	
				dateLen ++;
			} 
		}
		
		return oPattern.toString();
		
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return addDateString( innerFormat.format(number, toAppendTo, pos));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return addDateString( innerFormat.format(number, toAppendTo, pos));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return innerFormat.parse(fixDateString(source), parsePosition);
	}

	/**
	 * Example: pattern "00/00/00" marks indexes 2 and 5 and gives dateLen 6. The text "10524" is
	 * padded to " 10524", and ini is 8-6=2. Inserting at 2 and then at 5 gives " 1/05/24". ini is
	 * computed once, before the inserts lengthen the buffer.
	 */
	private StringBuffer addDateString(StringBuffer format) {
		
		if(!dateHandle) return format;
		
		while(format.length() < dateLen) {
			format.insert(0, ' ');
		}
		
		int ini = datePosition.length - format.length();
		for (int i = ini; i < datePosition.length; i++) {
			if (datePosition[i]) {
				format.insert(i, '/');
			}
		}
		
		return format;
	}

	/**
	 * Strips the slashes so that text produced by addDateString parses back through the inner
	 * format.
	 */
	private String fixDateString(String source) {
		
		if (!dateHandle) return source;
		if (source == null) return source;
			
		return source.replace("/", "");
	}

	public void setParseBigDecimal(boolean value) {
		innerFormat.setParseBigDecimal(value);
	}

	public void setNegativePrefix(String prefix) {
		innerFormat.setNegativePrefix(prefix);
	}
	
	public void setNegativeSuffix(String suffix) {
		innerFormat.setNegativeSuffix(suffix);
	}
}
