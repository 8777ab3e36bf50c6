package com.pelladex.intview.manager;

import com.ibm.as400.access.AS400;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400GenericRecordBuffer;
import com.pelladex.intview.control.ControlManager;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.events.ManagerEvent;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.help.HelpManager;
import com.pelladex.intview.help.HelpObj;
import com.pelladex.intview.listeners.ManagerListener;
import com.pelladex.intview.network.VideoNetworkClient;
import com.pelladex.intview.pccmd.PcCmdExecutor;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.widgets.Control;

/**
 * <p>
 * Business application manager.<br>
 * Contains all modules linked to the interactive application <b>Int.View</b>.
 * </p>
 * <p>
 * Manages 'lifecycle' of the application, being the main trigger for all the
 * events that involve single modules.
 * </p>
 * 
 */
public class IntView {

	// NETWORK ELEMENTS
	private AS400 as400 = null; // AS/400 system connection
	private URL basePath = null; // Base path for all files used by the
									// application
	private URL repositoryPath = null; // Repository path for application video
										// files
	private URL extensionsPath = null; // Extensions path for application video and extension files
	private URL connPropsFile = null; // Connection properties Int.View file
										// path
	private URL attribPropsFile = null; // User properties Int.View file path
	private URL videoPropsFile = null; // Video properties Int.View file path
	private URL extPropsFile = null; // Int.View extensions configuration file path
	private String asName = null; // AS/400 system name
	private String asUser = null; // AS/400 system user name
	private String asPassword = null; // AS/400 system user password
	private String queName = null; // AS/400 queue name
	private boolean videoSuspended = false; //Video suspended
	// PROPERTIES
	private Properties connectionProps = null; // All properties for system
												// connection
	private Properties attributesProps = null; // All properties for application
												// behavior
	private Properties videoProps = null; // All properties for application
											// video
	// COMMUNICATION ELEMENTS
	private AS400GenericBuffer genBuffer = null; // Generic buffer to manage
													// I/O for AS/400 server
	private Socket commSock = null; // Communication socket between AS/400 and
									// Int.View
	private AS400GenericRecordBuffer genRecordBuffer = null; // Generic video
																// record buffer
																// to manage
																// single record
																// passed by AS/400
	// MANAGERS
	private VideoManager videoMgr = null; // Video manager
	private HelpManager helpManager = null; // Help manager
	private ControlManager controlMgr = null; // Control manager
	private ExportManager exportMgr = null; // Export manager
	private ExtensionManager extensionMgr = null; // Extension manager
	private ChartManager chartMgr = null; // Chart manager
	
	// CONTROLLERS
	private Vector<ManagerListener> managerList = null; // Manager listener
														// attached to this
														// manager for I/O
														// operations
	// AGENTS 
	private SqlAgent sqlSystemAgent = null;

	// FINAL STATIC MEMBERS
	public static final String INTVIEW_DIR = "intview"; // Main directory
	public static final String INTVIEW_REPOSITORY_DIR = "repository"; // Repository directory
	public static final String INTVIEW_CONN_FILE = "intview.xml"; // File for connection properties
	public static final String INTVIEW_PROPS_FILE = "intviewprops.xml"; // File for user properties
	public static final String INTVIEW_VIDEO_FILE = "intviewvideo.xml"; // File for video properties
	public static final String INTVIEW_EXTENSION_FILE = "intviewexts.xml"; // File for extensions configuration
	public static final String INTVIEW_EXTENSIONS_DIR = "extensions"; // Extensions directory
		
	// Session Number (for inner window assignments)
	private final int sessionNo;

	/**
	 * Constructor<br>
	 * Standard constructor. It is the responsible of the initialization phase for
	 * all the main modules and elements of the application.
	 * 
	 * @param sessionNo                                               The session
	 *                                                                main's
	 *                                                                sequential
	 *                                                                number 
	 * @param autoUser                                                user for automatic logon
	 * @param autoPwd                                                 password for automatic logon
	 */
	public IntView(int sessionNo, String autoUser, String autoPwd) {
		this.sessionNo = sessionNo;
		localInit(autoUser, autoPwd);
		businessInit();
		// Auto logon applies only to sessions after the first, and only when both user and
		// password are given.
		videoInit(sessionNo>1 && autoUser!=null && autoPwd!=null); //Auto logon if an user and password are passed to a session after the first one
	}

