package com.pelladex.intview.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Codes read from the video XML and from host chart messages.
 */
class EnumLookupTest {

	@Test
	void editCodesMapToMasks() {
		// Codes are matched after trimming, so " Z " and "O " below find their constants just as
		// "Z" and "O" would.
		assertEquals(VideoFieldEditMaskType.NONE, VideoFieldEditMaskType.getEditMaskTypeByString("NONE"));
		assertEquals(VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR, VideoFieldEditMaskType.getEditMaskTypeByString("2"));
		// A code may be longer than one character and contain a space; "J $" is matched whole.
		assertEquals(VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR, VideoFieldEditMaskType.getEditMaskTypeByString("J $"));
		assertEquals(VideoFieldEditMaskType.DECIMAL_MINUS, VideoFieldEditMaskType.getEditMaskTypeByString("L"));
		assertEquals(VideoFieldEditMaskType.DECIMAL_MINUS_LEFT, VideoFieldEditMaskType.getEditMaskTypeByString("Q"));
		assertEquals(VideoFieldEditMaskType.ZERO_SUPPRESS, VideoFieldEditMaskType.getEditMaskTypeByString(" Z "));
		assertEquals(VideoFieldEditMaskType.DATE, VideoFieldEditMaskType.getEditMaskTypeByString("Y"));
		// an unknown code leaves the field without a mask
		assertNull(VideoFieldEditMaskType.getEditMaskTypeByString("X"));
	}

	@Test
	void scopeFollowsDdsUsage() {
		assertEquals(VideoFieldScope.INPUT, VideoFieldScope.getScopeByString("I"));
		assertEquals(VideoFieldScope.OUTPUT, VideoFieldScope.getScopeByString("O "));
		assertEquals(VideoFieldScope.HIDDEN, VideoFieldScope.getScopeByString("H"));
		assertEquals(VideoFieldScope.CONSTANT, VideoFieldScope.getScopeByString("C"));
		assertEquals(VideoFieldScope.IO, VideoFieldScope.getScopeByString("B"));
		// An empty usage code counts as input and output, the same as "B".
		assertEquals(VideoFieldScope.IO, VideoFieldScope.getScopeByString(""));
	}

	@Test
	void unknownChartMessageGivesNull() {
		assertEquals(ChartBufferType.SERIEVALUES, ChartBufferType.getBufferTypeByString("SERIEVALUES "));
		assertNull(ChartBufferType.getBufferTypeByString("BOGUS"));
		// A null message type gives null rather than an exception.
		assertNull(ChartBufferType.getBufferTypeByString(null));
	}
}
