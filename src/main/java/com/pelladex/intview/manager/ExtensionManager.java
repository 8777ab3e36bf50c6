package com.pelladex.intview.manager;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.actions.Action;
import com.pelladex.intview.actions.ActionsManager;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.discover.ExtensionFinder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.ExtensionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.startup.IntViewClnStr;
import com.pelladex.intview.pccmd.PcCmdExecutor;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.VideoRecord;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Classe gestore della presenza di estensioni.
 * Carica tutte le estensioni disponibili nel classpath, richiama il loro
 * inizializzatore e richiama nel caso opportuno tutti i metodi implementati in 
 * {@link GenericExtension}.
 * Contiene inoltre tutte le procedure di gestione della connessione a database
 * fornita dall'applicazione server
 * 
 * 
 */
public class ExtensionManager {

    /**
     * Riferimento all'agente sql di com.pelladex.intview.sql
     */
    private SqlAgent agent = null;

    /**
     * stringa della properties file con la chiave del server sql
     */
    public static final String PROPS_SQL_SERVER = "sql.server"; //$NON-NLS-1$

    /**
     * stringa della properties file con la chiave del tipo sql
     */
    public static final String PROPS_SQL_TYPE = "sql.type"; //$NON-NLS-1$

    /**
     * stringa della properties file con la chiave del user sql
     */
    public static final String PROPS_SQL_USER = "sql.user"; //$NON-NLS-1$

    /**
     * stringa della properties file con la chiave del password sql
     */
    public static final String PROPS_SQL_PASSWORD = "sql.password"; //$NON-NLS-1$

    /**
     * prefisso della chiave della properties file per l'attivazione delle estensioni
     */
    public static final String PROPS_EXTENSION = "extension."; //$NON-NLS-1$

    /**
     * stringa della properties file con la chiave del path delle immagini
     */
    public static final String PROPS_ENV_IMAGES_PATH = "env.images.path"; //$NON-NLS-1$

    /**
     * Nome database
     */
    public static final String DB_NAME = "intviewdb"; //$NON-NLS-1$

    /**
     * stringa della properties file con la chiave del path dei file di help
     */
    public static final String PROPS_ENV_HELP_FILES_PATH = "env.help.file.path"; //$NON-NLS-1$

    /**
     * Script da eseguire all'avvio del programma
     */
    public static final String PROPS_STARTUP_SCRIPT = "env.startup.script"; //$NON-NLS-1$

    /**
     * Locale del server
     */
    public static final String PROPS_LOCALE_SERVER = "env.locale.server"; //$NON-NLS-1$

    private Properties props = null;

    private String envImagesPath = null;
    private String envHelpFilesPath = null;
    private Locale serverLocale = null;

    /**
     * Utente collegato
     */
    private String asUser = null;

    /**
     * Lista delle estensioni caricate
     */
    private Vector<GenericExtension> extensions = null;

    /**
     * Costruttore
     */
    public ExtensionManager() {

        localInit();

    } // fine di ExtensionManager

    /**
     * Costruttore
     * 
     * @param $props
     */
    public ExtensionManager(Properties $props) {

        this();

        setProps($props);

    } // fine di ExtensionManager

    /**
     * Inizializza 
     */
    private void localInit() {

        agent = null;
        props = null;
        envImagesPath = null;
        serverLocale = null;
        envHelpFilesPath = null;

        extensions = new Vector<GenericExtension>();

    } // fine di localInit

    /**
     * inizializza la procedura di caricamento
     * 
     * @param asName
     * @param asUser
     * @param as400
     * @param intView
     * @throws IntViewException
     */
    public void initExtensions(String asName, String asUser, AS400 as400, IntView intView) throws IntViewException {

        // The database connection is opened before the extensions load because each extension
        // receives the agent in its initializer; a connection failure stops loading entirely.
        openAgent(true);
        this.asUser = asUser;

        try {

            // lancio lo startup cmd
            if(props != null) {
                // The startup command runs only when properties are present, and before any
                // extension is initialised.
                executeStartUpCmd();
            }

            ExtensionFinder<GenericExtension> finder = new ExtensionFinder<GenericExtension>();

            // Extension jars are searched starting from the current working directory, which new
            // File("") resolves to.
            URL[] urls = finder.findExtensionsJar(new File("").getCanonicalPath(), GenericExtension.class);  //$NON-NLS-1$

            ServiceLoader<GenericExtension> extensionsLoader;

            /**
             * se presenti jar esterni richiedo il classloader da loro, altrimenti lascio questo
             * lavoro alla classe IntViewClnStr
             */
            extensionsLoader = ServiceLoader.load(GenericExtension.class,
                                                  urls!=null && urls.length > 0 ? new URLClassLoader(urls) : IntViewClnStr.class.getClassLoader());

            GenericExtension ge;

            for(Iterator<GenericExtension> iter = extensionsLoader.iterator(); iter.hasNext();){

                ge = iter.next();

                // An extension runs only if the properties turn it on with extension.<name>=true
                // and it also reports itself enabled; extensions that are missing or disabled are
                // skipped without error.
                if(chkActive(ge.getName()) && ge.isEnabled()) {

                    ge.extensionInit(asName, asUser, agent, intView, false);
                    extensions.add(ge);

                }

            } // fine di for

        } catch (IntViewException ie){
            throw ie;
        } catch (Exception e) {
            throw new ExtensionException(ExceptionType.ERROR,Messages.getString("error.manager.extensions"),e);//$NON-NLS-1$
        }

    } // fine di initExtensions