	/**
	 * Initializes video environment.<br>
	 * 
	 */
	private void videoInit(boolean autologin) {
		IntViewVideo ivv = new IntViewVideo(this,autologin);
		if (ivv.isConnected()) {
			this.videoMgr = ivv.loadVideoManager();
			this.exportMgr = ivv.loadExportManager();
			// chartMgr is assigned only in openConnection, so that call must have succeeded before
			// this line or it throws.
			chartMgr.addChartListener(ivv);
			ivv.buildExtensionVideo();
			// queName is also set only by openConnection. If it is still null, getJobName yields
			// "".
			ivv.startApp(getJobName(queName));
		}
	}

	/**
	 * Extracts the job name from the fourth path element of the queue name, up to the first dot.
	 */
	private String getJobName(String queue) {
		// Example: "/A.LIB/B.LIB/JOB.DTAQ" splits into "", "A.LIB", "B.LIB" and "JOB.DTAQ", so the
		// result is "JOB". A null queue, fewer than four elements or a missing dot (indexOf gives
		// -1 and substring throws) all return "".
		try {
			String[] parts = queue.split("/");
			return parts[3].substring(0, parts[3].indexOf('.'));
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Initializes business logic environment.<br>
	 * 
	 */
	private void businessInit() {
		// Called after localInit, so only the network state is reset here. The properties read
		// from disk are kept.
		as400 = null;
		queName = null;
		commSock = null;
		genBuffer = new AS400GenericBuffer();
		genRecordBuffer = new AS400GenericRecordBuffer(VideoBufferType.GENERIC);
		managerList = new Vector<ManagerListener>();
	}

	/**
	 * Initializes application preferences.<br>
	 * Reads properties from local machine (properties and video files)
	 * 
	 */
	private void localInit(String autoUser, String autoPwd) {
		try {
			// Creates local video file directory
			if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
				File f = new File(System.getProperty("user.home")
						+ File.separator + INTVIEW_DIR);
				if (!f.exists())
					f.mkdirs();

				File f1 = new File(f.getCanonicalPath() + File.separator
						+ INTVIEW_REPOSITORY_DIR);
				if (!f1.exists())
					f1.mkdirs();						
				f1 = new File(f.getCanonicalPath() + File.separator
						+ INTVIEW_EXTENSIONS_DIR);
				if (!f1.exists())
					f1.mkdirs();						
			}
			switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT:
				// Setup enviroment paths for deployed applications (client)
				basePath = new File(System.getProperty("user.home")
						+ File.separator + INTVIEW_DIR).toURI().toURL();
				break;
			case WEB:
				// Setup environment paths for web system
				// Reads property file in base path
				FileSystemFinder fsf = new FileSystemFinder();
				basePath = fsf.getURL(INTVIEW_DIR + "/");
				break;
			}
			// Relative resolution relies on basePath ending with "/". ".../intview/" plus
			// "intview.xml" gives ".../intview/intview.xml", while ".../intview" would give
			// ".../intview.xml". File.toURI adds the slash only for a directory that exists, which
			// is why the client directories are created first. If basePath stays null, this
			// throws, the catch below prints it, and every file URL stays null.
			repositoryPath = new URL(basePath, INTVIEW_REPOSITORY_DIR + "/");
			extensionsPath = new URL(basePath, INTVIEW_EXTENSIONS_DIR + "/");
			connPropsFile = new URL(basePath, INTVIEW_CONN_FILE);
			extPropsFile = new URL(basePath, INTVIEW_EXTENSION_FILE);
			attribPropsFile = new URL(basePath, INTVIEW_PROPS_FILE);
			videoPropsFile = new URL(basePath, INTVIEW_VIDEO_FILE);
		} catch (Exception e) {
			// Prints error with detailed application exception...
			e.printStackTrace();
			// ...then continues the execution
		}
		// Reads all settings for server connection
		connectionProps = new Properties();
		try {
			// A null connPropsFile fails here as well and lands in the defaults. The auto-logon
			// overrides apply only when the file loads. The defaults leave user and password
			// empty.
			connectionProps.loadFromXML(connPropsFile.openStream());
			if (autoUser!=null)
				connectionProps.setProperty("system.user",autoUser);
			if (autoPwd!=null)
				connectionProps.setProperty("system.password",autoPwd);
		} catch (Exception e) {
			// Sets defaults properties for connectionProps...
			connectionProps.setProperty("system.name", "");
			connectionProps.setProperty("system.user", "");
			connectionProps.setProperty("system.password", "");
			connectionProps.setProperty("system.save.password", "0");
			connectionProps.setProperty("system.logon.port", "2200");
			connectionProps.setProperty("repository.name", "");
			connectionProps.setProperty("repository.port", "2201");
			connectionProps.setProperty("locale.name", "");
			// ... then continues the execution		
		}
		// Reads all settings for application behavior
		attributesProps = new Properties();
		try {
			// InvalidPropertiesFormatException is an IOException, so a malformed file also falls
			// back to the bundled defaults. A null URL raises NullPointerException instead and
			// leaves the properties empty.
			attributesProps.loadFromXML(attribPropsFile.openStream());
		} catch (IOException e) {
			try {
				// Tries to load defaults properties...
				FileSystemFinder fsf = new FileSystemFinder();
					attributesProps.loadFromXML(fsf
							.getURL("resources/dft.xml").openStream());
			} catch (Exception ex) {
				// ...then continues the execution without props
			}
		} catch (Exception e) {
		}
		// Reads all settings for application video
		videoProps = new Properties();
		try {
			// Same fallback rules as the attributes file: IOException (including malformed XML)
			// loads the bundled defaults, and any other failure leaves videoProps empty.
			videoProps.loadFromXML(videoPropsFile.openStream());
		} catch (IOException e) {
			try {
				// Tries to load defaults properties...
				FileSystemFinder fsf = new FileSystemFinder();
					videoProps
							.loadFromXML(fsf.getURL("resources/videodft.xml")
									.openStream());
			} catch (Exception ex) {
				// ...then continues the execution without props
			}
		} catch (Exception e) {
		}
		helpManager = null;
	}

