package com.ixleria.logging;

import java.io.PrintStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that writes to the console streams that Main saved before it sent System.out
 * and System.err into logging: ERROR and above to the err stream, the rest to the out stream.
 * With nothing saved it writes to System.out and System.err.
 */
public class ConsoleAppender extends AppenderSkeleton {

	private static PrintStream out = null;
	private static PrintStream err = null;

	public static void setOut(PrintStream out) {
		ConsoleAppender.out = out;
	}

	public static void setErr(PrintStream err) {
		ConsoleAppender.err = err;
	}

	protected void append(LoggingEvent event) {
		PrintStream stream;
		if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
			stream = err != null ? err : System.err;
		} 
		else {
			stream = out != null ? out : System.out;
		}
		stream.print(layout.format(event));
		String[] trace = layout.ignoresThrowable() ? event.getThrowableStrRep() : null;
		if (trace != null) {
			for (String line : trace) {
				stream.println(line);
			}
		}
		stream.flush();
	}

	public boolean requiresLayout() {
		return true;
	}

	public void close() {
		closed = true;
	}
}
