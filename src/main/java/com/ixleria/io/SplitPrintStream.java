/*
 * Passes each write and each flush on to two PrintStreams: the superclass handles the first stream
 * with autoflush on, and the same call is then made on the second.
 */
package com.ixleria.io;

import java.io.PrintStream;

/**
 * A PrintStream that writes and flushes to two streams.
 */
public class SplitPrintStream extends PrintStream {

	protected PrintStream second;

	public SplitPrintStream(PrintStream first, PrintStream second) {
		super(first, true);
		this.second = second;
	}

	public void write(int b) {
		super.write(b);
		second.write(b);
	}

	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		second.write(buf, off, len);
	}

	public void flush() {
		super.flush();
		second.flush();
	}
}