	/**
	 * Opens AS/400 connection and initialize all other managers.
	 * 
	 * @return                 status of activation of all resources
	 * @throws Exception
	 * 
	 * @see #close()
	 */
	public boolean openConnection() throws Exception {
		asName = connectionProps.getProperty("system.name");
		as400 = new AS400(asName);
		asUser = connectionProps.getProperty("system.user");
		// The stored password is kept encoded and is decoded only for use in memory.
		asPassword = TextEncoder.decode(connectionProps
				.getProperty("system.password"));
		// Credentials are checked before they are stored on the connection. On failure nothing
		// else is opened and the managers stay null.
		if (!as400.authenticate(asUser, asPassword))
			return false;
		as400.setUserId(asUser);
		as400.setPassword(asPassword);
		// Sets client locale
		IntViewEnvironment.setClientLocale(LocaleUtils
				.stringToLocale(connectionProps.getProperty("locale.name")));
		commSock = LogonManager.getSocket(
				connectionProps.getProperty("system.name"),
				Integer.parseInt(connectionProps
						.getProperty("system.logon.port")));
		// The queue name comes back over the logon socket and must exist before ControlManager,
		// which takes it as an argument.
		queName = LogonManager.getQueue(commSock, asUser, asPassword);
		controlMgr = new ControlManager(connectionProps
				.getProperty("system.name"), asUser, asPassword, queName);
		// Extension properties may be null when the file cannot be fetched or read. That null is
		// passed through unchanged.
		extensionMgr = new ExtensionManager(initExtensionProps(getExtensionProps(),asUser,asPassword));
		extensionMgr.initExtensions(asName, asUser, as400, this);
		controlMgr.start();
		// Created last, so any exception above leaves chartMgr null.
		chartMgr = new ChartManager();
		return true;
	}

