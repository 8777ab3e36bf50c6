package com.pelladex.intview.manager;

import com.pelladex.intview.chart.AS400Chart;
import com.pelladex.intview.commons.AS400GenericChartBuffer;
import com.pelladex.intview.commons.AS400HeaderChartBuffer;
import com.pelladex.intview.commons.AS400SerieDataChartBuffer;
import com.pelladex.intview.commons.AS400SeriesChartBuffer;
import com.pelladex.intview.commons.AS400XValuesChartBuffer;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ChartBufferType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.events.ChartEvent;
import com.pelladex.intview.exceptions.ChartException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.listeners.ChartListener;

import java.util.Vector;

/**
 *
 * ChartManager -> responsabile della creazione e gestione di oggetti di
 * tipo {@link AS400Chart} istanziati su richiesta del server.
 * Fornisce l'interfaccia per aggiungere oggetti di tipo {@link ChartListener}.
 * Mantiene i buffer (di tipo {@link ChartBufferType#HEADER},
 * {@link ChartBufferType#SERIES}, {@link ChartBufferType#XVALUES},
 * {@link ChartBufferType#SERIEVALUES}) che allocherà in base alla tipologia
 * di chart richiesta
 *
 */
public class ChartManager{


	/**
	 * oggetto di tipo {@link AS400Chart}
	 */
	private AS400Chart actChart = null;

	/**
	 * oggetto di tipo {@link AS400GenericChartBuffer}
	 */
	private AS400GenericChartBuffer genericBuff = null;

	/**
	 * oggetto di tipo {@link AS400HeaderChartBuffer}
	 */
	private AS400HeaderChartBuffer headerBuff = null;

	/**
	 * oggetto di tipo {@link AS400SeriesChartBuffer}
	 */
	private AS400SeriesChartBuffer seriesBuff = null;

	/**
	 * oggetto di tipo {@link AS400XValuesChartBuffer}
	 */
	private AS400XValuesChartBuffer xValuesBuff = null;

	/**
	 * oggetto di tipo {@link AS400SerieDataChartBuffer}
	 */
	private AS400SerieDataChartBuffer dataBuff = null;

	/**
	 * Vector di {@link ChartListener}
	 */
	private Vector<ChartListener> chartList = null;

	/**
	 * Costruttore : initializza le variabili
	 */
	public ChartManager() {

		localInit();

	} // fine di ChartManager

	/**
	 * inizializza le variabili di questa classe
	 */
	private void localInit() {

		actChart = null;

		// The generic and header buffers are created once and reused for every message; only the
		// series, x-values and data buffers are rebuilt per chart, sized from the header.
		genericBuff = new AS400GenericChartBuffer();
		headerBuff = new AS400HeaderChartBuffer();
		seriesBuff = null;
		xValuesBuff = null;
		dataBuff = null;

		chartList = new Vector<ChartListener>();

	} // fine di localInit


	/**
	 * Carica il dato nel seguente modo :
	 * 
	 *  	- se e' un init -> alloca un oggetto
	 * 		- se e' un header o una serie o un valore o una serie valori -> istanza il rispettivo buffer
	 *      - se e' un show fa partite l'evento esegue il dispatch dell'evento
	 * 
	 * @param data
	 * @throws IntViewException
	 */
	public void loadChartData(byte[] data) throws IntViewException{

		try {

			// Every message goes through the generic buffer first, because its buffer type decides
			// which specific buffer parses the same bytes.
			genericBuff.loadData(data);

			ChartBufferType bufferType = genericBuff.getBType();

			// An unrecognised buffer type is reported as a chart definition error instead of being
			// silently ignored by the switch.
			if (bufferType == null) {
                throw new ChartException(ExceptionType.ERROR,Messages.getString("error.chart.deferr"),null);//$NON-NLS-1$
            }

			// Messages must arrive in order INIT, HEADER, then SERIES/XVALUES/SERIEVALUES, then
			// SHOW; a HEADER before INIT or a SERIES before HEADER hits a null reference and
			// surfaces as the generic load error.
			switch (bufferType) {

				case INIT:
					
					// istanzio l'oggetto
					// prima controllo se ero gia' in attesa di un oggetto precedente -> lo chiudo
					if(actChart != null) {
                        // A new INIT while a chart is still being built discards the unfinished
                        // one, so only one chart is ever in progress.
                        actChart.close();
                    }

					actChart = new AS400Chart();

					// Buffers sized for the previous chart are dropped so a data message arriving
					// before the new HEADER cannot reuse stale sizes.
					seriesBuff = null;
					xValuesBuff = null;
					dataBuff = null;

					break;

				case HEADER:

					// carico header
					headerBuff.loadData(data);
					actChart.loadHeader(headerBuff);

					// Series capacity follows the header's series count, while x-values and data
					// capacity follow its element count.
					seriesBuff = new AS400SeriesChartBuffer(headerBuff.getNumOfSeries());
					xValuesBuff = new AS400XValuesChartBuffer(headerBuff.getNumOfElements());
					dataBuff = new AS400SerieDataChartBuffer(headerBuff.getNumOfElements());

					break;

				case SERIES:

					// carico la serie
					seriesBuff.loadData(data);
					actChart.loadSeries(seriesBuff);

					break;

				case XVALUES:

					// carico i valori delle x
					xValuesBuff.loadData(data);
					actChart.loadXValues(xValuesBuff);

					break;

				case SERIEVALUES:

					// carico i valori della serie
					dataBuff.loadData(data);
					actChart.loadDataValues(dataBuff);

					break;

				case SHOW:

					// fondamentale sia una show in un momento in cui e' tutto ok
					fireChartEvent( new ChartEvent(actChart) );

					// reset per prossimi utilizzi
					actChart = null;

					break;

			} // fine di switch

		} catch (IntViewException ie) {
			// Exceptions already in the application hierarchy pass through unchanged; anything
			// else is wrapped as a chart load error.
			throw ie;
		} catch (Exception e) {
			throw new ChartException(ExceptionType.ERROR,Messages.getString("error.chart.loaderr"),e);//$NON-NLS-1$
		}

	} // fine di loadChartData

	/**
	 * Chiude eventuali chart in memoria
	 */
	public void close() {
		if(actChart != null) {
            actChart.close();
        }
	} // fine di close


	/**
	 * Permette di aggiungere un oggetto di tipo {@link ChartListener}
	 * @param listener
	 */
	public synchronized void addChartListener(ChartListener listener) {
		// Listener changes are synchronized, but the notification loop is not, so adding or
		// removing a listener while an event is dispatched can make the iteration fail.
		chartList.add(listener);
	} // fine di addChartListener


	/**
	 * Permette di eliminare un oggetto di tipo {@link ChartListener}
	 * @param listener
	 */
	public synchronized void removeChartListener(ChartListener listener) {
		chartList.remove(listener);
	} // fine di removeChartListener

	/**
	 * Notifica i vari listeners che e' arrivato un nuovo chart
	 * @param cev
	 */
	protected void fireChartEvent(ChartEvent cev){

		// Listeners are called in registration order on the caller's thread; an exception from one
		// stops the rest.
		for(ChartListener listener : chartList) {
			listener.showChart(cev);
		}

	} // fine di fireChartEvent

} // fine della classe ChartManager
