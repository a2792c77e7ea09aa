package com.ixleria.util;

import java.util.Collections;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The program's string table: the class-path resource bundle "strings", empty where there is none.
 */
public class Strings {

	private static Set<String> keys = null;

	public static synchronized boolean containsKey(String key) {
		if (keys == null) {
			try {
				keys = ResourceBundle.getBundle("strings").keySet();
			} 
			catch (MissingResourceException ex) {
				keys = Collections.emptySet();
			}
		}
		return keys.contains(key);
	}
}
