package com.ixleria.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * File helpers of the launcher, which runs before the rest of the program is on the class path.
 */
public class LauncherUtils {

	/**
	 * Finds the existing files that match a path pattern: '*' matches any run of characters within
	 * one name, '?' one character, and a '+' segment any number of folder levels. "./bin/+/*.jar"
	 * finds every jar in bin/ and the folders below it. A relative pattern starts at the working
	 * folder.
	 */
	public static List<File> find(String pattern) {
		List<File> found = new ArrayList<File>();
		String path = pattern.replace('\\', '/');
		File start = path.startsWith("/") ? new File("/") : null;
		find(start, path.split("/"), 0, found);
		return found;
	}

	private static void find(File dir, String[] parts, int index, List<File> found) {
		if (index == parts.length) {
			if (dir != null && dir.exists()) {
				found.add(dir);
			}
			return;
		}
		String part = parts[index];
		if (part.length() == 0) {
			find(dir, parts, index + 1, found);
		} 
		else if (part.equals("+")) {
			// no level at all, then each sub folder with the same '+' still ahead
			find(dir, parts, index + 1, found);
			for (String name : list(dir)) {
				File child = new File(dir, name);
				if (child.isDirectory()) {
					find(child, parts, index, found);
				}
			}
		} 
		else if ((part.indexOf('*') >= 0) || (part.indexOf('?') >= 0)) {
			Pattern p = Pattern.compile(toRegex(part));
			for (String name : list(dir)) {
				if (p.matcher(name).matches()) {
					find(new File(dir, name), parts, index + 1, found);
				}
			}
		} 
		else {
			find(new File(dir, part), parts, index + 1, found);
		}
	}

	/**
	 * The sorted names in a folder, the working folder when dir is null.
	 */
	private static List<String> list(File dir) {
		String[] names = (dir == null ? new File(".") : dir).list();
		if (names == null) {
			return new ArrayList<String>();
		}
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private static String toRegex(String part) {
		StringBuffer regex = new StringBuffer();
		for (char c : part.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} 
			else if (c == '?') {
				regex.append('.');
			} 
			else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}
}
