package com.pelladex.print.logs;

/**
 * Tipi degli eventi del log del server di stampa; ogni tipo ha un bit per i filtri di ricerca.
 */
public enum LogType {
	/** informazione */
	INFO(1),
	/** errore */
	ERROR(2),
	/** posta inviata */
	MAIL_INFO(4),
	/** errore della posta */
	MAIL_ERROR(8),
	/** SMS inviato */
	SMS_INFO(16),
	/** errore degli SMS */
	SMS_ERROR(32);

	/**
	 * Each flag is a distinct power of two, so types combine into one filter mask with OR.
	 */
	private final long flag;

	private LogType(long flag) {
		this.flag = flag;
	}

	/**
	 * @return long - bit del tipo nei filtri di ricerca
	 */
	public long getFlag() {
		return flag;
	}

	/**
	 * Tipo di un evento dal suo testo, con le stesse regole del monitor del server
	 * @param message	testo dell'evento
	 * @return LogType - tipo dell'evento
	 */
	public static LogType getType(String message) {
		// Prefix checks run in order. The success text decides info versus error only for the
		// Destinatario and SMS prefixes, and MERR is always an error.
		String msg = message.trim();
		boolean ok = msg.contains("Messaggio inviato correttamente"); //$NON-NLS-1$
		if (msg.startsWith("Destinatario:")) //$NON-NLS-1$
			return ok ? MAIL_INFO : MAIL_ERROR;
		if (msg.startsWith("MERR")) //$NON-NLS-1$
			return MAIL_ERROR;
		if (msg.startsWith("SMS:")) //$NON-NLS-1$
			return ok ? SMS_INFO : SMS_ERROR;
		// Any other text is an error only if it ends with - 500.
		return msg.endsWith("- 500") ? ERROR : INFO; //$NON-NLS-1$
	}
}
