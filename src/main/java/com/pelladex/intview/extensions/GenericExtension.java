package com.pelladex.intview.extensions;

import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Estensione di IntView.<br>
 * Le implementazioni sono trovate con ServiceLoader (META-INF/services/com.pelladex.intview.extensions.GenericExtension,
 * nel classpath o nei jar della cartella delle estensioni) e caricate da ExtensionManager se la proprieta'
 * <code>extension.&lt;nome&gt;=true</code> le attiva ({@link #getName()}) e se sono abilitate ({@link #isEnabled()}).<br>
 * Un'estensione video ha una linguetta nell'area inferiore di IntView; se scollegabile, il doppio click la apre
 * in una finestra propria ({@link GenericExtensionVideo}). I metodi di notifica non fanno niente se non ridefiniti.
 */
public abstract class GenericExtension {

	/** Nome del sistema */
	protected String asName = null;
	/** Utente collegato */
	protected String asUser = null;
	/** Agente sql del database delle estensioni */
	protected SqlAgent agent = null;
	/** Gestore IntView (null se l'estensione gira da sola) */
	protected IntView intView = null;
	/** Vero se l'estensione gira da sola, fuori da IntView */
	protected boolean standAlone = false;

	/**
	 * Set only by the default activate and deactivate methods; overrides must call super, or
	 * isActive stays wrong.
	 */
	private boolean active = false;
	/**
	 * Starts attached. setAttached is package-private, so only classes of this package change it,
	 * as GenericExtensionVideo does.
	 */
	private boolean attached = true;

	/**
	 * Nome dell'estensione: la chiave della proprieta' extension.&lt;nome&gt; che la attiva
	 * @return String
	 */
	public abstract String getName();

	/**
	 * Descrizione (testo della linguetta e titolo della finestra)
	 * @return String
	 */
	public abstract String getDescription();

	/**
	 * Costruisce il controllo dell'estensione
	 * @param father Composite contenitore
	 * @return Control
	 */
	public abstract Control getVideoControl(Composite father);

	/**
	 * Abilitazione dell'estensione
	 * @return boolean
	 */
	public boolean isEnabled() {
		// Enabled by default; returning false keeps the extension from being loaded even when its
		// property turns it on.
		return true;
	}

	/**
	 * Inizializzazione
	 * @param asName nome del sistema
	 * @param asUser utente
	 * @param agent agente sql del database delle estensioni
	 * @param intView gestore IntView (null se standAlone)
	 * @param standAlone vero se l'estensione gira in un'applicazione propria
	 * @throws IntViewException
	 */
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView intView, boolean standAlone) throws IntViewException {
		// The fields are only stored here; an override must call super or set them itself, since
		// subclasses read them.
		this.asName = asName;
		this.asUser = asUser;
		this.agent = agent;
		this.intView = intView;
		this.standAlone = standAlone;
	}

	/**
	 * Vero se l'estensione ha una linguetta nell'area inferiore
	 * @return boolean
	 */
	public boolean isVideoExtension() {
		// Default is a tab in the lower area; returning false means no tab.
		return true;
	}

	/**
	 * Vero se l'estensione puo' essere aperta in una finestra propria
	 * @return boolean
	 */
	public boolean isDetacchable() {
		// Default allows opening the extension in its own window with a double click.
		return true;
	}

	/**
	 * Aggancio dei comandi dell'estensione sempre presenti
	 * @param topButtons barra dei comandi del video
	 * @param windowButtons barra dei comandi della finestra
	 * @param menu menu a barra
	 */
	public void loadHooks(ToolBar topButtons, ToolBar windowButtons, Menu menu) {
	}

	/**
	 * Attivazione: l'estensione e' in primo piano
	 * @param topButtons barra dei comandi
	 * @param menu menu a barra
	 * @throws IntViewException
	 */
	public void activateExtension(ToolBar topButtons, Menu menu) throws IntViewException {
		active = true;
	}

	/**
	 * Disattivazione
	 * @param topButtons barra dei comandi
	 * @param menu menu a barra
	 */
	public void deactivateExtension(ToolBar topButtons, Menu menu) {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAttached() {
		return attached;
	}

	/**
	 * Collegata (linguetta) o scollegata (finestra propria)
	 * @param attached boolean
	 */
	void setAttached(boolean attached) {
		this.attached = attached;
	}

	/**
	 * Notifica di un video caricato
	 * @param video VideoFile
	 * @throws IntViewException
	 */
	public void attachVideo(VideoFile video) throws IntViewException {
	}

	/**
	 * Notifica di un video rilasciato
	 * @param video VideoFile
	 */
	public void detachVideo(VideoFile video) {
	}

	/**
	 * Notifica del formato visualizzato
	 * @param fields campi del formato
	 * @throws IntViewException
	 */
	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
	}

	/**
	 * Notifica dell'apertura o chiusura dell'area destra
	 * @param show boolean
	 * @param composite area destra
	 */
	public void toggleRightArea(boolean show, Composite composite) {
	}

	/**
	 * Notifica di un'esportazione
	 * @param expTyp ExportType
	 */
	public void dataExported(ExportType expTyp) {
	}

	/**
	 * Chiusura
	 */
	public void close() {
	}
}
