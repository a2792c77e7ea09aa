package com.ixleria.util;

public class TimeUtils {

	/**
	 * The time as readable text: 1234 gives "1.234 seconds".
	 */
	public static String getElapsedTime(long millis) {
		return String.format("%d.%03d seconds", millis / 1000, millis % 1000);
	}
}