	private Properties initExtensionProps(Properties props, String user, String password) {
		if (props==null)
			return null;
		String sqlUser = props.getProperty("sql.user");
		// A missing or empty sql.user is replaced by the AS/400 credentials. An explicit sql.user
		// keeps its own password.
		if (sqlUser==null || sqlUser.isEmpty()) {
			props.setProperty("sql.user",user);
			props.setProperty("sql.password",password);
		}
		return props;
	}

	private Properties getExtensionProps() {
		VideoNetworkClient vnc = new VideoNetworkClient();
		try {
			// On the client the file is first downloaded from the repository server into basePath,
			// then read locally. In the web environment only the local read runs. Any failure
			// yields null.
			if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
				vnc.getVideo(
						INTVIEW_EXTENSION_FILE,
						null,
						null,
						connectionProps.getProperty("repository.name"),
						Integer.parseInt(connectionProps
								.getProperty("repository.port")), basePath);
			Properties p = new Properties();
			p.loadFromXML(extPropsFile.openStream());
			return p;
		} catch (Exception e) {			
			return null;
		}
	}
	

	/**
	 * Saves all settings for AS/400 connection.<br>
	 * Saves these settings only in client environment.
	 * 
	 * 
	 * @throws Exception
	 */
	public void saveConnectionProperties() throws Exception {
		if (IntViewEnvironment.CLIENT_TYPE != IntViewClientType.CLIENT)
			return;
		// Only the exact string "false" blanks the password before saving. Any other value keeps
		// it in the file.
		if (connectionProps.getProperty("system.save.password").equals("false"))
			connectionProps.setProperty("system.password", "");
		try (FileOutputStream out = new FileOutputStream(new File(connPropsFile.toURI()))) {
			connectionProps.storeToXML(out, Messages.getString("text.manager.connprops"));
		}
	}

	/**
	 * Saves all settings for user...<br>
	 * Saves these settings only in client environment.
	 * 
	 * 
	 * @throws Exception
	 */
	public void saveAttributesProperties() throws Exception {
		if (IntViewEnvironment.CLIENT_TYPE != IntViewClientType.CLIENT)
			return;
		try (FileOutputStream out = new FileOutputStream(new File(attribPropsFile.toURI()))) {
			attributesProps.storeToXML(out, Messages.getString("text.manager.genprops"));
		}
	}

	/**
	 * Saves all settings for application video...<br>
	 * Saves these settings only in client environment.
	 * 
	 * 
	 * @throws Exception
	 */
	public void saveVideoProperties() throws Exception {
		if (IntViewEnvironment.CLIENT_TYPE != IntViewClientType.CLIENT)
			return;
		try (FileOutputStream out = new FileOutputStream(new File(videoPropsFile.toURI()))) {
			videoProps.storeToXML(out, Messages.getString("text.manager.videoprops"));
		}
	}

