package com.ixleria.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the program's files and resources.
 */
public class Locator {

	/** The context that names the working folder */
	public static final String WORKING = "working";

	private static File working = null;

	/**
	 * Records the working folder.
	 */
	public static void init() {
		working = new File(System.getProperty("user.dir")).getAbsoluteFile();
	}

	/**
	 * The path of the working folder, which WORKING names.
	 */
	public static String getContextPath(Object context) {
		return working.getPath();
	}

	/**
	 * Opens the class-path resource, else the file in the working folder, else gives null.
	 */
	public static InputStream findInputStream(String path) throws IOException {
		InputStream stream = Locator.class.getClassLoader().getResourceAsStream(path);
		if (stream == null) {
			stream = findInputStream(path, WORKING);
		}
		return stream;
	}

	/**
	 * Opens the file under the working folder when the context is WORKING, else the resource next
	 * to the context object's class; gives null when there is none.
	 */
	public static InputStream findInputStream(String path, Object context) throws IOException {
		if (WORKING.equals(context)) {
			File file = new File(working, path);
			return file.isFile() ? new FileInputStream(file) : null;
		}
		return context.getClass().getResourceAsStream(path);
	}
}
