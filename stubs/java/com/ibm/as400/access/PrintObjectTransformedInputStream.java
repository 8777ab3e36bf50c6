/*
 * Stand-in for the IBM i host (part of jt400's API): the host print transform's output for a whole
 * spooled file (a multi-page CCITT G4 TIFF for QWPTIFFG4, a GIF for QWPGIF), drawn by SpooledFile.
 */
package com.ibm.as400.access;

import java.io.ByteArrayInputStream;

public class PrintObjectTransformedInputStream extends ByteArrayInputStream {

	PrintObjectTransformedInputStream(byte[] image) {
		super(image);
	}
}