	/**
	 * Starts the main logic control of the application.<br>
	 * All the commands received by the AS/400 server are managed and routed to
	 * the correct modules and resources.
	 * 
	 * 
	 * @throws IntViewException
	 */
	public void waitLoop() throws IntViewException {
		// Communication channels
		AS400ByteReader in = null;
		AS400ByteWriter out = null;
		try {
			// Opens IN and OUT streams for communication
			in = new AS400ByteReader(commSock.getInputStream());
			out = new AS400ByteWriter(commSock.getOutputStream());
			while (true) {
				// Reads content of the socket
				byte[] data = in.readLine();
				// A null line means the stream ended. This is reported as a data error, and the
				// finally block closes the channels.
				if (data == null)
					throw new DataException(ExceptionType.ERROR, Messages
							.getString("error.manager.data"), null);
				genBuffer.loadData(data);
				// Buffer types without a case are read and ignored, and the loop waits for the
				// next line.
				switch (genBuffer.getBType()) {
				case INIT:
					// System initialization for single file
					String srv = connectionProps
							.getProperty("repository.name");
					int srvPort = Integer.parseInt(connectionProps
							.getProperty("repository.port"));
					extensionMgr
							.attachVideo(videoMgr.addVideo(extensionMgr.getServerLocale(),srv,srvPort,repositoryPath,
									genBuffer.getFileVideoName(), genBuffer
											.getRecordVideoName(), genBuffer
											.getFileLibName()));
					break;
				case CLOSE:
					// System termination for single file
					extensionMgr.detachVideo(videoMgr
							.removeVideo(genBuffer.getFileVideoName()));
					System.gc();
					break;
				case OUTPUT:
					// Output of a video
					boolean frcdta = videoMgr.loadRecord(genBuffer);
					// Listeners hear about an output only when loadRecord reports a forced
					// display. The event is tagged FORCEDOUTPUT so fireManagerEvent routes it to
					// manageVideo.
					if (frcdta)
						fireManagerEvent(new ManagerEvent(Messages
								.getString("text.manager.videorequest"),
								videoMgr.getActiveRecord(),
								ManagerEvent.EventType.OUTPUT),
								OperationBufferType.FORCEDOUTPUT);
					break;
				case CHAIN:
					// Chain a video
					out.writeLine(videoMgr.chainRecord(genBuffer)); // Conversion
																	// is done
																	// in
																	// VideoManager
					break;
				case READC:
					// READC request on a video
					out.writeLine(videoMgr.readcRecord(genBuffer)); // Conversion
																	// is done
																	// in
																	// VideoManager
					break;
				case INPUTWAIT:
					// Gets an input from video
					videoMgr.loadRecord(genBuffer);
					extensionMgr.openVideoFormat(videoMgr.getVideoFields());
					// Listeners run synchronously here. The reply below is built only after they
					// return, so it carries the active record as they left it.
					fireManagerEvent(new ManagerEvent(Messages
							.getString("text.manager.videomgr"), videoMgr
							.getActiveRecord(), ManagerEvent.EventType.IO),
							genBuffer.getBType());
					// Sends back all data without conversion (it will be done
					// in VideoManager)
					out.writeLine(videoMgr.getActiveRecord().getAsRecBuf(true)
							.getData(0));
					break;
				case READ:
					// Gets only indicators from client...
					genRecordBuffer.loadData(genBuffer.getRecordData(), 0);
					videoMgr.setActiveRecordInd(genRecordBuffer
							.getInds0199(0).getInds());
					extensionMgr.openVideoFormat(videoMgr.getVideoFields());
					fireManagerEvent(new ManagerEvent(Messages
							.getString("text.manager.videomgr"), videoMgr
							.getActiveRecord(), ManagerEvent.EventType.IO),
							genBuffer.getBType());
					// ... and then gets back all data without conversion (it
					// will be done in VideoManager)
					out.writeLine(videoMgr.getActiveRecord().getAsRecBuf(true)
							.getData(0));
					break;
				case STARTUP:
					// Manages first activation of the server
					fireManagerEvent(new ManagerEvent(Messages
							.getString("text.manager.envstart"), null,
							ManagerEvent.EventType.STARTUP), genBuffer
							.getBType());
					break;
				case SHUTDOWN:
					// Manages termination of application environment
					fireManagerEvent(new ManagerEvent(Messages
							.getString("text.manager.envstop"), null,
							ManagerEvent.EventType.SHUTDOWN), genBuffer
							.getBType());
					if (in != null)
						in.close();
					if (out != null)
						out.close();
					if (commSock != null && !commSock.isClosed())
						commSock.close();
					// The finally block runs after this return and checks each resource again. The
					// socket close is guarded by isClosed.
					return;
				case SPCCHART:
					//Graphic data supplied by extensions
					chartMgr.loadChartData(genBuffer.getRecordData());
					break;
				case SPCPCCMD:
					//Request of execution of a process on the client side
					PcCmdExecutor.runCmd(genBuffer.getRecordData());
					break;
				}
			}
		} catch (IntViewException ex) {
			// IntViewException subtypes pass through unchanged. Any other failure is wrapped in a
			// DataException with the original as cause.
			throw ex;
		} catch (Exception ex) {
			throw new DataException(ExceptionType.ERROR, Messages
					.getString("error.manager.data"), ex);
		} finally { // Clears all communication and network resources
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex0) {
					// Ignore...
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex1) {
					// Ignore...
				}
			}
			if (commSock != null && !commSock.isClosed()) {
				try {
					commSock.close();
				} catch (IOException ex2) {
					// Ignore...
				}
			}
		}
	}

	/**
	 * Closes application.<br>
	 * Releases the SQL agent, all managers and the AS/400 connection.
	 * 
	 * 
	 * @return  status of termination
	 * 
	 * @see #openConnection()
	 */
	public boolean close() {
		try {
			// Each resource is released independently. Failures in the SQL agent, control daemon
			// or AS/400 disconnect are swallowed so the remaining steps still run. The result is
			// always true.
			if (sqlSystemAgent!=null)
				sqlSystemAgent.closeConnection();
		} catch (Exception e) {	}
		if (videoMgr != null)
			videoMgr.close();
		if (exportMgr != null)
			exportMgr.close();
		if (chartMgr != null)
			chartMgr.close();
		if (helpManager != null)
			helpManager.close();	
		if (extensionMgr != null)
			extensionMgr.close();
		try {
			// closeDaemon is asked first, then the thread is interrupted in case it is blocked.
			if (controlMgr.isAlive()) {
				controlMgr.closeDaemon();
				controlMgr.interrupt();
			}
		} catch (Exception e) { }
		try {
			if (as400 != null && as400.isConnected())
				as400.disconnectAllServices();
		} catch (Exception e) { }
		return true;
	}

	/**
	 * Gets current connection properties
	 * 
	 * @return           properties currently loaded
	 */
	public Properties getProjectProps() {
		return connectionProps;
	}

	public Properties getAttributesProps() {
		return attributesProps;
	}

	public Properties getVideoProps() {
		return videoProps;
	}

	/**
	 * Request to reload current video.<br>
	 * 
	 * @throws IntViewException
	 */
	public void reloadCurrentVideo() throws IntViewException {
		videoMgr.reloadRecord();
	}

	/**
	 * Export data in various format.<br>
	 * Possible formats are stored in ExportType
	 * 
	 * @param expTyp                                            format of the export
	 * @param objs                                              additional objects passed to the exporter
	 * @return                                                  true if request was successful
	 */
	public boolean exportVideo(ExportType expTyp, Object[] objs)
			throws IntViewException {
		//Inserts the sql Agent in the addicted objects list
		Object[] addict =  {
				extensionMgr.getAgent()
				};
		if (objs!=null) {
			int j = addict.length;
			// Example: with objs of length 2, addict grows to 3. The agent stays at index 0, and
			// objs[0] and objs[1] follow at 1 and 2. With null objs only the agent is passed.
			addict = Arrays.copyOf(addict, objs.length+addict.length);
			for (int i=0; j<addict.length; j++) {
				addict[j]=objs[i];
				i++;
			}
		}
		boolean ok = exportMgr.exportRequest(videoMgr.getActiveRecord(),
				expTyp,addict);
		// Extensions are notified only after a successful export.
		if (ok)
			extensionMgr.dataExported(expTyp);
		return ok;
	}

	/**
	 * Adds a listener for communication manager.<br>
	 * This function basically allows the client to receive feedbacks on I/O
	 * requests coming from AS/400 system.
	 * 
	 * 
	 * @param listener                                           listener to add
	 */
	public synchronized void addManagerListener(ManagerListener listener) {
		managerList.add(listener);
	}

	/**
	 * Removes a listener for communication manager
	 * 
	 * @param listener                                            listener to remove
	 */
	public synchronized void removeManagerListener(ManagerListener listener) {
		managerList.remove(listener);
	}

	/**
	 * Fires an event to all listeners for communication manager
	 * 
	 * @param managerEvent                                                event to fire
	 * @param bt
	 * 
	 * @see #addManagerListener(ManagerListener)
	 */
	protected void fireManagerEvent(ManagerEvent managerEvent,
			OperationBufferType bt) {
		Iterator<ManagerListener> iterator = managerList.iterator();
		while (iterator.hasNext()) {
			ManagerListener listener = iterator.next();
			// INPUTWAIT, READ and FORCEDOUTPUT all go to manageVideo. STARTUP and SHUTDOWN go to
			// their own hooks. Other buffer types reach no listener.
			switch (bt) {
			case INPUTWAIT:
				listener.manageVideo(managerEvent);
				break;
			case READ:
				listener.manageVideo(managerEvent);
				break;
			case STARTUP:
				listener.systemStartup(managerEvent);
				break;
			case SHUTDOWN:
				listener.systemShutdown(managerEvent);
				break;
			case FORCEDOUTPUT:
				listener.manageVideo(managerEvent);
				break;
			}
		}
	}

	public String getAsUser() {
		return asUser;
	}

	public ControlManager getControlMgr() {
		return controlMgr;
	}

	public ExtensionManager getExtensionMgr() {
		return extensionMgr;
	}

	public SqlAgent getSqlSystemAgent() throws IntViewException {
		// Created once on first use and then reused, with the AS/400 name and credentials set by
		// openConnection.
		if (sqlSystemAgent==null){
			sqlSystemAgent = new DB2400SqlAgent();
			Properties p = new Properties();
			p.setProperty("sql.type", SqlServerType.DB2400.getServerName());
			p.setProperty("sql.server", asName);
			p.setProperty("sql.user", asUser);
			p.setProperty("sql.password",asPassword);
			sqlSystemAgent.loadProperties(p);
			sqlSystemAgent.openConnection(true);
		}	
		return sqlSystemAgent;
	}

	public AS400 getAs400() {
		return this.as400;
	}

	public boolean isVideoSuspended() {
		return videoSuspended;
	}

	public void setVideoSuspended(boolean videoSuspended) {
		this.videoSuspended = videoSuspended;
	}	

	public URL getExtensionsPath() {
		return extensionsPath;		
	}	
	
	/**
	 * Gets an help object related to current ethiquette/field
	 * 
	 * @param c  control in focus, or null for the current video
	 * @return   help object found
	 */
	public HelpObj getHelpObj(Control c) throws Exception {		
		if (helpManager==null)
			helpManager = new HelpManager();
		HelpObj ho = null;
		// A null control asks for help on the whole video. Otherwise the field, record and video
		// names identify the entry.
		if (c==null) {
			ho = helpManager.loadHelp(extensionMgr.getAgent(), null, null, videoMgr.getActiveRecord().getFather()
					.getVideoName().trim());
		} else {
			VideoField vf = videoMgr.getFieldByControl(c);			
			if (vf==null)
				throw new HelpException(ExceptionType.WARNING, Messages.getString("error.manager.helpfld"), null);				
			ho = helpManager.loadHelp(extensionMgr.getAgent(), vf.getFieldName().trim(), vf.getFather().getRecordName().trim(), vf
					.getFather().getFather().getVideoName().trim());
		}
		// A help object with neither text nor file counts as not found.
		if (ho==null || (ho.getHelpText()==null && ho.getHelpFile()==null))
			throw new HelpException(ExceptionType.WARNING, Messages.getString("error.manager.help"), null);
		else
			return ho;
	}

	public ExportManager getExportMgr() {
		return exportMgr;
	}

	public VideoManager getVideoMgr() {
		return videoMgr;
	}

	public String changePassword(String user, String oldPwd, String newPwd)
			throws Exception {
			// The connection's user id is switched to the given user before the change, and it
			// stays switched afterwards.
			as400.setUserId(user);			
			as400.changePassword(oldPwd, newPwd);
		return newPwd;
	}

	protected int getSessionNo() {
		return sessionNo;
	}

	protected String getAsPassword() {
		return asPassword;
	}
	
}
