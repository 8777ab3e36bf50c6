package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exports.ExcelHandlerDB;
import com.pelladex.intview.exports.ExcelHandlerFile;
import com.pelladex.intview.exports.ExportHandlerWeb;
import com.pelladex.intview.exports.ExportToken;
import com.pelladex.intview.exports.PrinterHandlerWeb;
import com.pelladex.intview.video.VideoRecord;
import com.pelladex.intview.websupport.ExportDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Concrete Export Manager Strategy for Web
 * 
 * 
 */
public class ExportManagerWeb extends ExportManagerAbs {

    /**
     * @param shell
     */
    public ExportManagerWeb(Shell shell) {
        super(shell);

    } // fine di ExportManagerWeb

    /* (non-Javadoc)
     * @see com.pelladex.intview.manager.ExportManagerAbs#printMe(com.pelladex.intview.video.VideoRecord, java.lang.Object[])
     */
    @Override
    protected boolean printMe(VideoRecord record, Object[] passedObject) throws IntViewException {

        try {

            ExportHandlerWeb expHand = new PrinterHandlerWeb();
            ExportToken et = new ExportToken();

            et.setRecord(record);

            expHand.setToken(et);

            // In the web client output reaches the user through an export dialog, so printing just
            // prepares the handler and reports success.
            openDialog(expHand);

            return true;

        } catch (Exception e) {
            throw new ExportException(ExceptionType.ERROR,Messages.getString("error.manager.print"),e);//$NON-NLS-1$
        }

    } // fine di printMe

    /**
     * @param expHand
     * @throws IntViewException
     */
    private void openDialog(ExportHandlerWeb expHand) throws IntViewException {

        ExportDialog ed = new ExportDialog(shell);

        ed.openExportDialog(expHand);

    } // fine di openDialog

    /* (non-Javadoc)
     * @see com.pelladex.intview.manager.ExportManagerAbs#close()
     */
    @Override
    public void close() {


    } // fine di close

    /* (non-Javadoc)
     * @see com.pelladex.intview.manager.ExportManagerAbs#excelMe(com.pelladex.intview.video.VideoRecord, java.lang.Object[])
     */
    @Override
    protected boolean excelMe(VideoRecord record, Object[] passedObject) throws IntViewException {

        return excelExport(record, passedObject, false);

    } // fine di excelMe

    /* (non-Javadoc)
     * @see com.pelladex.intview.manager.ExportManagerAbs#dbExcelMe(com.pelladex.intview.video.VideoRecord, java.lang.Object[])
     */
    @Override
    protected boolean dbExcelMe(VideoRecord record, Object[] passedObject) throws IntViewException {

        return excelExport(record, passedObject, true);

    } // fine di dbExcelMe

    /**
     * Metodo richiamato sia dall'export excel sia dall'export excel di un file del database.
     * Funzionalita' quasi identiche -> riutilizzo la parte di codice in comune
     * 
     * @param record
     * @param passedObject
     * @param dataBase
     * @return
     * @throws IntViewException
     */
    private boolean excelExport(VideoRecord record, Object[] passedObject, boolean dataBase) throws IntViewException {

        // se sono un record normale e non di un subfile -> non lo esporto
        if(!dataBase && record.getRecordType() != VideoRecordType.SUBFILE_CONTROL) {
            throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.exportformat"), null);//$NON-NLS-1$
        }

        try {

            ExportHandlerWeb expHand = null;

            if(dataBase) {
                expHand = new ExcelHandlerDB();
            } else {
                expHand = new ExcelHandlerFile();
            }

            ExportToken et = new ExportToken();

            // ------------------------------------------------------ stream {{
            java.io.File dest = File.createTempFile("intviewTmp", ExportManager.XLS);//$NON-NLS-1$


            // The stream is handed over to the token and is not closed in this method.
            et.setStream(new FileOutputStream(dest));
            // ------------------------------------------------------ }} stream

            et.setRecord(record);
            et.setObject(passedObject);

            expHand.setToken(et);

            // The dialog opens even if the export reports failure, and the export's own result is
            // returned afterwards.
            boolean ok = expHand.export();

            openDialog(expHand);		

            return ok;

        } catch (IntViewException ie) {
            throw ie;
        } catch (Exception e) {
            throw new ExportException(ExceptionType.ERROR,Messages.getString("error.manager.export"),e);//$NON-NLS-1$
        }

    } // fine di excelExport

    /* (non-Javadoc)
     * @see com.pelladex.intview.manager.ExportManagerAbs#copyMe(com.pelladex.intview.video.VideoRecord, java.lang.Object[])
     */
    @Override
    protected boolean copyMe(VideoRecord record, Object[] passedObject) throws IntViewException {
        // Copy is not available in the web strategy and always reports false.
        return false;
    }

} // fine della classe ExportManagerWeb
