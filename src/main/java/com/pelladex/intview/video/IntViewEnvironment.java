package com.pelladex.intview.video;

import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.EnvironmentVideoScope;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.ClassException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.layout.IntViewLayout;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.layout.IntViewLayoutFixed;
import com.pelladex.intview.manager.IntViewVideoWindow;
import com.pelladex.intview.properties.EnvironmentProperty;
import com.pelladex.intview.properties.MultiSessProperty;
import com.pelladex.intview.properties.VideoProperty;
import com.pelladex.intview.video.customactions.CustomActionVideo;
import com.pelladex.intview.video.customwidgets.CCombo;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;
import com.pelladex.intview.video.customwidgets.LabelCustomWidget;
import com.pelladex.intview.video.customwidgets.SubfileDecoration;
import com.pelladex.intview.video.views.CustButtonBase;
import com.pelladex.intview.video.views.CustCComboCli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Classe per la gestione dell'ambiente degli oggetti da includere nelle videate di IntView
 */
public class IntViewEnvironment {

	/**
	 * Selects the client or web branch in setUpVideoDefault. While it is null, neither branch
	 * runs.
	 */
	public static IntViewClientType CLIENT_TYPE = null;

	// Spazio tra le righe della videata
	public static final int VIDEO_ROW_SPACING = 3;
	// Spazio tra le colonne della videata
	public static final int VIDEO_MARGIN = 1;
	// Colonne occupate da un oggetto di decoration
	public static final int DECORATION_COLS = 2;
	// Flag per la verifica degli eventi video in linea
	public static boolean ONLINE_VIDEO_EVENT = true;
	// Prefisso nei pulsanti per i tasti funzionali
	public static boolean COMMAND_BUTTONS_PREFIX = true;
	// Oggetto con il fuoco qualora ci sia
	private static Control focusWid = null;
	// Componente forzato
	private static Control forcedWid = null;
	// Attributi con proprietà video associate
	private static LinkedHashMap<VideoAttributeType, VideoProperty> videoProperties = null;
	// Attributi con proprietà ambiente associate
	private static LinkedHashMap<EnvironmentPropertyType, EnvironmentProperty> envProperties = null;
	// Variabile statica per la gestione delle impostazioni proprie di multisessione
	protected static MultiSessProperty multisessProp = null;
	// Locale attuale per il visualizzatore
	private static Locale clientLocale = null;
	// Layout fisso per le applicazioni, si posizionano gli oggetti indicati nelle posizioni definite
	private static boolean fixedLayout = false;
	// Statistiche di rendering
	private static boolean statsPanel = false;

