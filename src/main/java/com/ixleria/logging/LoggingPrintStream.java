package com.ixleria.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;

/**
 * A PrintStream that logs each line written to it at one level, in commons-logging's numbering:
 * 1 trace, 2 debug, 3 info, 4 warn, 5 error, 6 fatal.
 */
public class LoggingPrintStream extends PrintStream {

	protected Log log;
	protected int level;
	protected ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingPrintStream(Log log, int level) {
		// every write is taken over below, so the underlying stream gets nothing
		super(OutputStream.nullOutputStream(), true);
		this.log = log;
		this.level = level;
	}

	public synchronized void write(int b) {
		if (b == '\n') {
			String message = line.toString();
			line.reset();
			log(message);
		} 
		else if (b != '\r') {
			line.write(b);
		}
	}

	public synchronized void write(byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			write(buf[i]);
		}
	}

	protected void log(String message) {
		switch (level) {
			case 1: log.trace(message); break;
			case 2: log.debug(message); break;
			case 3: log.info(message); break;
			case 4: log.warn(message); break;
			case 5: log.error(message); break;
			default: log.fatal(message);
		}
	}
}
