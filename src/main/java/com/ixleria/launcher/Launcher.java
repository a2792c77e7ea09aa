package com.ixleria.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Launcher {

	/** launcher.mainclass - defines the class name for the main class to be launched... Required to launch. */
	public static final String LAUNCHER_CLASS_NAME_KEY = "launcher.mainclass";
	/** launcher.classpath - defines the class path to be used for launcher class loading */
	public static final String LAUNCHER_CLASS_PATH_KEY = "launcher.classpath";
	/** launcher.onejar - enables one-jar loading of the main class, defaults to false */
	public static final String LAUNCHER_ONE_JAR = "launcher.onejar";
	/** launcher.info - indicates that debug information should be logged */
	public static final String LAUNCHER_INFO = "launcher.info";
	
	/** Reference to the classloader used by this launcher.... Needed for the one-jar url handler support. */
	protected static LauncherClassLoader loader = null;
	
	/** Info Flag - enables logging in the url handler and the class loader */
	public static boolean INFO = false;

	/**
	 * Service method for the launcher url handler to get the class loader for this launcher.
	 */
	public static LauncherClassLoader getClassLoader() {
		return loader;
	}
	
	/**
	 * Main Method for the Launcher class.
	 */
	public static void main(String[] args) throws Exception {
		// configure the class loader 
		LauncherClassLoader classLoader = configureClassLoader();
		// launch using the configured loader
		launch(classLoader, null, args);
	}

	/**
	 * Launcher facility - Can be launched from other applications by providing a 
	 * specific classLoader to be used when launching.  If no main class name is given,
	 * this launch method looks for the launcher.mainclass system property entry.  It invokes the expected
	 * main(String[] args) method on the main class using the 
	 * provided class loader (and hence the configured system class path).
	 */
	public static void launch(LauncherClassLoader loader, String mainClassName, String args[]) throws Exception {
		
		// if a main class name was not provided in the call - lookup the system property
		if (mainClassName == null) {
			mainClassName = System.getProperty(LAUNCHER_CLASS_NAME_KEY);	
		}
		
		// The loader is stored before any class is loaded, so Handler can reach it during the
		// launch.
		try {
			// save the reference to the classloader so that the launcher url handler can load classes
			Launcher.loader = loader;
			// enable the debug flag if log info is requested
			INFO = new Boolean(System.getProperty(LAUNCHER_INFO, "false"));
			// pass the info flag down to the loader.
			loader.setInfo(INFO);
			// check whether we are running in one-jar mode
			boolean isOneJar = new Boolean(System.getProperty(LAUNCHER_ONE_JAR, "false"));
			// In one-jar mode load() runs before loadClass().
			if (isOneJar) {
				// invoke the load method on the loader.... will handle the one-jar stuff.
				loader.load(mainClassName);
			}
			// Have the loader load the main class
			Class clazz = loader.loadClass(mainClassName);
			// Get the reference to the main method that needs to be invoked with the provided arguments
			Method method = clazz.getMethod("main", new Class[]{String[].class});
			// INVOKE main(String[] args) with the appropriate arguments - null is the instance (static) - args is a String[] based on the contents of args in this method
			method.invoke(null, new Object[]{args});
		} 
		catch (Throwable t) {
			// Every failure is printed, not rethrown, and launch returns normally. This includes
			// an unset main class name and a null loader. The cause is unwrapped once, so an
			// exception thrown inside main shows itself rather than its InvocationTargetException
			// wrapper.
			log("error launching: " + mainClassName, (t.getCause()!=null? t.getCause() : t));
		}

	}



	/**
	 * Creates the LauncherClassLoader based on the system class loader,
	 * or reuses the system class loader if it already is a LauncherClassLoader.
	 */
	public static LauncherClassLoader configureClassLoader() throws Exception {
		List classPathEntries = new ArrayList();
		List systemClassPath = new ArrayList();

		String launcherClasspath = System.getProperty(LAUNCHER_CLASS_PATH_KEY);
		String classpath = launcherClasspath;
			
		if (classpath != null) {
			String[] entries = classpath.split(File.pathSeparatorChar + "");
			classPathEntries.addAll(Arrays.asList(entries));
		}

		// Wildcard matches are appended as File objects, so the String check skips them when the
		// loop reaches them. After a removal, i-- keeps the next entry from being skipped.
		for (int i = 0; i < classPathEntries.size(); i++) {
			if (classPathEntries.get(i) instanceof String) {
				String entry = (String) classPathEntries.get(i);
				// entries with wildcards are expanded into the matching files
				if ((entry.indexOf('+') >= 0) || (entry.indexOf('*') >= 0) || (entry.indexOf('?') >= 0)) {
					List<File> matches = LauncherUtils.find(entry);
					for (File match : matches) {
						classPathEntries.add(match);
					}
					systemClassPath.remove(entry);
					classPathEntries.remove(i);
					i--;
				} 
				else {
					try {
						classPathEntries.set(i, new File(entry));
					} 
					catch (Exception ex) {
					}
				}
			}
		}

		ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
		LauncherClassLoader launcherClassLoader = null;
		
		// If the top level class loader is (or subclasses) the launcher class loader - then use it as the loader.
		if (systemClassLoader instanceof LauncherClassLoader) {
			launcherClassLoader = (LauncherClassLoader) systemClassLoader;
		}
		else {
			launcherClassLoader = new LauncherClassLoader(systemClassLoader);
		}
		
		// Remove the system class paths.
		classPathEntries.removeAll(systemClassPath);

		// Sort the remaining classpath entries
		Collections.sort(classPathEntries, new Comparator() {
			// Entries are ordered by path text, not by launcher.classpath order. This decides
			// which jar supplies a class found in several.
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
		
		
		// rebuild the classpath string that is used to set the system property
		classpath = "";
		// A separator is added only before a later index.
		for (int i = 0; i < classPathEntries.size(); i++) {
			Object entry = classPathEntries.get(i);
			try {
				if (entry instanceof File) {
					File file = (File) entry;
					URL url = file.toURL();
					// The loader ignores a URL whose string form it already holds.
					launcherClassLoader.addURL(url);
					classpath += file.getCanonicalPath();
					if (i < classPathEntries.size() - 1) {
						classpath += File.pathSeparatorChar;
					}
				} 
			} 
			catch (Exception ex) {
				// A failing entry is logged and skipped, and the remaining entries are still
				// added.
				log("  - error adding classpath entry \"" + entry + "\" - " + ex.getMessage());
			}
		}

		// These lines always print, whatever launcher.info says.
		log("user.dir           = " + System.getProperty("user.dir"));
		log("java.class.path    = " + classpath);
		log("launcher.classpath = " + launcherClasspath);
				
		// java.class.path is replaced by the canonical launcher entries alone.
		System.setProperty("java.class.path", classpath);
		// Code that loads through the thread context loader then sees the launcher class path.
		Thread.currentThread().setContextClassLoader(launcherClassLoader);
		return launcherClassLoader;
	}

	private static void log(Object message) {
		System.out.println(message);
	}
	 
	
	private static void log(Object message, Throwable t) {
		System.out.println(message);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