	/**
	 * Costruzione della videata
	 * @param video Canvas disegnabile
	 * @param videoRec Video modello
	 * @param font Font da usare come default
	 * @param insideWindow true finestra, false non finestra
	 */
	public static synchronized void buildVideo(Composite video, VideoRecord videoRec, Font font, boolean insideWindow) throws IntViewException {
		// Shared static state: setProperties must be called first, or envProperties is null and
		// the loop below throws.
		try {
			IntViewEnvironment.focusWid = null;
			IntViewEnvironment.forcedWid = null;
			boolean firstWid = true;
			// The screen record filters every KeyDown on the display until unloadVideo removes it.
			// Building the screen twice without unloading registers the filter twice.
			video.getDisplay().addFilter(SWT.KeyDown, videoRec);
			Canvas c = new Canvas(video, SWT.NONE);
			try {
				// A font failure here is ignored, so the canvas keeps its default font.
				c.setFont(video.getFont());				
			} catch (Exception e) {				
			}
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			VideoField[][] vf = videoRec.getFather().getManager().getVideoFields();
			VideoFile winfile = null;		
			if (insideWindow) {
				winfile = videoRec.getFather();
			}
			SubfileDecoration sflDec = videoRec.getFather().getSflDecoration();
			int row = videoRec.getVideoRow();
			int col = videoRec.getVideoCol();
			// Every EnvironmentPropertyType must have an entry in envProperties, or ep is null and
			// the build fails.
			for (EnvironmentPropertyType ept : EnvironmentPropertyType.values()) {
				EnvironmentProperty ep = envProperties.get(ept);
				ep.initVideo(row, col);
			}
			IntViewLayout iwl = fixedLayout ? new IntViewLayoutFixed(row, col, font) : new IntViewLayout(row, col, font);
			c.setLayout(iwl);
			// Attivazione decoration
			if (sflDec != null) {
				Control dec = sflDec.loadWidgetCorrelated(c);
				sflDec.activateWidget(dec);
				IntViewLayoutData iwld = new IntViewLayoutData(sflDec.getCoordinate());
				dec.setLayoutData(iwld);
			}
			// Elenco dei controlli per la navigazione con tab
			List<Control> traverse = new ArrayList<Control>();
			// The grid vf is indexed by screen row and column and must be at least row by col in
			// size.
			for(int i = 0; i < row; i++) {
				for(int j = 0; j < col; j++) {
					if(vf[i][j] != null
					   && vf[i][j].isFieldEnabled()
					   && (!insideWindow || winfile == vf[i][j].getFather().getFather())) {
						Control wid = null;
						VideoCoordinate coor = vf[i][j].getFieldCoordinates();
						vf[i][j].setFieldDftValue(null);
						GenericCustomWidget custWid = null;
						String custMgr = vf[i][j].getCustomManager();
						// Caricamento del controllo se non già fatto
						if (custMgr == null) {
							// Takes the custom manager of the first property whose area contains
							// the field. NORMAL properties are skipped in windows and WINDOW
							// properties outside them.
							for (EnvironmentPropertyType ept : EnvironmentPropertyType.values()) {
								EnvironmentProperty ep = envProperties.get(ept);
								// Verifica se si puo usare in questa modalità di gestione
								if ((ep.getVideoScope() == EnvironmentVideoScope.NORMAL && insideWindow) || (ep.getVideoScope() == EnvironmentVideoScope.WINDOW && !insideWindow))
									continue;
								// Verifica se l'oggetto si trova nella area degli oggetti di questa proprietà
								if (ep.contains(vf[i][j].getFieldCoordinates())) {
									custMgr = ep.getCustomManager();
									break;
								}
							}
						}
						// Custom manager
						if (custMgr != null) {
							try {
								// If the custom class fails to load, the field falls back to a
								// default widget.
								custWid = CustomLoader.loadCustomWidget(vf[i][j], custMgr);
							} catch (ClassException e) {
							}
						}
						// Etichetta con il dato di output oppure costante (campo in out)
						if (custWid == null && (vf[i][j].getScope() == VideoFieldScope.CONSTANT || vf[i][j].getScope() == VideoFieldScope.OUTPUT)) {
							custWid = new LabelCustomWidget(vf[i][j]);
						} else if (custWid == null && vf[i][j].getFixedValues() != null) {
							// Si crea una combo box con i valori presenti sul campo
							custWid = new CCombo(vf[i][j]);
							custWid.loadParameters(vf[i][j].getFixedValues());
							// Oggetto di input normale
						} else if (custWid == null) {								
							custWid = new IOCustomWidget(vf[i][j]);
						}
						// Caricamento dell'oggetto con il correlato specifico
						wid = custWid.loadWidgetCorrelated(c);
						custWid.activateWidget(wid);
						// Associo l'oggetto a custom al field
						vf[i][j].setCustomWidgetAttached(custWid);
						if (vf[i][j].getActions() != null) {
							custWid.connectActions(new CustomActionVideo(vf[i][j]));
							wid.setMenu(new Menu(wid.getShell(), SWT.POP_UP));
						}
						wid.setFont(c.getFont());
						// Colore del testo
						wid.setForeground(c.getForeground());
						// The layout data comes before the attributes, so that a font among them can flag it
						IntViewLayoutData iwld = new IntViewLayoutData(coor);
						iwld.setDefaultWidth(custWid.getDefaultWidth());
						wid.setLayoutData(iwld);
						// Attributi del video
						for (VideoAttribute a : vf[i][j].getAttributes().values()) {
							if (a.isActive()) {
								// Attributes are applied in map order, so later ones override the
								// colours and font of earlier ones. setControlProperty may also
								// set forcedWid.
								IntViewEnvironment.setControlProperty(wid, a.getAttrType());
							}
						}
						// Attributi associati dal widget custom
						Collection<VideoAttributeType> attCol = custWid.getCustomVideoAttributes();
						if (attCol != null) {
							for (VideoAttributeType vat : attCol) {
								IntViewEnvironment.setControlProperty(wid, vat);
							}
						}
						// The tab order follows the row-then-column scan and keeps only focusable,
						// editable controls.
						if (!(wid instanceof Label) && wid.isEnabled() && wid.isVisible() && (!(wid instanceof Text) || ((Text) wid).getEditable())) {
							traverse.add(wid);
						}
						// Si cerca di mettere il fuoco sullo stesso, ma senza forzarlo. Gli oggetti che non possono ricevere il fuoco: etichette,
						// pulsanti, link, o campi disabilitati
						if (focusWid == null && firstWid
								&& !(wid instanceof Label)
								&& !(wid instanceof CustButtonBase)
								&& !(wid instanceof Link)
								&& !(wid instanceof Button && (((Button) wid).getStyle() & SWT.PUSH) > 0 )								
								&&  wid.isVisible() && wid.isEnabled() && (!(wid instanceof Text) || ((Text) wid).getEditable())) {
							focusWid = wid;
							firstWid = false;
						}
					}
				}
			}
			// Oggetto indicato in maniera forzata nel flow della videata
			if (forcedWid != null)
				forcedWid.setFocus();
			// Altrimenti il primo oggetto che può ricevere il fuoco
			else if (focusWid != null)
				focusWid.setFocus();
			c.setTabList(traverse.toArray(new Control[traverse.size()]));
			// Nelle finestre si forza il layout
			if (insideWindow) {
				c.layout(true);
			}				
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.layout"), e);   
		}
	}

