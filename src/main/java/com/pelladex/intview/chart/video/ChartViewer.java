package com.pelladex.intview.chart.video;

import com.pelladex.intview.chart.AS400Chart;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ChartException;
import com.pelladex.intview.exceptions.IntViewException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Finestra di un grafico inviato dal sistema: il grafico BIRT costruito da {@link AS400Chart}
 * e' disegnato in un'immagine PNG dal dispositivo immagine di BIRT (fuori da OSGi la piattaforma
 * di BIRT parte dai jar del classpath) e mostrato in una shell.
 */
public class ChartViewer {

	/* Dispositivo di BIRT che disegna in PNG */
	private static final String PNG_DEVICE = "dv.PNG"; //$NON-NLS-1$
	/* Misure dell'immagine in pixel */
	public static final int WIDTH = 800;
	public static final int HEIGHT = 600;

	private final AS400Chart chart;
	private final Shell parent;

	/**
	 * Costruttore
	 * @param chart		grafico da mostrare
	 * @param parent	shell della videata
	 */
	public ChartViewer(AS400Chart chart, Shell parent) {
		this.chart = chart;
		this.parent = parent;
	}

	/**
	 * Costruisce il grafico, lo disegna e apre la finestra
	 * @return Shell	finestra aperta
	 * @throws IntViewException
	 */
	public Shell open() throws IntViewException {
		ImageData id = null;
		try {
			// PNG renderer from the BIRT chart engine, started with a default platform
			// configuration.
			IDeviceRenderer dr = ChartEngine.instance(new PlatformConfig()).getRenderer(PNG_DEVICE);
			int dpi = dr.getDisplayServer().getDpiResolution();
			Generator gr = Generator.instance();
			// le misure del grafico sono in punti
			Bounds bo = BoundsImpl.create(0, 0, WIDTH, HEIGHT);
			// Pixels to points: at 96 dpi, 800 x 600 pixels become 600 x 450 points.
			bo.scale(72d / dpi);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The renderer writes the PNG into this in-memory stream rather than a file.
			dr.setProperty(IDeviceRenderer.FILE_IDENTIFIER, png);
			// buildChart gets the same dpi that was used to scale the bounds.
			gr.render(dr, gr.build(dr.getDisplayServer(), chart.buildChart(dpi), bo, null, null, null));
			id = new ImageData(new ByteArrayInputStream(png.toByteArray()));
		} catch (IntViewException e) {
			// An IntViewException passes unchanged; any other failure becomes a ChartException.
			throw e;
		} catch (Exception e) {
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.show"), e); //$NON-NLS-1$
		}
		Shell shell = new Shell(parent, SWT.SHELL_TRIM);
		// SWT rejects a null title, so a missing title shows as empty.
		shell.setText(chart.getTitle() == null ? "" : chart.getTitle()); //$NON-NLS-1$
		shell.setImage(parent.getImage());
		shell.setLayout(new FillLayout());
		final Image img = new Image(shell.getDisplay(), id);
		// The image holds system resources, so it is released when the window is disposed.
		shell.addListener(SWT.Dispose, e -> img.dispose());
		new Label(shell, SWT.NONE).setImage(img);
		shell.pack();
		shell.open();
		return shell;
	}
}
