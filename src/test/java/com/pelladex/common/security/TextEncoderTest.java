package com.pelladex.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class TextEncoderTest {

	@Test
	void roundTrip() {
		// The euro sign takes a non-ASCII character through encode and decode.
		String pwd = "Segreta€1";
		String enc = TextEncoder.encode(pwd);
		assertNotEquals(pwd, enc);
		assertEquals(pwd, TextEncoder.decode(enc));
		assertEquals("", TextEncoder.decode(TextEncoder.encode("")));
	}
}