    /**
     * Esegue un lancio tramite comando lato pc all'avvio
     * 
     * @throws Exception
     */
    private void executeStartUpCmd() throws Exception {

        // ------------------------------------------------ controllo {{
        String cmd = props.getProperty(ExtensionManager.PROPS_STARTUP_SCRIPT);

        // A missing or empty script key means no startup command.
        if(cmd == null || cmd.isEmpty()) {
            return;
        }
        // ------------------------------------------------ }} controllo

        PcCmdExecutor.runCmd(cmd);

    } // fine di executeStartUpCmd

    /**
     * controlla se dovemo eseguire l'estensione
     * 
     * @param extensionName
     * @return
     */
    private boolean chkActive(String extensionName) {

        if(props == null) {
            return false;
        }

        String value = props.getProperty(ExtensionManager.PROPS_EXTENSION + extensionName);

        if(value == null) {
            return false;
        }

        // Anything other than a case-insensitive "true" counts as inactive, for example "yes" or
        // "1".
        return Boolean.parseBoolean(value);

    } // fine di chkActive

    /**
     * Inizializza la connessione al server sql
     * 
     * @param specificDb
     * @return
     * @throws IntViewException
     */
    public SqlAgent openAgent(boolean specificDb) throws IntViewException {

        return openAgent(specificDb, props);

    } // fine di openAgent

    /**
     * Inizializza la connessione al server sql
     * 
     * @param specificDb
     * @param agentProps
     * @return
     * @throws IntViewException
     */
    public SqlAgent openAgent(boolean specificDb, Properties agentProps) throws IntViewException {

        // Any earlier connection is closed first, so the manager holds at most one agent.
        closeAgent();

        SqlServerType serverType = null;

        try {
            // With null properties this throws a NullPointerException, which is wrapped as a SQL
            // manager error.
            String typeName = agentProps.getProperty(ExtensionManager.PROPS_SQL_TYPE);

            // cerco il server richiesto:
            for(SqlServerType t : SqlServerType.values()){

                // The type must match a server name exactly and case-sensitively; if nothing
                // matches, the "unknown server" error below is raised.
                if(t.getServerName().equals(typeName)) {

                    serverType = t;
                    break;

                }
            }

        } catch (Exception e) {
            throw new SqlException(ExceptionType.ERROR,Messages.getString("error.manager.sqlmgr"),e);//$NON-NLS-1$
        }

        if(serverType == null) {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.manager.sqlserver"), null);//$NON-NLS-1$
        }

        // creo l'agente:

        switch (serverType) {

            case MYSQL :

                agent = new MySqlAgent();

                break;

            case POSTGRESQL :

                agent = new PostgreSqlAgent();
                break;

            case DB2400:

                agent = new DB2400SqlAgent();

                break;

            case SQLSERVER:

                agent = new SqlServerAgent();

                break;

            default:

                throw new SqlException(ExceptionType.ERROR,Messages.getString("error.manager.sqlserver"),null);//$NON-NLS-1$

        } // fine di switch

        // Properties are loaded before the connection opens because the agent reads its connection
        // parameters from them.
        agent.loadProperties(agentProps);
        agent.openConnection(specificDb);

        return agent;

    } // fine di openAgent

    /**
     * chiude la connessione al server sql
     */
    public boolean closeAgent() {

        if(agent != null) {

            try {
                agent.closeConnection();
            } catch (IntViewException e) {
                // A close failure is reported only through the false return value; the failed
                // agent stays referenced.
                return false;
            }

        } // fine if

        return true;

    }  // fine di closeAgent

    /**
     * chiude tutto
     * 
     * @return
     */
    public boolean close() {

        // Extensions are closed before the database connection that was handed to them.
        for(GenericExtension g : extensions){
            g.close();
        }

        return closeAgent();

    } // fine di close

    /**
     * @return
     */
    public SqlAgent getAgent() {
        return agent;
    }

    /**
     * @return
     */
    public Properties getProps() {
        return props;
    }

    /**
     * @param $props
     */
    public void setProps(Properties $props) {
        props = $props;

        // Derived values are recomputed on every change, so the path and locale getters always
        // match the current properties.
        initData();

    } // fine di setProps

