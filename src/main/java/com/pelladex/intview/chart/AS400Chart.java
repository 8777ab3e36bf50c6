/*
 * Collects a chart description delivered in separate buffers and turns it into a BIRT chart model.
 * Callers first pass the header, which sets the chart type, the titles and the series-by-element
 * size of the value matrix. They then pass the series names, the category labels and one data
 * buffer per series. buildChart reads that shared state to create either a pie chart without axes
 * or a chart with axes, formats its axes, and attaches one category series plus the value series
 * that match the type. Every loader and the build wrap any failure in a ChartException that
 * carries a localized message.
 */
package com.pelladex.intview.chart;

import com.pelladex.intview.commons.AS400HeaderChartBuffer;
import com.pelladex.intview.commons.AS400SerieDataChartBuffer;
import com.pelladex.intview.commons.AS400SeriesChartBuffer;
import com.pelladex.intview.commons.AS400XValuesChartBuffer;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ChartType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ChartException;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.birt.chart.extension.datafeed.BubbleEntry;
import org.eclipse.birt.chart.extension.datafeed.DifferenceEntry;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.Text;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.GradientImpl;
import org.eclipse.birt.chart.model.attribute.impl.MultipleFillImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.BubbleDataSet;
import org.eclipse.birt.chart.model.data.DifferenceDataSet;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.BubbleDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.DifferenceDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.DifferenceSeries;
import org.eclipse.birt.chart.model.type.impl.AreaSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BubbleSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.DifferenceSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.ScatterSeriesImpl;

public class AS400Chart {
	
	/**
	 * Decides which chart class is built, since only a pie has no axes, and which series loader
	 * and depth setting buildChart applies.
	 */
	private ChartType type 				= null;
	private String title 	       		= null;
	private String xLabel 				= null;
	private String yLabel 				= null;
	/**
	 * Both counts come from the header and size the first and second dimension of data.
	 */
	private int numOfSeries				= 0;
	private int numOfRecurrences		= 0;
	
	private String[] seriesName = null; //nomi delle varie serie
	private String[] recurrencesLabel = null; //dati da visualizzare sull'asse x
	/**
	 * Indexed as data[series][recurrence]. The pie loop counts rows of this array, while the
	 * axis-chart loops count entries of seriesName.
	 */
	private double[][] data = null; //valori da visualizzare
	
	/**
	 * Holds the last chart built by buildChart, or null before any build. After a failed build it
	 * may hold a partly configured model.
	 */
	private Chart internalChart = null;
	
	//le misure del chart di BIRT sono tutte relative ad un dpi di 96
	public final static int DFTDPI			= 96; 
	
	/**
	 * This initializer sets false, but localInit runs from the constructor and sets true, so a new
	 * instance builds with depth unless set3d(false) is called.
	 */
	private boolean _3d					= false;

	/**
	 * Starts from the state set by localInit. The header must be loaded before any data buffer,
	 * because the value matrix does not exist until then.
	 */
	@SuppressWarnings("unused")
	public AS400Chart(){
		super();
		localInit();
	}
	
	/**
	 * Resets all chart state to empty and turns depth on.
	 */
	private void localInit(){
		type 				= null;
		title 	       		= null;
		xLabel 				= null;
		yLabel 				= null;
		numOfSeries			= 0;
		numOfRecurrences	= 0;
		seriesName = null;
		recurrencesLabel = null;		
		data = null;
		internalChart = null;
		_3d = true;
	}
	
	/**
	 * Holds no resources, so calling it has no effect.
	 */
	@SuppressWarnings("unused")
	public void close(){
		
	}
	
	/**
	 * Must run before loadDataValues because it allocates the value matrix. For example, 3 series
	 * of 12 elements give a 3x12 array of zeros. It also clears the names and labels, so after a
	 * new header, loadSeries and loadXValues must be called again.
	 */
	public void loadHeader(AS400HeaderChartBuffer headerBuff) throws IntViewException{
		try{
			this.type = headerBuff.getType();
			this.title = headerBuff.getTitle();
			this.xLabel = headerBuff.getXTitle();
			this.yLabel = headerBuff.getYTitle();
			this.numOfSeries = headerBuff.getNumOfSeries(); 
			this.numOfRecurrences = headerBuff.getNumOfElements();
			this.seriesName = null;
			this.recurrencesLabel = null;
			// A negative count from the header makes this allocation throw, which is reported as
			// the build0 error.
			this.data = new double[this.numOfSeries][this.numOfRecurrences];
		}
		catch(Exception e){
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build0"), e);
		}
		
	}

