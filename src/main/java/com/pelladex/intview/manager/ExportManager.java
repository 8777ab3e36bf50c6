package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Classe di selezione della strategia di exportazione
 * 
 * 
 */
public class ExportManager {

    /**
     * Oggetto con la strategia di export
     */
    private ExportManagerAbs expObj = null;

    /**
     * Costante statica con il suffisso per i file excel
     */
    public final static String XLS = ".xls";

    /**
     * Riferimento allo shell principale
     */
    private Shell shell = null;

    /**
     * Costruttore : memorizzo lo shell inviato
     * 
     * @param shell
     */
    public ExportManager(Shell shell) {

        this.shell = shell;

    } // fine di ExportManager

    /**
     * Istanzia l'oggetto con la strategia
     */
    private void initManager() {

        // se e' gia' fatto
        if(expObj != null) {
            // The strategy is created lazily and only once, so the client type is read at the
            // first export request, not at construction.
            return;
        }

        // A client type other than CLIENT or WEB leaves the strategy null, and the following
        // export call then fails with a NullPointerException.
        switch(IntViewEnvironment.CLIENT_TYPE) {

            case CLIENT:
                expObj = new ExportManagerCli(shell);
                break;

            case WEB:
                expObj = new ExportManagerWeb(shell);
                break;
        }

    } // fine di initManager

    /**
     * Passa la richiesta di export alla strategia
     * 
     * @param record
     * @param expTyp
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    public boolean exportRequest(VideoRecord record, ExportType expTyp, Object[] passedObject) throws IntViewException {

        /**
         * aggiornamento del buffer con le informazioni dei files
         */
        if(record != null) {
            // The record's fields are synchronized before export so that the strategy works on
            // current screen values.
            record.synchronizeVideoFields(null);
        }

        initManager();

        return expObj.exportRequest(record, expTyp, passedObject);

    } // fine di exportRequest

    /**
     * chiude l'oggetto della strategia
     */
    public void close() {

        if(expObj != null) {
            expObj.close();
        }

    } // fine di close

} // fine della classe ExportManager
