/*
 * Resolves launcher: URLs against the launcher class loader; the protocol prefix is stripped, and
 * the stream is fetched only when getInputStream runs, so Launcher.launch must have stored the
 * loader before then.
 */
package com.ixleria.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Launcher URL Handler
 * Serves launcher: URLs from the byte streams of the launcher class loader.
 */
public class Handler extends URLStreamHandler {

	public static String PROTOCOL = "launcher";
	/**
	 * Skips the protocol and colon, so launcher:a/B.class becomes a/B.class.
	 */
	protected int len = PROTOCOL.length() + 1;
	
	@Override
	protected URLConnection openConnection(final URL u) throws IOException {
		final String resource = u.toString().substring(len);
		return new URLConnection(u) {
			@Override
			public void connect() {
			}

			@Override
			public InputStream getInputStream() {
				if (Launcher.INFO) {
					System.out.println("Launcher URL Handler: "+resource);
				}
				return Launcher.getClassLoader().getByteStream(resource);
			}
		};
	}
}
