/*
 * Shows a modal dialog in which the user edits an SQL query, picks a chart type with radio buttons
 * and runs the query, seeing the result as a chart in an embedded browser. passaDati must be
 * called before open, because loadUI reads the query text and chart type from the fields it sets.
 * open builds the shell, calls loadUI, then blocks in the event loop until the shell is disposed.
 * The field scelta first preselects a radio button, then is overwritten with the selected type on
 * each click of the visualize button and handed to TestSqlEditor and HTMLEditorChart.
 */
package com.pelladex.intview.graph;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChartTest extends Dialog {

	/** Dichiarazioni swt	 */
	private Shell shell = null;
	private Browser browser = null;
	private Display display;
	/**
	 * Defaults to an empty string, so the query box starts empty when passaDati is never called.
	 */
	private String passaSQL = "";
	/**
	 * One of "gauge", "pie", "barre", "linea", "stacked" or "time" preselects a radio button; any
	 * other value leaves none selected.
	 */
	private String scelta = "";
	/**
	 * Only passed on to faiQueryEditor; this class neither opens nor closes it.
	 */
	private SqlAgent agent;

	/**
	 * Costruttore a parametri
	 */
	public ChartTest(Shell shlParent) {
		super(shlParent);
	}

	/**
	 * Passa dati da main al grafico
	 */
	public void passaDati (String passaSQL, String scelta, SqlAgent agent) {
		// These values are read only when loadUI runs inside open, so a later call does not change
		// an already open dialog.
		this.passaSQL = passaSQL;
		this.scelta = scelta;
		this.agent = agent;
	}

	/**
	 * Apre il riquadro con le tipologie di grafico da utilizzare
	 */
	public boolean open() throws IntViewException {

		// definition
		setText("Testa Query");
		Shell parent = getParent();

		// shell
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		// shell.pack() in open later resizes the shell to the layout's preferred size.
		shell.setSize(1200, 900);
		display = parent.getDisplay();

		// loading
		loadUI();

		// open
		shell.pack();
		shell.open();

		// end
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending, and the thread then sleeps
			// until one arrives, so open returns only after the user closes the dialog.
			if (!display.readAndDispatch()) display.sleep();
		}
		// Failures while building the UI surface as a HelpException from loadUI before the shell
		// opens, so this value is true whenever open returns normally.
		return true;
	}

	/**
	 * Carica l'interfaccia grafica
	 */
	private void loadUI() throws IntViewException {

		// Any failure while building the widgets, including the image load, is turned into a
		// single HelpException below.
		try {

			 /** Dichirazioni swt	 */
			GridData gridData;

			// layout
			GridLayout griglia = new GridLayout(1, false);
			griglia.marginHeight=20; 
			griglia.marginWidth=20;	
			shell.setLayout(griglia);

			// esempi grafici 
			Button pinfo = new Button(shell, SWT.PUSH);
			pinfo.setText("Esempi");
			// If the resource cannot be read, getImageData returns null and the Image constructor
			// throws, which aborts loadUI through the outer catch.
			pinfo.setImage(new Image(display, getImageData("images/excel.gif")));
			// SWT images hold native resources that are not freed by garbage collection, so the
			// image is disposed together with its button.
			pinfo.addListener(SWT.Dispose, event -> pinfo.getImage().dispose());
			pinfo.addListener(SWT.Selection, event -> {
				// Errors from the help dialog are only printed, so this dialog stays usable.
				ExampleChartHelp hw = new ExampleChartHelp(shell);
				try {
					hw.open();
				} catch (IntViewException e1) {
					e1.printStackTrace();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
			});

			// label
			Label spaceLabel = new Label(shell, SWT.NONE);
			// The empty label works as a vertical spacer in the one-column grid.
			spaceLabel.setText("");

			// label
			Label nameLabel = new Label(shell, SWT.NONE);
			nameLabel.setText("Inserisci SQL:           Select con coppia aggregatore, valore e from con libreria PUNTO tabella");

			// query
			Text nameText = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
			// GridData is read at layout time, so the fields set after this assignment still take
			// effect.
			nameText.setLayoutData(gridData = new GridData());
			gridData.horizontalAlignment = SWT.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.heightHint = 100;
			nameText.setText(passaSQL);

			// tipologia da testare
			Composite blocco1 = new Composite(shell, SWT.NONE);
			blocco1.setLayoutData(gridData = new GridData());
			gridData.horizontalAlignment = SWT.FILL;
			RowLayout radiogroup = new RowLayout();
			radiogroup.justify = true;
			blocco1.setLayout(radiogroup);
			// radio gauge
			final Button gaugeButton = new Button(blocco1, SWT.RADIO);
			gaugeButton.setText("Gauge");
			final Button pieButton = new Button(blocco1, SWT.RADIO);
			pieButton.setText("Torta");
			final Button barButton = new Button(blocco1, SWT.RADIO);
			barButton.setText("Barre");
			final Button lineButton = new Button(blocco1, SWT.RADIO);
			lineButton.setText("Linea");
			final Button stackedButton = new Button(blocco1, SWT.RADIO);
			stackedButton.setText("Giacenza");
			final Button timeButton = new Button(blocco1, SWT.RADIO);
			timeButton.setText("Tempo");

			// preseleziona il tipo di grafico passato come parametro
			switch (scelta) {
			case "gauge" : gaugeButton.setSelection(true); break;
			case "pie" : pieButton.setSelection(true); break;
			case "barre" : barButton.setSelection(true); break;
			case "linea" : lineButton.setSelection(true); break;
			case "stacked" : stackedButton.setSelection(true); break;
			case "time" : timeButton.setSelection(true); break;
			}

			// bottone visualizza
			final Button visualizeButton = new Button(shell, SWT.PUSH);
			visualizeButton.setText("Visualizza Grafico");
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			visualizeButton.setLayoutData(gridData);

			// bottone json
			final Button bjson = new Button(shell, SWT.CHECK);
			bjson.setText("Visualizza Json");
			final Text jsnText = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI);
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.heightHint = 30;
			jsnText.setLayoutData(gridData);
			jsnText.setText("");
			// The text is still filled on every run, so ticking the box later shows the last
			// result.
			jsnText.setVisible(false);
			bjson.addListener(SWT.Selection, event -> {
				if (bjson.getSelection()) jsnText.setVisible(true);
				else jsnText.setVisible(false);
			});

			// BROWSER
			final HTMLEditorChart htmlEditor = new HTMLEditorChart(shell, SWT.NONE);
			htmlEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			// Hidden until the first query produces chart data.
			htmlEditor.setVisible(false);

			// evento
			visualizeButton.addListener(SWT.Selection, event -> {

				// determina gli attributi passati
				if (pieButton.getSelection()) scelta = "pie";
				else if (gaugeButton.getSelection()) scelta = "gauge";
				else if (barButton.getSelection()) scelta = "barre";
				else if (lineButton.getSelection()) scelta = "linea";
				else if (stackedButton.getSelection()) scelta = "stacked";
				else if (timeButton.getSelection()) scelta = "time";
				else {
					// The handler goes on after this message with scelta unchanged, so the earlier
					// choice, first the one given to passaDati, is used.
					MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					mb.setMessage("Selezionare un tipo di grafico!");
					mb.open();
				}
				// The chart type is handed over before the query runs, even when the query later
				// fails.
				htmlEditor.setSito(scelta);

				// CHIAMATA esecuzione query
				TestSqlEditor sqlEditor = new TestSqlEditor();
				try {
					// The query is read from the text box on every click, so edits take effect
					// without reopening the dialog.
					String prova = nameText.getText();

					// stringa vuota
					if (prova.equals("")) {
						// Only an exactly empty text is refused here; text with only spaces goes
						// on to the query.
						MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						mb.setMessage("Inserire una query SQL!");
						mb.open();
					}
					// stringa non vuota
					else {

						// stringa grafico
						if (scelta != null) {

							// lettura dati 
							String passaDati = sqlEditor.faiQueryEditor(agent, scelta, prova);

							//****** CAMPO PER VISUALIZZARE IL JSON
							jsnText.setText(passaDati);

							// errore SQL restituito dalla query
							if (passaDati.contains("[SQL")) {
								// faiQueryEditor returns most failures as text instead of
								// throwing, and only text containing "[SQL" is shown here as an
								// error.
								MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
								mb.setMessage("Query non eseguita correttamente! \n" + passaDati );
								mb.open();
							}
							// grafico
							else {
								// The same string already placed in the JSON box becomes the chart
								// data, and the browser is revealed.
								htmlEditor.setPassaDati(passaDati);
								htmlEditor.setVisible(true);
							}
						}
					}
				}
				catch (IntViewException e1) {
					// Exceptions from the query are only printed, so the dialog stays open for
					// another try.
					e1.printStackTrace();
				}
				catch (SQLException e1) {
					e1.printStackTrace();
				}
			});
		}
		catch (Exception e) {
			throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.show"), e);
		}

	}

	/**
	 * Carica i dati dell'immagine dalle risorse del classpath
	 */
	private ImageData getImageData(String filename) {

		try {

			// The class loader resolves names from the classpath root, which is why the path has
			// no leading slash.
			ClassLoader loader = ChartTest.class.getClassLoader();
			URL url = loader.getResource(filename);
			// A missing resource gives a null URL, whose call throws and ends in the catch below;
			// try-with-resources closes the stream after decoding.
			try (InputStream in = url.openStream()) {
				return new ImageData(in);
			}
		}
		catch (Exception exc) {

			// Errors are only printed to standard output and reported to the caller as null.
			System.out.println(exc.toString());
			return null;
		}
	}
}
