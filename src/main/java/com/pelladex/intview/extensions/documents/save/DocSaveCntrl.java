package com.pelladex.intview.extensions.documents.save;

/**
 * Controllo delle operazioni del gestore dei documenti.<br>
 * Il gestore chiede conferma all'implementazione prima di inserire, eliminare o
 * caricare un documento quando c'e' qualcosa da segnalare: la risposta true fa
 * proseguire l'operazione, false la annulla.
 */
public interface DocSaveCntrl {

	/**
	 * Avviso sull'inserimento di un documento
	 * @param message testo dell'avviso
	 * @return true per proseguire
	 */
	public boolean addWarning(String message);

	/**
	 * Avviso sull'eliminazione di un documento
	 * @param message testo dell'avviso
	 * @return true per proseguire
	 */
	public boolean delWarning(String message);

	/**
	 * Avviso sul caricamento di un documento
	 * @param message testo dell'avviso
	 * @return true per proseguire
	 */
	public boolean loadWarning(String message);
}