	/**
	 * Rimozione dei processi relativi i campi della videata attuale
	 * @param video Composite delle videata
	 * @param videoRec Listener della videata con i campi per i processi di controllo video
	 */
	public static synchronized void unloadVideo(Composite video, VideoRecord videoRec) throws IntViewException {
		try {
			video.getDisplay().removeFilter(SWT.KeyDown, videoRec);
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.layout"), e);   
		}
	}
	
	/**
	 * Imposta le proprietà al controllo.
	 * @param wid Controllo di I/O
	 * @param attr Stato dell'attributo
	 * @throws IntViewException 
	 */
	public static synchronized void setControlProperty(Control wid, VideoAttributeType attr) throws IntViewException {
		try {
			// RECORD_DEFAULT is the screen default, whose background follows the multisession
			// colour rules below.
			boolean dft = attr == VideoAttributeType.RECORD_DEFAULT;
			VideoProperty vp = videoProperties.get(attr);
			// Attributes without a configured property do nothing.
			if(vp == null) {
				return;
			}
			// Il primo oggetto con posizionamento riceve il fuoco
			if (vp.isPosition() && forcedWid == null) {
				forcedWid = wid;
			}
			if(!vp.isEnabled()) {
				// A Text that is not enabled stays enabled but read-only, so its content can still
				// be selected.
				if(wid instanceof Text) {
					((Text) wid).setEditable(false);
				} else {
					wid.setEnabled(false);
				}
			}
			if(!vp.isVisible()) {
				wid.setVisible(false);
			}
			// Sfondo di default, non impostato se è attivo un gradiente
            if (dft) {
                // The multisession colour wins if set, but it is skipped when a gradient is
                // enabled. The property colour is used only when that property has no gradient
                // colour.
                Color c = Optional.ofNullable(IntViewEnvironment.multisessProp.getBackgroundColor()).orElse(vp.getBackgroundColor());
                if (c != null
                        && (IntViewEnvironment.multisessProp.getBackgroundColor() == null || !IntViewEnvironment.multisessProp.isEnableGradient())
                        && (IntViewEnvironment.multisessProp.getBackgroundColor() != null || vp.getGradientColor() == null)) {
                    wid.setBackground(c);
                }
            } else {
 				// Colore di sfondo della proprietà
 				if (vp.getBackgroundColor() != null) {
 					wid.setBackground(vp.getBackgroundColor());
 				}
            }
            // Colore del testo
            if (vp.getForegroundColor() != null) {
            	wid.setForeground(vp.getForegroundColor());
            }
			// Caratteri per il testo
            if (vp.getTextFont() != null) {
            	wid.setFont(vp.getTextFont());
            	// Flagging the forced font makes the layout measure this control with its own
            	// font, not the canvas default.
            	if (wid.getLayoutData() != null && wid.getLayoutData() instanceof IntViewLayoutData) {
            		// Il layout non deve tenere conto del font di default
            		((IntViewLayoutData) wid.getLayoutData()).setForcedFont(true);
            	}
            }
			// Bordo se associato allo stato
			if(!vp.isBorder()) {
				// The border applies only to text-like controls and combos.
				return;
			} 
			if (wid instanceof Text || wid instanceof Label || wid instanceof Link || wid instanceof CustCComboCli || wid instanceof Combo) {
                VideoBuilder.setWidgetBorder(wid);
			}
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.attrerr"), e);
		}
	}

