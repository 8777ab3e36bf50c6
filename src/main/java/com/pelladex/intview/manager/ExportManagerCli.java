package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exports.ExcelHandlerDB;
import com.pelladex.intview.exports.ExcelHandlerFile;
import com.pelladex.intview.exports.ExportHandler;
import com.pelladex.intview.exports.ExportToken;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Concrete Export Manager Strategy for the desktop client
 * 
 * 
 */
public class ExportManagerCli extends ExportManagerAbs {

	/**
	 * @param shell
	 */
	public ExportManagerCli(Shell shell) {
		super(shell);

	} // fine di ExportManagerCli

	/**
	 * Stampa il testo del video sulla stampante predefinita del sistema (la prima disponibile se
	 * non ce n'e' una predefinita), in un carattere a spaziatura fissa adattato alla pagina
	 */
	@Override
	protected boolean printMe(VideoRecord record, Object[] passedObject) throws IntViewException {

		if(record == null) {
			return false;
		}

		PrinterData pd = Printer.getDefaultPrinterData();
		if(pd == null && Printer.getPrinterList().length > 0) {
			pd = Printer.getPrinterList()[0];
		}
		if(pd == null) {
			throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.noprinter"), null);//$NON-NLS-1$
		}

		String[] lines = ExportHandler.getVideoText(record);
		int cols = 80;
		for(String l : lines) {
			cols = Math.max(cols, l.length());
		}

		Printer pr = null;
		GC gc = null;
		Font font = null;
		try {
			pr = new Printer(pd);
			// margini di mezzo pollice
			Point dpi = pr.getDPI();
			Rectangle area = pr.getClientArea();
			int mx = area.x + dpi.x / 2, my = area.y + dpi.y / 2;
			int width = area.width - dpi.x, bottom = area.y + area.height - dpi.y / 2;
			String face = "gtk".equals(SWT.getPlatform()) ? "Monospace" : "Courier New";//$NON-NLS-1$ //$NON-NLS-2$
			// il GC della stampante si crea a lavoro avviato
			if(!pr.startJob("IntView " + record.getFather().getVideoName())) {//$NON-NLS-1$
				throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.print"), null);//$NON-NLS-1$
			}
			gc = new GC(pr);
			font = new Font(pr, face, 10, SWT.NORMAL);
			gc.setFont(font);
			// corpo ridotto se la riga non sta nella larghezza della pagina
			int cw = gc.textExtent("X").x;//$NON-NLS-1$
			if(cw * cols > width) {
				font.dispose();
				font = new Font(pr, face, Math.max(4, 10 * width / (cw * cols)), SWT.NORMAL);
				gc.setFont(font);
			}
			int lh = gc.getFontMetrics().getHeight();

			pr.startPage();
			int y = my;
			for(String l : lines) {
				if(y + lh > bottom) {
					pr.endPage();
					pr.startPage();
					y = my;
				}
				gc.drawString(l, mx, y, true);
				y += lh;
			}
			pr.endPage();
			pr.endJob();

			return true;

		} catch (IntViewException ie) {
			throw ie;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.print"), e);//$NON-NLS-1$
		} finally {
			if(font != null) {
				font.dispose();
			}
			if(gc != null) {
				gc.dispose();
			}
			if(pr != null) {
				pr.dispose();
			}
		}

	} // fine di printMe

	/* (non-Javadoc)
	 * @see com.pelladex.intview.manager.ExportManagerAbs#excelMe(com.pelladex.intview.video.VideoRecord, java.lang.Object[])
	 */
	@Override
	protected boolean excelMe(VideoRecord record, Object[] passedObject) throws IntViewException {

		// se sono un record normale e non di un subfile -> non lo esporto
		if(record == null || record.getRecordType() != VideoRecordType.SUBFILE_CONTROL) {
			throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.exportformat"), null);//$NON-NLS-1$
		}

		return excelExport(new ExcelHandlerFile(), record, passedObject);

	} // fine di excelMe

	/* (non-Javadoc)
	 * @see com.pelladex.intview.manager.ExportManagerAbs#dbExcelMe(com.pelladex.intview.video.VideoRecord, java.lang.Object[])
	 */
	@Override
	protected boolean dbExcelMe(VideoRecord record, Object[] passedObject) throws IntViewException {

		return excelExport(new ExcelHandlerDB(), record, passedObject);

	} // fine di dbExcelMe

