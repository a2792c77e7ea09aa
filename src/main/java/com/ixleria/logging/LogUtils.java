package com.ixleria.logging;

import org.apache.commons.logging.Log;

/**
 * The program's shared logs, which Main sets up.
 */
public class LogUtils {

	/** Writes to the console, and through the log config to the log file */
	public static Log console = null;
	/** Writes to the log file alone */
	public static Log logFile = null;
}
