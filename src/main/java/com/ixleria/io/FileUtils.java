package com.ixleria.io;

import com.ixleria.launcher.LauncherUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils {

	/**
	 * The existing files that match the pattern, as LauncherUtils.find finds them.
	 */
	public static List<File> find(String pattern) {
		return LauncherUtils.find(pattern);
	}

	/**
	 * The canonical path, or the absolute one where that fails.
	 */
	public static String getCanonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} 
		catch (IOException ex) {
			return file.getAbsolutePath();
		}
	}
}