    /**
     * inizializza alcuni dati necessari per il funzionamento del programma
     */
    private void initData() {

        if(props == null) {

            envImagesPath = null;
            envHelpFilesPath = null;
            serverLocale = null;

            return;
        }

        envImagesPath = props.getProperty(ExtensionManager.PROPS_ENV_IMAGES_PATH);
        envHelpFilesPath = props.getProperty(ExtensionManager.PROPS_ENV_HELP_FILES_PATH);

        String locale = props.getProperty(ExtensionManager.PROPS_LOCALE_SERVER);

        serverLocale = LocaleUtils.stringToLocale(locale);

    } // fine di initData

    /**
     * 
     * attacco il video a tutte le estensioni
     * 
     * @param $video
     */
    public void attachVideo(VideoFile $video) throws IntViewException{

        // le azioni dei campi si caricano anche senza estensioni
        if($video != null) {
            for(VideoRecord r : $video.getRecords()) {
                loadActions(r.getFields());
            }
        }

        // The non-short-circuit | evaluates both operands; the result is the same as with ||,
        // since extensions is never null.
        if($video == null | extensions.isEmpty()) {
            return;
        }

        for(GenericExtension g : extensions){
            g.attachVideo($video);
        }

    } // fine di attachVideo

    /**
     * Carica nei campi le azioni a loro associate (tabelle ivn*), proposte dal menu del tasto
     * destro, al posto di quelle caricate prima; le costanti non ne hanno
     * 
     * @param $fields
     * @throws IntViewException
     */
    public void loadActions(Collection<VideoField> $fields) throws IntViewException {

        for(VideoField f : $fields) {

            if(f.getScope() == VideoFieldScope.CONSTANT) {
                continue;
            }

            ActionsManager am = new ActionsManager();
            am.loadActions(agent, asUser, f.getFieldName(), f.getFather().getRecordName(), f.getFather().getFather().getVideoName());
            f.clearActions();

            for(Action a : am.getActions()) {
                if(a.isAssociato()) {
                    f.addAction(a);
                }
            }

        } // fine di for

    } // fine di loadActions

    /**
     * 
     * notifico a tutte le estensioni di non puntare piu' al video
     * 
     * @param $video
     */
    public void detachVideo(VideoFile $video) {

        if($video == null | extensions.isEmpty()) {
            return;
        }

        for(GenericExtension g : extensions){
            g.detachVideo($video);
        }

    } // fine di detachVideo

    /**
     * @return
     */
    public Vector<GenericExtension> getExtensions() {
        return extensions;
    }

    /**
     * Metodo apposito per permettere alle estensioni di visualizzare il
     * formato risultante dalla lettura del video stesso
     * 
     * @param $videoFields
     * @throws IntViewException
     */
    public void openVideoFormat(VideoField[][] $videoFields) throws IntViewException {

        if(extensions.isEmpty()) {
            return;
        }

        // The grid is flattened row by row into a single list, and empty cells are skipped.
        Vector<VideoField> v = new Vector<VideoField>();

        for(VideoField[] row : $videoFields){
            for(VideoField field : row){

                if(field != null) {
                    v.add(field);
                }

            }
        }

        for(GenericExtension g : extensions) {
            g.openVideoFormat(v);
        }

    } // fine di openVideoFormat

    /**
     * notifica a tutte le estensioni l'attivazione o disattivazione dell'area destra
     * 
     * @param $show
     * @param composite
     */
    public void toggleRightArea(boolean $show, Composite composite) {

        if(extensions.isEmpty()) {
            return;
        }

        for(GenericExtension g : extensions) {
            g.toggleRightArea($show, composite);
        }

    } // fine di toggleRightArea

    /**
     * Gestore di estenzioni : permette di recuperare un'estensioni
     * esplicitando il tipo desiderato
     * 
     * @param extensionClass
     * @return
     */
    public GenericExtension getExtension(Class<? extends GenericExtension> extensionClass) {

        for(GenericExtension g : extensions) {
            // The first loaded extension that is an instance of the class, including subclasses,
            // is returned; null means no match.
            if(extensionClass.isInstance(g)) {
                return g;
            }
        } // end for

        return null;

    } // fine di getExtension

    /**
     * @return
     */
    public String getEnvImagesPath() {
        return envImagesPath;
    }

    /**
     * @return
     */
    public String getEnvHelpFilesPath() {
        return envHelpFilesPath;
    }

    /**
     * @return
     */
    public Locale getServerLocale() {
        return serverLocale;
    }

    /**
     * Notifica l'esportazione
     * 
     * @param expTyp
     */
    public void dataExported(ExportType expTyp) {

        for(GenericExtension g : extensions)
        {
            g.dataExported(expTyp);
        }

    } // fine di dataExported

} // fine della classe ExtensionManager
