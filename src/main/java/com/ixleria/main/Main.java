/*
 * Starts a desktop application as a single running instance and later shuts it down. The
 * constructor merges property files into the system properties, asks over a loopback socket
 * whether another instance already answers, and sets up log4j logging, optionally routing
 * System.out and System.err through it. Startup itself runs on a separate bootstrap thread while
 * the calling thread waits on START_LOCK until it finishes. The rest of startup and shutdown goes
 * through Bus topics: "main.startup" is announced after modules load, and "main.shutdown" closes
 * the top-level window. A second launch hands its arguments to the running instance, which
 * announces them as "main.newInstance".
 */
package com.ixleria.main;

import com.ixleria.dynamic.Bus;
import com.ixleria.dynamic.Chain;
import com.ixleria.dynamic.annotations.AfterAdvice;
import com.ixleria.dynamic.annotations.Inputs;
import com.ixleria.dynamic.annotations.Listener;
import com.ixleria.io.FileUtils;
import com.ixleria.io.Locator;
import com.ixleria.io.SplitPrintStream;
import com.ixleria.logging.ConsoleAppender;
import com.ixleria.logging.LogUtils;
import com.ixleria.logging.LoggingPrintStream;
import com.ixleria.util.Comparator;
import com.ixleria.util.Settings;
import com.ixleria.util.Strings;
import com.ixleria.util.TimeUtils;
import com.ixleria.util.XmlUtils;
import com.ixleria.wiring.Lookup;
import com.ixleria.wiring.Modules;
import com.ixleria.xul.XUL;
import com.ixleria.xul.dom.XULDocument;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

public class Main {
	
	/**
	 * The main thread waits on this lock, and startup notifies it in a finally block, so main
	 * returns whether startup succeeded or threw.
	 */
	protected static Object START_LOCK = new Object();
	
	public static final String SYSTEM_PROPERTIES = "system.properties";
	public static final String APPLICATION_ID_KEY = "application.id";
	
	/**
	 * Set only by redirectIO, when logging setup fails; both streams write to one file and to the
	 * original console.
	 */
	private static PrintStream _splitOut = null;
	private static PrintStream _splitErr = null;
	/**
	 * Console streams captured before System.setOut and System.setErr replace them; redirectIO
	 * tees into these.
	 */
	private static PrintStream _out = System.out;
	private static PrintStream _err = System.err;
	private static long startTime = System.currentTimeMillis();
	private static Log log = null;
	private static Main main = null;
	/**
	 * shuttingDown is true only while a shutdown announcement is running; shutdown stays false
	 * until a shutdown chain's last step sets it.
	 */
	private static boolean shuttingDown = false;	
	private static boolean shutdown = false;
	private static boolean redirectStandardIO = true;
	private static String log4jXmlPath = null;
	
