package com.pelladex.intview.help;

/**
 * Voce dell'aiuto in linea: testo dell'aiuto e/o file di aiuto (percorso con il segnaposto
 * $ENV_HELP_FILES_PATH$ della cartella dei file di aiuto).
 */
public class HelpObj {

	private final String helpText;
	private final String helpFile;

	/**
	 * Costruttore
	 * @param helpText	testo dell'aiuto (null se assente)
	 * @param helpFile	file di aiuto (null se assente)
	 */
	public HelpObj(String helpText, String helpFile) {
		this.helpText = helpText;
		this.helpFile = helpFile;
	}

	public String getHelpText() {
		return helpText;
	}

	public String getHelpFile() {
		return helpFile;
	}
}
