/*
 * Reads every setting from the system properties through one shared instance; getBoolean and
 * getInt trim the value and use the default only when the key is unset.
 */
package com.ixleria.util;

/**
 * The program's settings: the system properties, into which Main merges its property files.
 */
public class Settings {

	private static Settings settings = new Settings();

	public static Settings getSettings() {
		return settings;
	}

	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getInt(String key, int defaultValue) {
		String value = System.getProperty(key);
		// A set value that is not a whole number makes parseInt throw NumberFormatException
		// instead of giving the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