	/**
	 * Impostazione elementi di default sulla videata
	 * @param c Controllo per l'associazione di proprietà di default
	 * @throws IntViewException 
	 */
	public static synchronized void setUpVideoDefault(Control c) throws IntViewException {
		setControlProperty(c, VideoAttributeType.RECORD_DEFAULT);
		// The shared defaults are applied first, then the client-specific or web-specific extras
		// on top.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			IntViewEnvironmentCli.setUpVideoDefault(c);
		} else if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
			IntViewEnvironmentWeb.setUpVideoDefault(c);				
		}
	}	
	
	/**
	 * Costruisce una window standard
	 * @param parent Shell padre
	 * @return Finestra modale della videata
	 */
	public static synchronized IntViewVideoWindow getDftWindow(Shell parent) {
		return new IntViewVideoWindow(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE | VideoBuilder.getToolStyle());
	}	
	
	/**
	 * Impostazione del set di propietà attive sulla videata
	 * @param videoProperties
	 * @param envProperties
	 * @param multisessProp Proprietà di multisessione
	 */
	public static synchronized void setProperties(LinkedHashMap<VideoAttributeType, VideoProperty> videoProperties, 
					  				   			  LinkedHashMap<EnvironmentPropertyType, EnvironmentProperty> envProperties,
					  				   			  MultiSessProperty multisessProp) {
		// The maps are stored as passed, not copied, so later changes by the caller affect the
		// screens. fixedLayout and statsPanel change only when RECORD_DEFAULT is present.
		IntViewEnvironment.videoProperties = videoProperties;
		IntViewEnvironment.envProperties = envProperties;
		IntViewEnvironment.multisessProp = multisessProp;	
		VideoProperty vp = videoProperties.get(VideoAttributeType.RECORD_DEFAULT);
		if (vp != null) {
			fixedLayout = vp.isFixedLayout();
			statsPanel = vp.isStatsPanel();
		}
	}
	
	/**
	 * Restituisce la proprietà per l'attributo
	 * @param type
	 * @return
	 */
	public static synchronized VideoProperty getVideoProperty(VideoAttributeType type) {
		if (videoProperties == null) {
			return null;
		}
		return videoProperties.get(type);
	}

	/**
	 * Restituisce l'oggetto di mappatura elenco attributi e proprietà
	 * @return
	 */
	protected static LinkedHashMap<VideoAttributeType, VideoProperty> getVideoProperties() {
		return videoProperties;
	}

	/**
	 * Restituisce il locale del client
	 * @return the clientLocale
	 */
	public static Locale getClientLocale() {
		return clientLocale;
	}

	/**
	 * Imposta il locale del client
	 * @param clientLocale the clientLocale to set
	 */
	public static void setClientLocale(Locale clientLocale) {
		IntViewEnvironment.clientLocale = clientLocale;
		// Message lookups follow the client locale from here on.
		Messages.setActLocale(clientLocale);
	}

	/**
	 * @return the fixedLayout
	 */
	public static boolean isFixedLayout() {
		return fixedLayout;
	}
	
	/**
	 * @return the statsPanel
	 */
	public static boolean isStatsPanel() {
		return statsPanel;
	}

}