	/**
	 * Because the constructor runs inside the synchronized block, the bootstrap thread's notifyAll
	 * cannot take the lock until wait releases it, so the notification cannot be missed.
	 */
	public static void main(String[] args) {
		if (main == null) {
			synchronized (START_LOCK) {
				main = new Main(args);
				try {
					START_LOCK.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	/**
	 * onShutdown calls SwingUtilities.invokeAndWait, which throws when called on the event
	 * dispatch thread, so a call from that thread runs the announcement on a new thread instead.
	 */
	public static void shutdown() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				shuttingDown = true;
				Bus.announce("main.shutdown");
			} finally {
				shuttingDown = false;
			}
		} else {
			new Thread(new Runnable() {
				public void run() {
					try {
						shuttingDown = true;
						Bus.announce("main.shutdown");
					} finally {
						shuttingDown = false;
					}
				}
			}).start();
		}
	}
	
	/**
	 * False both while a shutdown is in progress and after one has completed.
	 */
	public static boolean isRunning() {
		return !isShutdown() && !isShuttingDown();
	}
	
	public static boolean isShuttingDown() {
		return shuttingDown;
	}
	
	public static boolean isShutdown() {
		return shutdown;
	}
	
	/**
	 * The result is cached as the "<application.id>.build" property, so only the first call scans
	 * the class path. Example: "C:\app\bin\1234\app.jar" becomes "C:/app/bin/1234/app.jar" and
	 * yields "1234"; the greedy ".*" picks the last matching "/bin/<digits>/". With no match the
	 * value is "development".
	 */
	public static String getBuild() {
		String build = getApplicationProperty("build");
		if (build == null) {
			try {
				String cp = System.getProperty("java.class.path");
				cp = cp.replace('\\', '/');
				int index = cp.indexOf("/bin/");
				if (index > 0) {
					Pattern p = Pattern.compile(".*/bin/(\\d*)/.*");
					Matcher m = p.matcher(cp);
					if (m.find()) {
						build = m.group(1);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (build == null) {
				build = "development";
			}
			// If application.id is unset, the concatenation produces the key "null.build", and
			// getApplicationProperty reads that same key.
			System.setProperty(getApplicationId() + ".build", build);
		}
		return build;
	}
	
	/**
	 * A missing product fills in both product and version at once, so a later getVersion call
	 * finds its value already cached.
	 */
	public static String getProduct() {
		String product = getApplicationProperty("product");
		if (product == null) {
			setProductNameAndVersion();
			product = getApplicationProperty("product");
		}
		return product;
	}
	
	public static String getVersion() {
		String version = getApplicationProperty("version");
		if (version == null) {
			setProductNameAndVersion();
			version = getApplicationProperty("version");
		}
		return version;
	}
	
	/**
	 * Takes the manifest of the first jar returned for the pattern. A jar without a manifest, or
	 * any other failure, ends in the catch, and the defaults below are used.
	 */
	private static void setProductNameAndVersion() {
	
		// setup defaults
		String version = null;
		String product = null;
		
		// now use a jar file bundled with the application to get values
		try {
			List<File> paths = FileUtils.find("./bin/+/*.jar");
			if (paths != null && !paths.isEmpty()) {
				File jarFile = paths.get(0);
				JarFile jar = new JarFile(jarFile);
				try {
					Manifest manifest = jar.getManifest();
					Attributes attrs = manifest.getMainAttributes();
					product = attrs.getValue("ixleria-product-name");
					version = attrs.getValue("ixleria-version-number");
				} finally {
					jar.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// setup defaults
		if (product == null) {
			// The fallbacks come from the ixleria.dev.* system properties, or from the literals
			// given here.
			product = System.getProperty("ixleria.dev.product", "Ixleria Dev Product");
		}
		if (version == null) {
			version = System.getProperty("ixleria.dev.version", "0.0.0");
		}
		
		System.setProperty(getApplicationId() + ".product", product);
		System.setProperty(getApplicationId() + ".version", version);
	}
	
	/**
	 * No fallback: returns null unless "<application.id>.date" was supplied in the properties.
	 */
	public static String getDate() {
		return getApplicationProperty("date");
	}
	
	public static String getApplicationId() {
		return System.getProperty(APPLICATION_ID_KEY);
	}
	
	public static String getApplicationProperty(String prop) {
		String appId = getApplicationId();
		return System.getProperty(appId + "." + prop);
	}
	
	// -------------------------------------------------------------------------
	
	private Main(final String[] args) {
		// Property files are merged first, because the instance check and logging setup read their
		// values from them. The instance check may exit the JVM before logging or the lock file
		// exists.
		startup_loadPropertyFiles();
		Locator.init();
		checkForExistingInstance(args);
		if (!startLogging()) {
			System.err.println("System could not be started for an unknown reason.");
			System.exit(1);
		}
		// Creates "<application.id>.lock" in the working directory if it is missing and ignores
		// write failures; deleteOnExit applies even when the file already existed.
		File f = new File(getApplicationId() + ".lock");
		if (!f.exists()) {
			try {
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(1);
				fos.flush();
				fos.close();
			} catch (Exception ex) {
				
			}
		}
		f.deleteOnExit();
		// The bootstrap thread runs in a LoggingThreadGroup, so uncaught exceptions reach the
		// default handler. Any Throwable out of startup prints a stack trace and exits with status
		// 1.
		Thread t = new Thread(new LoggingThreadGroup("Main"), "Main.bootstrap") {
			public void run() {
				try {
					startup(args);
				} catch (Throwable e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
		};
		t.start();
		if (_splitOut != null) {
			_splitOut.flush();
			_splitErr.flush();
		}
	}
	
	private void checkForExistingInstance(String[] args) {
		Settings s = Settings.getSettings();
		String appId = s.getProperty(APPLICATION_ID_KEY, "ixleria_app");
		boolean allowMultipleInstances = s.getBoolean("allowMultipleInstances", false);
		boolean anotherInstanceIsStarted = false;
		int instanceServerPort = s.getInt(appId + ".listener.port", s.getInt("listener.port", 51385));
		String msg1 = "hello anyone home? " + appId;
		String msg2 = "Yes, I am here. " + appId;
		if (!allowMultipleInstances) {
			Socket socket = null;
			try {
				socket = new Socket("127.0.0.1", instanceServerPort);
				socket.setSoTimeout(5000);
				PrintWriter output = new PrintWriter(socket.getOutputStream(), true);
				output.println(msg1);
				
				LineNumberReader reader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
				String response = reader.readLine();
				response = response == null ? null : response.trim();
				
				anotherInstanceIsStarted = msg2.equals(response);
				// Arguments are sent one per line, only after the handshake succeeds; the server
				// reads them until this side closes the socket in the finally block.
				if (anotherInstanceIsStarted && args.length > 0) {
					for (int i=0; i<args.length; i++) {
						output.println(args[i]);
					}
				}
			} catch (Exception e) {
				anotherInstanceIsStarted = false;
			} finally {
				if(socket != null) {
					try {
						socket.close();
					} catch (IOException io) {
					}
				}
			}
		
			// getArg matches any argument starting with "shutdown". The argument "shutdown" prints
			// the first message, while "shutdown=now" returns "now" and prints the second; both
			// exit with status 1, even when no instance answered.
			if (anotherInstanceIsStarted || getArg(args, "shutdown", null) != null) {
				if ("shutdown".equals(getArg(args, "shutdown", null))) {
					System.out.println("The shutdown command was given!  Shutting Down");
				} else {
					System.out.println("Another instance is running!  Shutting Down");
				}
				System.exit(1);
			} else {
				// The listener is a daemon thread, so it never keeps the JVM alive on its own.
				try {
					InstanceListenerServer ils = new InstanceListenerServer();
					ils.setInstanceServerPort(instanceServerPort);
					ils.setMsg1(msg1);
					ils.setMsg2(msg2);
					Thread t = new Thread(ils);
					t.setDaemon(true);
					t.setName("Runner.instanceListenerServer");
					t.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The first argument starting with key wins. If it contains '=', the text after key plus one
	 * character is returned: {"-x", "shutdown=now"} with key "shutdown" gives "now". Otherwise the
	 * whole argument is returned. If nothing matches, defaultValue is returned.
	 */
	private static String getArg(String[] args, String key, String defaultValue) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith(key)) {
				if (args[i].indexOf("=") > -1) {
					return args[i].substring(key.length() + 1, args[i].length());
				} else {
					return args[i];
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns false only when an exception escapes setup; in that case output is first teed to a
	 * file by redirectIO, and the constructor exits.
	 */
	private boolean startLogging() {
		
		// try to make the log directory
		try {
			// A failure to create the log directory is retried once after 2 seconds; a second
			// failure is only reported, and setup continues.
			try {
				makeLogDirectory();
			} catch (Exception e) {
				// wait and try again
				Thread.sleep(2000);
				try {
					makeLogDirectory();
				} catch (Exception e1) {
					System.err.println("Error trying to make log directory: " + e1.getMessage());
					e1.printStackTrace();
				}
			}
			
			// Captured before the System.setOut and System.setErr calls below, so ConsoleAppender
			// keeps the real console streams rather than the logging streams installed later.
			if (isRedirectStandardIO()) {
				// save system out and err before they are modified
				_out = System.out;
				_err = System.err;
				ConsoleAppender.setOut(_out);
				ConsoleAppender.setErr(_err);
			}
			
			// setup the the logFactory
			System.setProperty(
					"org.apache.commons.logging.LogFactory",
					"com.ixleria.logging.CustomLog4jLogFactory"
			);
			
			File file = null;
			
			// try to find the config file
			findConfig: {
				if (getLog4jXmlPath() == null) {
					String appID = System.getProperty(APPLICATION_ID_KEY);
					List<File> logConfigFiles = new ArrayList<File>();
					if (appID != null) {
						logConfigFiles.add(new File(appID + ".log-config.xml"));
					}
					logConfigFiles.add(new File("log-config.xml"));
					logConfigFiles.add(new File("config", "log4j.xml"));
					for (File logFile : logConfigFiles) {
						if (logFile != null && logFile.exists() && logFile.canRead()) {
							file = logFile;
							break findConfig;
						}
					}		
				} else {
					file = new File(getLog4jXmlPath());
				}
			}
			
			// load the log4j file
			if (file != null) {
				System.out.println("logging config     = " + FileUtils.getCanonicalPath(file));
				System.out.println("");
				System.out.println("");
				// The watchdog reloads the file through doOnChange whenever its modification is
				// noticed, rechecking every two minutes.
				CustomXmlWatchdog loggingWatchDog = new CustomXmlWatchdog(file.getAbsolutePath());
				loggingWatchDog.start();
			} else {
				System.out.println("");
				System.out.println("");
				// Without a config file on disk, a "log-config.xml" resource found through Locator
				// is applied once and never reloaded.
				InputStream stream = Locator.findInputStream("log-config.xml");
				if (stream != null) {
					Document doc = XmlUtils.loadXml("log-config.xml", stream);
					DOMConfigurator.configure(doc.getDocumentElement());
				} else {
					System.err.println("Could not find log-config.xml");
				}
			}
			
			// redirect the std.. streams to commons logging
			if (isRedirectStandardIO()) {
				LoggingPrintStream logOut = new LoggingPrintStream(LogFactory.getLog("out"), 2);
				LoggingPrintStream logErr = new LoggingPrintStream(LogFactory.getLog("err"), 5);
				System.setOut(logOut);
				System.setErr(logErr);
			}
			
			// setup the static log and console fields
			log = LogFactory.getLog(Main.class);
			LogUtils.console = LogFactory.getLog("CONSOLE");
			LogUtils.logFile = LogFactory.getLog("LOG_FILE");
			
		} catch (Exception e) {
			// If logging setup fails, output goes to a log file in logs and to the original
			// console, and the start is stopped.
			redirectIO();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void makeLogDirectory() {
		String workingDir = Locator.getContextPath(Locator.WORKING);
		File logsDir = new File(workingDir, "logs");
		logsDir.mkdirs();
	}
	
	/**
	 * The shutdown hook announces "main.shutdown" on VM exit unless a shutdown already ran or is
	 * running; the hook thread is not the event thread, so the announcement runs on it directly.
	 */
	public void startup(final String[] args) throws Throwable {
		try {
			long time = System.currentTimeMillis();
			try {
				Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
					public void run() {
						if (!shutdown && !shuttingDown) {
							Main.shutdown();
						}
					}
				}));
				
				// Draws the version and build onto the splash image at a fixed position and
				// restores the antialiasing hint. Any failure is ignored, because the splash text
				// is only decoration.
				try {
					SplashScreen splash = SplashScreen.getSplashScreen();
					if (splash != null) {
						Graphics2D g = splash.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.setPaintMode();
						g.setColor(new Color(100, 100, 100));
						Object wasAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.setFont(Font.decode("tahoma-12"));
						g.drawString("Version " + getVersion() + " " + getBuild(), 186, 108);
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, wasAA);
						splash.update();
					}
				} catch (Exception e) {
				}
				
				// These three steps run in order; the finally block prints the console summary
				// even if one throws, and startup_start is reached only when none did.
				startup_preClassLoaderBootstrap();
				startup_configureClassLoader();
				startup_postClassLoaderBootstrap();
			} finally {
				printConsoleSplash(args);
			}
			startup_start(args);
			LogUtils.console.info(
					"\r\nApplication Started - " 
					+ TimeUtils.getElapsedTime(System.currentTimeMillis() - time)
			);
		} finally {
			// Notifies in a finally block so that main's wait also ends when startup fails.
			synchronized(START_LOCK) {
				START_LOCK.notifyAll();
			}
		}
	}
	
	/**
	 * Precedence from lowest to highest: system.properties, then "<appId>.properties", then the
	 * existing JVM properties such as -D flags. Example: listener.port=1, 2 and -Dlistener.port=3
	 * resolve to 3. application.id must already be a JVM property, because it is read before any
	 * file loads. An IOException leaves the system properties unchanged.
	 */
	private void startup_loadPropertyFiles() {
		try {
			String appID = System.getProperty(APPLICATION_ID_KEY);
			Properties appProps = new Properties();
			if (appID != null) {
				appProps = loadPropertyFileFromClassLoaderAndFile(appID + ".properties");
			}
			Properties sysProps = loadPropertyFileFromClassLoaderAndFile(SYSTEM_PROPERTIES);
			Properties p = new Properties();
			p.putAll(sysProps);
			p.putAll(appProps);
			p.putAll(System.getProperties());
			System.setProperties(p);
		} catch (IOException ex) {
		}
	}
	
	/**
	 * A file of that name in the working directory overrides a classpath resource of the same
	 * name, key by key; if neither exists, the result is empty.
	 */
	private Properties loadPropertyFileFromClassLoaderAndFile(String name) throws IOException {
		Properties p = new Properties();
		Properties classPathProp = new Properties();
		Properties fileProp = new Properties();
		
		InputStream stream = getClass().getClassLoader().getResourceAsStream(name);
		if (stream != null) {
			try {
				classPathProp.load(stream);
			} finally {
				stream.close();
			}
		}
		
		File sysPropFile = new File(name);
		if (sysPropFile.exists()) {
			FileInputStream fileStream = new FileInputStream(sysPropFile);
			try {
				fileProp.load(fileStream);
			} finally {
				fileStream.close();
			}
		}
		
		p.putAll(classPathProp);
		p.putAll(fileProp);
		return p;
	}
	
	private static void startup_preClassLoaderBootstrap() {
		Strings.containsKey("");
		try {
			// Strips the host name from the canonical name: host "pc1" with canonical
			// "pc1.lan.local" gives domain "lan.local". If the canonical name has no dot, indexOf
			// returns -1 and substring(0) keeps "pc1". A lookup failure leaves both properties
			// unset.
			InetAddress localHost = InetAddress.getLocalHost();  
			String domainName = localHost.getCanonicalHostName();
			String machineName = localHost.getHostName();			
			if (domainName.startsWith(machineName)) {
				int firstDot = domainName.indexOf(".");
				domainName = domainName.substring(firstDot + 1, domainName.length());
			}
			System.setProperty("machine.name", machineName);
			System.setProperty("domain.name", domainName);
		} catch (Exception ex) {
		}
		// disable AWT background erasing
		System.setProperty("sun.awt.noerasebackground", "true");		
			
		// set the look and feel of the application
		try {
			Toolkit.getDefaultToolkit().setDynamicLayout(true);
			// Headless environments or an unavailable look and feel are ignored, so startup
			// continues with the defaults.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}
		
		// the menu should be used as the mac os x menu bar
		System.setProperty("com.apple.macos.useScreenMenuBar", "true");
		
		// turn on antialiasing
		System.setProperty("apple.awt.Antialiasing", "true");
	}
	
	private void startup_configureClassLoader() {
	}
	
	private void startup_postClassLoaderBootstrap() {
		// disable AWT background erasing
		System.setProperty("sun.awt.noerasebackground", "true");
		
		// enable dynamic layout while resizing
		try {
			// HeadlessException is ignored, so startup also proceeds without a display.
			Toolkit.getDefaultToolkit().setDynamicLayout(true);
		} catch (HeadlessException ex) {
		}
	}
	
	private void startup_start(final String[] args) throws Throwable {
		try {
			// This instance is registered in Lookup and with the Bus before "main.startup" is
			// announced, so this object is already registered when the announcement goes out. Any
			// Throwable is logged and rethrown, and the bootstrap thread then exits the JVM with
			// status 1.
			Lookup.put(Main.class.getName(), this);
			Modules.loadModules();
			Bus.addListener(this);
			Chain chain = Bus.announce("main.startup", "args", args);
			if (chain != null) {
				chain.get();
			} else {
				log.warn("main.starup chain is null");
			}
		} catch (Throwable ex) {
			log.error("Error starting application: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Runs on the event thread to find the window to close: the active window, else the current
	 * XUL document's component. It then climbs through owning windows while the current one is a
	 * JDialog, so a dialog owned by a frame resolves to that frame. If the lookup fails, the
	 * shutdown chain is cancelled.
	 */
	@Listener(topics="main.shutdown")
	public void onShutdown(Chain chain) {
		final Window[] window = new Window[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window[0] = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
					if (window[0] == null) {
						XULDocument doc = XUL.getCurrentDocument();
						if (doc != null) {
							window[0] = (Window) doc.getComponent();
						}
					}
					while (window[0] instanceof JDialog && window[0].getOwner() != window[0]) {
						window[0] = window[0].getOwner();
					}
				}
			});
		} catch (Exception ex) {
			chain.cancel();
		}
		// Hiding runs as its own event-thread task, so it completes before WINDOW_CLOSED is
		// dispatched and dispose runs. If invokeAndWait fails, the same steps run on the current
		// thread.
		if (window[0] != null) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						window[0].setVisible(false);
						window[0].repaint(0);
					}
				});	
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						window[0].dispatchEvent(new WindowEvent(window[0], WindowEvent.WINDOW_CLOSED));
						window[0].dispose();
					}
				});
			} catch (Exception ex) {
				window[0].setVisible(false);
				window[0].dispatchEvent(new WindowEvent(window[0], WindowEvent.WINDOW_CLOSED));
				window[0].dispose();
			}
		}
	}
	
	/**
	 * The first completed shutdown chain only sets shutdown, through its last step. Any later
	 * "main.shutdown" announcement reaches System.exit(0).
	 */
	@AfterAdvice(topics="main.shutdown")
	public void afterShutdown(Chain chain) {
		if (shutdown) {
			System.exit(0);
		} else  {
			chain.doLast(new Runnable() {
				public void run() {
					shutdown = true;
				}
			});
		}
	}
	
	/**
	 * Receives the arguments forwarded by a second launch. Unlike getArg, this needs an argument
	 * equal to "shutdown" (ignoring case) to start a shutdown.
	 */
	@AfterAdvice(topics="main.newInstance")
	@Inputs(names={"args"})
	public void afterNewInstance(String[] args) {
		boolean shouldExit = false;
		if (args != null && args.length > 0) {
			for (int i=0; i<args.length; i++) {
				if (args[i].equalsIgnoreCase("shutdown")) {
					shouldExit = true;
					break;
				}
			}
		}
		if (shouldExit) {
			shutdown();
		}
	}
	
	/**
	 * The arguments are quoted and comma-joined: {"a", "b"} prints "\"a\", \"b\"". Memory is
	 * divided by 1048576 (1024×1024), so 268435456 bytes prints 256MB. The full sorted property
	 * dump appears only when trace is enabled for Main's log.
	 */
	private void printConsoleSplash(String[] args) {
		String applicationId = System.getProperty(APPLICATION_ID_KEY);
		StringBuffer msg = new StringBuffer();
		String rc = System.getProperty("line.separator");
		
		String argStr = "";
		for (int i=0; i<args.length; i++) {
			argStr += "\"" + args[i] + "\"";
			if (i < args.length - 1) {
				argStr += ", ";
			}
		}
		
		msg.append(rc).append("+----------------------------------------------------------+");
		msg.append(rc).append("| Main.startup(" + argStr + ")");
		msg.append(rc).append("|  ");
		msg.append(rc).append("|   - time = " + new Date(System.currentTimeMillis()));
		msg.append(rc).append("|  ");
		msg.append(rc).append("|   - java.version    = " + System.getProperty("java.version"));
		msg.append(rc).append("|   - java.home       = " + System.getProperty("java.home")); 
		msg.append(rc).append("|   - java.class.path = " + System.getProperty("java.class.path"));
		msg.append(rc).append("|  ");
		msg.append(rc).append("|   - free memory  = " + (int) (Runtime.getRuntime().freeMemory() / 1048576) + "MB");
		msg.append(rc).append("|   - total memory = " + (int) (Runtime.getRuntime().totalMemory() / 1048576) + "MB");
		msg.append(rc).append("|   - max memory   = " + (int) (Runtime.getRuntime().maxMemory() / 1048576) + "MB");
		msg.append(rc).append("|");
		msg.append(rc).append("| Application Information");
		msg.append(rc).append("|   - id      = " + applicationId);
		msg.append(rc).append("|   - date    = " + getDate());
		msg.append(rc).append("|   - version = " + getVersion());
		msg.append(rc).append("|   - build   = " + getBuild());
		msg.append(rc).append("|");
		msg.append(rc).append("| User Information");
		msg.append(rc).append("|   - user.name = " + System.getProperty("user.name"));
		if (log != null && log.isTraceEnabled()) {
			msg.append(rc).append("|");
			msg.append(rc).append("| Full System Properties");
			List keys = new ArrayList(System.getProperties().keySet());
			// Comparator here is com.ixleria.util.Comparator, not java.util.Comparator.
			Collections.sort(keys, new Comparator());
			for (int i=0; i<keys.size(); i++) {
				msg.append(rc).append("|  - ").append(keys.get(i)).append(" = ").append(System.getProperty((String) keys.get(i)));
			}
		}
		msg.append(rc).append("|");
		msg.append(rc).append("|");
		msg.append(rc).append("+----------------------------------------------------------+");
		log(msg);
	}
	
	/**
	 * Looks up the file relative to this class first, then relative to the working directory. Any
	 * failure, including a path found in neither place, is rethrown as an IOException that names
	 * the path.
	 */
	private Properties loadProperties(String filePath) throws IOException {
		Properties p = new Properties();
		try {
			
			// first try to find relative to this class
			InputStream stream = Locator.findInputStream(filePath, this);
			if (stream == null) {
				// if not found try to find relative to the working directory
				stream = Locator.findInputStream(filePath, Locator.WORKING);
			}
			
			p.load(stream);
			return p;
		} catch (Exception ex) {
			throw new IOException("Can't load properties: " + filePath);
		}
	}
	
	/**
	 * Takes the first free slot of 100: "designer.out", guarded by "designer.out.lck", then
	 * "designer.1.out" and so on. Each lock file is created and deleted on exit, so concurrent
	 * processes write to different files. If all 100 locks exist, nothing is redirected, yet the
	 * method still returns true.
	 */
	private boolean redirectIO() {
		try {
			File logsDirectory = new File("logs");
			logsDirectory.mkdirs();
			
			File file = null;
			for (int i = 0; i < 100; i++) {
				String lockFileName = (i == 0) ? "designer.out.lck" : "designer." + i + ".out.lck";
				String fileName = (i == 0) ? "designer.out" : "designer." + i + ".out";
				File lockFile = new File(logsDirectory, lockFileName);
				if (lockFile.exists()) {
					continue;
				} else {
					file = new File(logsDirectory, fileName);
					lockFile = new File(logsDirectory, lockFileName);
					lockFile.createNewFile();
					lockFile.deleteOnExit();
					break;
				}
			}
			if (file != null) {
				// FileOutputStream truncates any earlier contents; both split streams share this
				// one file stream.
				PrintStream fileOut = new PrintStream(new FileOutputStream(file));
				_splitOut = new SplitPrintStream(fileOut, _out);
				_splitErr = new SplitPrintStream(fileOut, _err);
				System.setOut(_splitOut);
				System.setErr(_splitErr);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Falls back to standard output while the CONSOLE logger has not been set up.
	 */
	private void log(Object mesg) {
		if (LogUtils.console != null) {
			LogUtils.console.info(mesg);
		} else {
			System.out.println(mesg);
		}
	}
	
	/**
	 * Set when the class is initialized, before any startup step runs.
	 */
	public static long getStartTime() {
		return startTime;
	}

	// ==========================================================================
	
	static class CustomXmlWatchdog extends FileWatchdog {
		
		/**
		 * Checks the file every 120000 ms (two minutes) at minimum priority; as a daemon thread,
		 * it does not delay VM exit.
		 */
		protected CustomXmlWatchdog(String filename) {
			super(filename);
			setName("Main_Logging_Config_Watchdog");
			setPriority(Thread.MIN_PRIORITY);
			setDelay(120000);
			setDaemon(true);
		}
		
		/**
		 * Reparses the file named by FileWatchdog's filename field. A failed parse is only
		 * printed, so the previous configuration stays active.
		 */
		protected void doOnChange() {
			try {
				if (log != null && LogUtils.console != null) {
					LogUtils.console.info("Reloading Log4j Xml Configuration");
				}
				Document doc = XmlUtils.loadXml(new FileInputStream(filename));
				DOMConfigurator.configure(doc.getDocumentElement());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	} 
	

	/**
	 * Bootstrap threads run in this group, so their uncaught exceptions go to the default handler
	 * when one is set, and otherwise to a stack trace.
	 */
	static class LoggingThreadGroup extends ThreadGroup {
		
		public LoggingThreadGroup(String name) {
			super(name);
		}
		
		public void uncaughtException(Thread t, Throwable e) {
			Thread.UncaughtExceptionHandler uxh = Thread.getDefaultUncaughtExceptionHandler();
			if (uxh != null) {
				uxh.uncaughtException(t, e);
			} else {
				e.printStackTrace();
			}
		}
	}
	
	static class InstanceListenerServer implements Runnable {
		
		protected List instanceListeners = new ArrayList();
		protected int instanceServerPort;
		protected String msg1;
		protected String msg2;
		/**
		 * At -1 all trace output is off; at 1 or more connections and messages are printed, and at
		 * 3 or more startup is printed as well.
		 */
		protected static int debug = -1;
		
		public void run() {
			if (debug >= 3) {
				log("InstanceListenerServer.run()");
			}
			try {
				ServerSocket serverSocket = new ServerSocket(instanceServerPort, 50, InetAddress.getByName("127.0.0.1"));
				if (debug >= 3) {
					log("  - server waiting for client on port " + serverSocket.getLocalPort());
				}
				while (true) {
					Socket socket = null;
					try {
						socket = serverSocket.accept();
						socket.setSoTimeout(5000);
						// A connection that arrives after this process has finished shutting down
						// makes it exit.
						if (Main.isShutdown()) {
							System.exit(1);
						}
						if (debug >= 1) {
							log("  - new connection accepted " + socket.getInetAddress() + ":" + socket.getPort());
						}
						
						BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						
						String message = input.readLine();	
						if (debug >= 1) {
							log("  - incoming message " + message);
						}
						// A first line other than msg1 closes the connection without reply.
						if (!msg1.equals(message)) {
							socket.close();
							continue;
						}
						
						PrintWriter output = new PrintWriter(socket.getOutputStream(), true);
						output.println(msg2);
						if (debug >= 1) {
							log("  - sending message " + msg2);
						}
						output.flush();
						
						// Lines are collected until the client closes its side; a client that only
						// checks for presence sends none, and no event is announced.
						List args = new ArrayList();
						try {
							while ((message = input.readLine()) != null) {
								args.add(message);
								if (debug >= 1) {
									log("  - incomming arg[" + args.size() + "] = " + message);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						try {
							socket.close();
							if (debug >= 1) {
								log("  - connection closed by client");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if (args.size() > 0) {
							String[] argsArr = new String[args.size()];
							for (int i=0; i<args.size(); i++) {
								argsArr[i] = (String) args.get(i);
							}
							Bus.announce("main.newInstance", "args", argsArr);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A client that sends no line within the timeout is closed here.
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e1) {
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Goes to System.out, which is the logging stream once standard I/O has been redirected.
		 */
		protected void log(Object message) {
			System.out.println(message);
		}
		
		public void setInstanceServerPort(int instanceServerPort) {
			this.instanceServerPort = instanceServerPort;
		}
		
		public void setMsg1(String msg1) {
			this.msg1 = msg1;
		}
		
		public void setMsg2(String msg2) {
			this.msg2 = msg2;
		}
	}

	/**
	 * Read only during startLogging, so a change takes effect only if made before main is called.
	 */
	public static boolean isRedirectStandardIO() {
		return redirectStandardIO;
	}

	public static void setRedirectStandardIO(boolean redirectStandardIO) {
		Main.redirectStandardIO = redirectStandardIO;
	}

	public static String getLog4jXmlPath() {
		return log4jXmlPath;
	}

	/**
	 * When set before main is called, this path bypasses the search for a config file.
	 */
	public static void setLog4jXmlPath(String log4jXmlPath) {
		Main.log4jXmlPath = log4jXmlPath;
	}
}
