package com.pelladex.intview.enums;

/**
 * Operations the host asks for on the communication socket. The code in a host message is the
 * constant name, so it is decoded with valueOf. FORCEDOUTPUT never comes from the host: it marks
 * an OUTPUT whose record forces the data to be shown.
 */
public enum OperationBufferType {
	/**
	 * valueOf matches case exactly and throws IllegalArgumentException for any unknown code.
	 */
	INIT,
	CLOSE,
	OUTPUT,
	CHAIN,
	READC,
	INPUTWAIT,
	READ,
	STARTUP,
	SHUTDOWN,
	SPCCHART,
	SPCPCCMD,
	FORCEDOUTPUT
}
