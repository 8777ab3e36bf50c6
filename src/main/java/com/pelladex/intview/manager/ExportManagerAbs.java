package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exports.DefaultsHandler;
import com.pelladex.intview.exports.ExportHandler;
import com.pelladex.intview.exports.ExportToken;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Abstract Export Manager Class
 * 
 * 
 */
public abstract class ExportManagerAbs {

    /**
     * Riferimento allo shell principale
     */
    protected Shell shell = null;

    /**
     * Costruttore : memorizzo lo shell inviato
     * 
     * @param shell
     */
    public ExportManagerAbs(Shell shell) {

        this.shell = shell;

    } // fine di ExportManagerAbs


    /**
     * scarico il token dell'operazione richiesta
     * 
     * @param record
     * @param expTyp
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    public boolean exportRequest(VideoRecord record, ExportType expTyp, Object[] passedObject) throws IntViewException{

        // Export types not listed here fall through and report false instead of raising an error.
        switch (expTyp) {

            case EXCEL :
                return excelMe(record, passedObject);

            case PRINTER :
                return printMe(record, passedObject);

            case DEFAULTS:
                return saveMe(record, passedObject);

            case DBEXCEL:
                return dbExcelMe(record, passedObject);

            case COPY:
                return copyMe(record, passedObject);

        }

        // False means nothing was exported, including the case of an unhandled type.
        return false;

    } // fine di exportRequest

    /**
     * Memorizza i dati per un eventuale utilizzo futuro
     * 
     * @param record
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    protected boolean saveMe(VideoRecord record, Object[] passedObject) throws IntViewException{

        // chiedo conferma solo per il salvataggio
        MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
        mb.setText(Messages.getString("text.manager.saveconf"));//$NON-NLS-1$
        mb.setMessage(Messages.getString("message.manager.savevals"));//$NON-NLS-1$

        // Any button other than OK, including cancel or closing the box, aborts the save and
        // returns false.
        if(mb.open() != SWT.OK) {
            return false;
        }

        // Saving defaults is the same for every strategy, so it lives here and is not made
        // abstract.
        ExportHandler expHand = new DefaultsHandler();
        ExportToken et = new ExportToken();

        et.setObject(passedObject);
        et.setRecord(record);

        expHand.setToken(et);

        return expHand.export();

    } // fine di saveMe

    /**
     * @param record
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    protected abstract boolean printMe(VideoRecord record, Object[] passedObject) throws IntViewException;

    /**
     * @param record
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    protected abstract boolean excelMe(VideoRecord record, Object[] passedObject) throws IntViewException;

    /**
     * @param record
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    protected abstract boolean copyMe(VideoRecord record, Object[] passedObject) throws IntViewException;

    /**
     * @param record
     * @param passedObject
     * @return
     * @throws IntViewException
     */
    protected abstract boolean dbExcelMe(VideoRecord record, Object[] passedObject) throws IntViewException;

    /**
     * Releases whatever resources the concrete strategy holds; the manager calls it on shutdown.
     */
    public abstract void close();

} // fine di ExportManagerAbs