	/**
	 * Scrive il foglio in un file temporaneo e lo apre con il programma associato ai file .xls;
	 * senza un programma associato avvisa dove e' il file
	 * 
	 * @param expHand
	 * @param record
	 * @param passedObject
	 * @return
	 * @throws IntViewException
	 */
	private boolean excelExport(ExportHandler expHand, VideoRecord record, Object[] passedObject) throws IntViewException {

		File dest = null;

		try {

			dest = File.createTempFile("intviewTmp", ExportManager.XLS);//$NON-NLS-1$

			try (OutputStream os = new FileOutputStream(dest)) {
				ExportToken et = new ExportToken();
				et.setStream(os);
				et.setRecord(record);
				et.setObject(passedObject);
				expHand.setToken(et);
				if(!expHand.export()) {
					return false;
				}
			}

		} catch (IntViewException ie) {
			throw ie;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.export"), e);//$NON-NLS-1$
		}

		if(!Program.launch(dest.getAbsolutePath())) {
			throw new ExportException(ExceptionType.WARNING, String.format(Messages.getString("error.manager.noprogram"), dest.getAbsolutePath()), null);//$NON-NLS-1$
		}

		return true;

	} // fine di excelExport

	/**
	 * Copia negli appunti il testo dei campi in video toccati dall'area trascinata; le
	 * coordinate (le ultime quattro dei passedObject: x e y iniziali, x e y finali) sono in pixel
	 * dell'area del video
	 */
	@Override
	protected boolean copyMe(VideoRecord record, Object[] passedObject) throws IntViewException {

		List<Integer> xy = new ArrayList<Integer>();
		if(passedObject != null) {
			for(Object o : passedObject) {
				if(o instanceof Integer) {
					xy.add((Integer) o);
				}
			}
		}
		if(record == null || xy.size() < 4) {
			return false;
		}
		xy = xy.subList(xy.size() - 4, xy.size());
		Rectangle sel = new Rectangle(Math.min(xy.get(0), xy.get(2)), Math.min(xy.get(1), xy.get(3)),
				Math.abs(xy.get(2) - xy.get(0)), Math.abs(xy.get(3) - xy.get(1)));

		VideoField[][] g = ExportHandler.getVideoFields(record);
		char[][] text = new char[g.length][];
		int r0 = Integer.MAX_VALUE, r1 = -1, c0 = Integer.MAX_VALUE, c1 = -1;
		for(int i = 0; i < g.length; i++) {
			for(int j = 0; j < g[i].length; j++) {
				VideoField vf = g[i][j];
				if(vf == null || !ExportHandler.isVisible(vf) || vf.getCustomWidgetAttached() == null) {
					continue;
				}
				Control w = vf.getCustomWidgetAttached().getInternalWidget();
				if(w == null || w.isDisposed() || !touches(w, sel)) {
					continue;
				}
				if(text[i] == null) {
					text[i] = new char[g[i].length];
					Arrays.fill(text[i], ' ');
				}
				String v = vf.getFieldValue();
				for(int k = 0; k < v.length() && j + k < text[i].length; k++) {
					text[i][j + k] = v.charAt(k);
				}
				r0 = Math.min(r0, i);
				r1 = Math.max(r1, i);
				c0 = Math.min(c0, j);
				c1 = Math.max(c1, Math.min(j + v.length(), text[i].length));
			}
		}
		if(r1 < 0) {
			return false;
		}

		StringBuilder sb = new StringBuilder();
		for(int i = r0; i <= r1; i++) {
			if(text[i] != null) {
				sb.append(new String(text[i], c0, c1 - c0).stripTrailing());
			}
			if(i < r1) {
				sb.append(System.lineSeparator());
			}
		}

		Clipboard cb = new Clipboard(shell.getDisplay());
		try {
			cb.setContents(new Object[] { sb.toString() }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			cb.dispose();
		}

		return true;

	} // fine di copyMe

	/**
	 * Indica se il controllo tocca l'area selezionata, in coordinate dell'area del video (il
	 * primo Canvas che lo contiene)
	 */
	private boolean touches(Control w, Rectangle sel) {
		Composite main = w.getParent();
		while(main != null && !(main instanceof Canvas)) {
			main = main.getParent();
		}
		if(main == null) {
			return false;
		}
		return w.getDisplay().map(w.getParent(), main, w.getBounds()).intersects(sel);
	}

	/* (non-Javadoc)
	 * @see com.pelladex.intview.manager.ExportManagerAbs#close()
	 */
	@Override
	public void close() {


	} // fine di close

} // fine della classe ExportManagerCli
