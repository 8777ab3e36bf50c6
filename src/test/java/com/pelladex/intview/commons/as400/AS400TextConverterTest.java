package com.pelladex.intview.commons.as400;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AS400TextConverterTest {

	private final AS400TextConverter c = new AS400TextConverter();

	@Test
	void ddsLiteralsListsAndRanges() {
		// Outer blanks and quotes are dropped, and a doubled '' becomes one.
		assertEquals("L'ora", c.removeApex(" 'L''ora' "));
		assertEquals("Docu:A", c.removeApex("Docu:A"), "no apostrophes: as it is");
		assertNull(c.removeApex(null));
		// Quoted values keep their blanks, and doubled quotes become one.
		assertArrayEquals(new String[] { "A B", "C'D", "1", " " }, c.loadValuesFromList("'A B'  'C''D' 1 ' '"));
		assertArrayEquals(new String[] { "1", "2", "3" }, c.loadValuesFromRange("1 3"));
		assertArrayEquals(new String[] { "A", "B", "C" }, c.loadValuesFromRange("'A' 'C'"));
		// A range too wide to list gives only its two ends.
		assertArrayEquals(new String[] { "1", "99999" }, c.loadValuesFromRange("1 99999"), "too wide: the two ends");
		// Ends longer than one character are not expanded.
		assertArrayEquals(new String[] { "AA", "BB" }, c.loadValuesFromRange("'AA' 'BB'"));
	}
}
