package com.ixleria.logging;

import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * The commons-logging LogFactory that Main names: its Logs are backed by log4j.
 */
public class CustomLog4jLogFactory extends LogFactoryImpl {

	public CustomLog4jLogFactory() {
		setAttribute(LOG_PROPERTY, Log4JLogger.class.getName());
	}
}