	/**
	 * The length of this label array sets how many value series the axis charts add, so it should
	 * match the header's series count.
	 */
	public void loadSeries(AS400SeriesChartBuffer seriesBuff) throws IntViewException{
		try{
			this.seriesName = seriesBuff.getSeriesLabel();
		}
		catch(Exception e){
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build1"), e);
		}
	}
	
	/**
	 * These labels become the category series for every chart type, pie included.
	 */
	public void loadXValues(AS400XValuesChartBuffer valuesBuff) throws IntViewException{
		try{
			this.recurrencesLabel = valuesBuff.getXLabel();
		}
		catch(Exception e){
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build2"), e);
		}
	}
	
	/**
	 * Replaces the whole row for the buffer's series number. A number outside 0 to numOfSeries-1,
	 * or a call before loadHeader, throws and is reported as the build3 error. A row that is never
	 * loaded stays all zeros.
	 */
	public void loadDataValues(AS400SerieDataChartBuffer dataBuff) throws IntViewException{
		try{
			this.data[dataBuff.getSerieNumber()] = dataBuff.getSerieData(); 
		}
		catch(Exception e){
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build3"), e);
		}
	}
	
	/**
	 * Builds a new model on every call from the state loaded so far and passes dpi down to the
	 * text-scaling hook. Any failure reaches the caller as a build4 ChartException with the
	 * original as cause. This includes the build5 and build6 errors thrown by the difference and
	 * bubble loaders.
	 */
	public Chart buildChart(int dpi) throws IntViewException{
		try{
			//building blank Chart object:
			internalChart = null;
			if (type == ChartType.PIE)
				//A ChartWithoutAxes is suitable for a Pie Chart
				internalChart = ChartWithoutAxesImpl.create();
			else
				//A ChartWithAxes is suitable for any Chart of Categories data (bar chart, line chart etc..)
				internalChart = ChartWithAxesImpl.create();
			
			//gestione 3D riflessa direttamente nel tipo di chart che sto costruendo: ci possono essere chart che,
			//per il concetto stesso di chart, saranno sempre 2D (scatter, difference, bubble)
			ChartDimension dimension = ChartDimension.TWO_DIMENSIONAL_LITERAL;
			// Only bar, pie, line and area charts get depth; every other type stays flat even with
			// 3D on.
			if (_3d){
				switch(this.getType()){
					case BAR:
						dimension = ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL;
						break;
					case PIE:
						dimension = ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL;
						break;
					case LINE:
						dimension = ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL;
						break;
					case AREA:
						dimension = ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL;
						break;
				}
			}
			internalChart.setDimension(dimension);
			internalChart.getBlock().setBackground(ColorDefinitionImpl.WHITE());

			//Get the Plot
			Plot p = internalChart.getPlot();
			// Fills the plot area with a gradient from pale blue to pale yellow at an angle of -35
			// degrees.
			p.getClientArea().setBackground( GradientImpl.create( ColorDefinitionImpl.create(225,225,255),
			ColorDefinitionImpl.create(255,255,225), -35, false ) );
			p.getOutline().setVisible( true ); 
			
			//Get / modify the Title
			internalChart.getTitle().getLabel().getCaption().setValue(this.title);
			scaleText(internalChart.getTitle().getLabel().getCaption(), dpi);
			
			//Set Label Font Size for Legend
			internalChart.getLegend().getText().getFont().setSize(10);
			scaleText(internalChart.getLegend().getText(), dpi);
			
			// An axis chart gets the category series on the base axis first, then the value series
			// chosen by type. Any type other than difference and bubble goes through the general
			// loader.
			if(internalChart instanceof ChartWithAxes){
				formatAxes((ChartWithAxes)internalChart, dpi);
				loadXSerie((ChartWithAxes)internalChart);
				if (type == ChartType.DIFFERENCE)
					loadDiffYSeries((ChartWithAxes)internalChart, dpi);
				else if (type == ChartType.BUBBLE)
					loadBubbleYSeries((ChartWithAxes)internalChart, dpi);
				else
					loadYSeries((ChartWithAxes)internalChart, dpi);
			}
			else{
				if (type == ChartType.PIE)
					loadPieChart((ChartWithoutAxes)internalChart, dpi);
			}
	
		} catch (Exception e) {
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build4"), e);

		}
		return internalChart;
	}
	
	/**
	 * Leaves the text unchanged, so every font size set in this class applies as given, whatever
	 * dpi is passed.
	 */
	@SuppressWarnings("unused")
	private void scaleText(Text caption, int dpi){
		// no scaling is applied
	}
	
	/**
	 * Makes the primary base axis a text category axis and its orthogonal axis a linear value
	 * axis. An axis title is shown only when its label is non-null and non-empty; otherwise it is
	 * hidden.
	 */
	private void formatAxes(ChartWithAxes cwa, int dpi) throws Exception{
		// first X label
		Axis xAxisPrimary =  cwa.getPrimaryBaseAxes()[0];
		if (this.xLabel != null && !this.xLabel.isEmpty()){
			xAxisPrimary.getTitle().setVisible(true);
			xAxisPrimary.getTitle().getCaption().setValue(this.xLabel);
			scaleText(xAxisPrimary.getTitle().getCaption(), dpi);
			xAxisPrimary.setTitlePosition(Position.BELOW_LITERAL);
		}
		else
			xAxisPrimary.getTitle().setVisible(false);
		xAxisPrimary.setType(AxisType.TEXT_LITERAL);
		xAxisPrimary.getMajorGrid().setTickStyle(TickStyle.BELOW_LITERAL);
		xAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);
		xAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL);
		xAxisPrimary.getMajorGrid().getLineAttributes().setColor(ColorDefinitionImpl.GREY());
		xAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);
		// Category labels are drawn rotated 90 degrees in 8-point font, while the value-axis
		// labels below use 6-point.
		xAxisPrimary.getLabel().getCaption().getFont().setRotation(90);
		xAxisPrimary.getLabel().getCaption().getFont().setSize(8);
		scaleText(xAxisPrimary.getLabel().getCaption(), dpi);
		
		// Get the Y-axis (usually only 1 Y-axis)
		Axis yAxisPrimary = cwa.getPrimaryOrthogonalAxis(xAxisPrimary);
		if (this.yLabel != null && !this.yLabel.isEmpty()){
			yAxisPrimary.getTitle().setVisible(true);
			yAxisPrimary.getTitle().getCaption().setValue(this.yLabel);
			scaleText(yAxisPrimary.getTitle().getCaption(), dpi);
			yAxisPrimary.setTitlePosition(Position.LEFT_LITERAL);
		}
		else
			yAxisPrimary.getTitle().setVisible(false);
		yAxisPrimary.setType(AxisType.LINEAR_LITERAL);
		yAxisPrimary.getMajorGrid().setTickStyle(TickStyle.LEFT_LITERAL);
		yAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);
		yAxisPrimary.getLabel().getCaption().getFont().setSize(6);
		scaleText(yAxisPrimary.getLabel().getCaption(), dpi);
		yAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL);
		yAxisPrimary.getMajorGrid().getLineAttributes().setColor(ColorDefinitionImpl.GREY());
		yAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);
		
	}
	
	/**
	 * Wraps the category labels in a text series on the base axis. It runs for every axis chart,
	 * scatter and bubble included.
	 */
	private void loadXSerie(ChartWithAxes cwa) throws Exception {
		Axis xAxisPrimary =  cwa.getPrimaryBaseAxes()[0];		
		// Setup the Categories Series. Categories are X-axis markers on
		// the BaseAxis.
		TextDataSet tds = TextDataSetImpl.create( this.recurrencesLabel );
		Series s = SeriesImpl.create();
		s.setDataSet( tds );
		SeriesDefinition sdX = SeriesDefinitionImpl.create();
		xAxisPrimary.getSeriesDefinitions().add(sdX);
		// Associate the category series with the base axis
		sdX.getSeries().add( s );
	}
	
	/**
	 * Adds one value series per series name, all under a single series definition on the value
	 * axis, and pairs name i with data row i. For example, names {"A","B"} use rows 0 and 1.
	 */
	private void loadYSeries(ChartWithAxes cwa, int dpi) throws Exception {
		// Get the Y-axis (usually only 1 Y-axis)
		Axis yAxisPrimary = cwa.getPrimaryOrthogonalAxis(cwa.getPrimaryBaseAxes()[0]);
		
		// ADD To Y AXIS
		SeriesDefinition sdY =SeriesDefinitionImpl.create();
		yAxisPrimary.getSeriesDefinitions().add( sdY );

		sdY.getSeriesPalette().shift( 0 );
		Series ser = null;
		for (int i=0; i<this.seriesName.length; i++){
			// ADD SERIES 1	,2, 3....
			NumberDataSet  ortho= NumberDataSetImpl.create( this.data[i] );
			// Each pass creates a fresh series of the header type. The label position for each
			// type is set by the small factory methods below.
			switch (type){
				case BAR:
					ser = loadBarSerie();
					break;
				case LINE:
					ser = loadLineSerie();
					break;
				case SCATTER:
					ser = loadScatterSerie();
					break;
				case AREA:
					ser = loadAreaSerie();
			}
			
			ser.setSeriesIdentifier( this.seriesName[i] );
			ser.setDataSet( ortho );
		
			// Value labels are shown on every point, rotated 90 degrees.
			ser.getLabel( ).setVisible(true);
			ser.getLabel().getCaption().getFont().setRotation(90);
			ser.getLabel().getCaption().getFont().setSize(8);
			scaleText(ser.getLabel().getCaption(), dpi);
		
			sdY.getSeries().add( ser );
		}

	}

	/**
	 * Requires exactly two series and merges them into one difference series. Entry i pairs
	 * data[0][i] with data[1][i], so two rows of 4 elements give 4 entries. The legend is hidden
	 * for this type.
	 */
	private void loadDiffYSeries(ChartWithAxes cwa, int dpi) throws Exception {
		cwa.getLegend().setVisible(false);

		if (seriesName.length != 2)
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build5"), null);
		
		// Get the Y-axis (usually only 1 Y-axis)
		Axis yAxisPrimary = cwa.getPrimaryOrthogonalAxis(cwa.getPrimaryBaseAxes()[0]);
		
		// ADD To Y AXIS
		SeriesDefinition sdY =SeriesDefinitionImpl.create();
		yAxisPrimary.getSeriesDefinitions().add( sdY );

		sdY.getSeriesPalette().shift( 0 );
		
		// create DifferenceEntry[] from data
		DifferenceEntry[] diff = new DifferenceEntry[data[0].length];
		for (int i=0; i < data[0].length; i++) {
			diff[i] = new DifferenceEntry(data[0][i], data[1][i]);
		}
		
		DifferenceDataSet  ortho = 
			DifferenceDataSetImpl.create( diff );
		Series ser = loadDifferenceSerie();
		ser.setDataSet( ortho );
		 
		ser.getLabel( ).setVisible(true);
		ser.getLabel().getCaption().getFont().setSize(8);
		scaleText(ser.getLabel().getCaption(), dpi);
		
		sdY.getSeries().add( ser );
		sdY.getSeriesPalette().shift( 0 );
		// Combines cyan and red into one palette entry and inserts it at position 0, ahead of the
		// existing palette colors.
		MultipleFill fill = MultipleFillImpl.create();
		fill.getFills().add(ColorDefinitionImpl.CYAN());
		fill.getFills().add(ColorDefinitionImpl.RED());
		sdY.getSeriesPalette().getEntries().add(0, fill);
	}

	/**
	 * Uses the same two-series rule as the difference chart. Entry i takes data[0][i] and
	 * data[1][i] as the two parts of one bubble, and the legend is hidden.
	 */
	private void loadBubbleYSeries(ChartWithAxes cwa, int dpi) throws Exception {
		cwa.getLegend().setVisible(false);

		if (seriesName.length != 2)
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build6"), null);
		
		// Get the Y-axis (usually only 1 Y-axis)
		Axis yAxisPrimary = cwa.getPrimaryOrthogonalAxis(cwa.getPrimaryBaseAxes()[0]);
		
		// ADD To Y AXIS
		SeriesDefinition sdY =SeriesDefinitionImpl.create();
		yAxisPrimary.getSeriesDefinitions().add( sdY );

		sdY.getSeriesPalette().shift( 0 );
		
		// create BubbleEntry[] from data
		BubbleEntry[] bubbles = new BubbleEntry[data[0].length];
		for (int i=0; i < data[0].length; i++) {
			bubbles[i] = new BubbleEntry(data[0][i], data[1][i]);
		}
		
		BubbleDataSet  ortho = 
			BubbleDataSetImpl.create( bubbles );
		Series ser = loadBubbleSerie();
		ser.setDataSet( ortho );
		 
		ser.getLabel( ).setVisible(true);
		sdY.getSeries().add( ser );
		ser.getLabel().getCaption().getFont().setSize(8);
		scaleText(ser.getLabel().getCaption(), dpi);

	}

	private Series loadLineSerie(){
		Series ser;
		ser = LineSeriesImpl.create();
		ser.setLabelPosition(Position.ABOVE_LITERAL);
		return ser;
	}

	private Series loadBarSerie(){
		Series ser;
		ser = BarSeriesImpl.create();
		ser.setLabelPosition(Position.OUTSIDE_LITERAL);
		return ser;
	}
	
	/**
	 * Creates a difference series drawn with curved lines, with labels above the points.
	 */
	private Series loadDifferenceSerie(){
		DifferenceSeries ds = (DifferenceSeries)DifferenceSeriesImpl.create();
		Series ser = ds;
		ser.setLabelPosition(Position.ABOVE_LITERAL);
		ds.setCurve(true);
		return ser;
		}
	
	private Series loadScatterSerie(){
		Series ser;
		ser = ScatterSeriesImpl.create();
		ser.setLabelPosition(Position.ABOVE_LITERAL);
		return ser;
	}

	private Series loadBubbleSerie(){
		Series ser;
		ser = BubbleSeriesImpl.create();
		ser.setLabelPosition(Position.ABOVE_LITERAL);
		return ser;
	}

	/**
	 * Creates a translucent area series with labels above the points.
	 */
	private Series loadAreaSerie(){
		Series ser;
		AreaSeries as = (AreaSeries)AreaSeriesImpl.create();
		as.setTranslucent(true);
		ser = as;
		ser.setLabelPosition(Position.ABOVE_LITERAL);
		return ser;
	}
	
	private Series loadPieSerie(){
		return PieSeriesImpl.create();
	}
	
	/**
	 * Builds the pie structure. A top-level definition holds the category series, and a nested
	 * definition holds one pie value series per data row, named from seriesName at the same index.
	 */
	private void loadPieChart(ChartWithoutAxes cwoa, int dpi) throws Exception {
		//create X serie
		TextDataSet td = TextDataSetImpl.create( this.recurrencesLabel );
		Series seCategory = SeriesImpl.create( );
		seCategory.setDataSet(td);
		SeriesDefinition sd = SeriesDefinitionImpl.create( );
		// The palette is set on the category definition, not on the nested value definition.
		sd.getSeriesPalette().shift( 0 );
		cwoa.getSeriesDefinitions( ).add(sd);
		sd.getSeries( ).add(seCategory);
		
		//create data serie(s)
		SeriesDefinition sdDett = SeriesDefinitionImpl.create( );
		sd.getSeriesDefinitions( ).add(sdDett);
		// The loop runs over data rows, so seriesName needs at least as many entries as the
		// header's series count.
		for (int i=0; i<data.length; i++){
			NumberDataSet nds = NumberDataSetImpl.create(data[i]);
			Series ser = loadPieSerie();
			ser.setDataSet( nds );
			ser.setSeriesIdentifier( this.seriesName[i] );
		
			sdDett.getSeries().add( ser );	
			ser.getLabel().getCaption().getFont().setSize(8);
			scaleText(ser.getLabel().getCaption(), dpi);
		}
	}
	
	/**
	 * Returns null until buildChart has run.
	 */
	public Chart getInternalChart() {
		return internalChart;
	}

	public String getTitle() {
		return title;
	}

	public ChartType getType() {
		return type;
	}

	/**
	 * Changing the type after loadHeader affects only later calls to buildChart, and the value
	 * matrix keeps its header-defined shape.
	 */
	public void setType(ChartType type) {
		this.type = type;
	}

	public boolean get3d() {
		return _3d;
	}

	public void set3d(boolean _3d) {
		this._3d = _3d;
	}
}
