/*
 * Extends JarClassLoader with a class path that ignores repeated URLs: addURL records each URL's
 * string form and forwards only unseen ones to the superclass, while toString reports the URLs and
 * the parent loader.
 */
package com.ixleria.launcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LauncherClassLoader extends JarClassLoader {

	protected List<String> urls = new ArrayList<String>();
	protected int debugLevel = 2;
	
	public LauncherClassLoader(ClassLoader parent) {
		this(new URL[] {}, parent);
	}
	
	public LauncherClassLoader(URL[] urls, ClassLoader parent) {
		// An empty array goes to super so every initial URL passes through the duplicate check in
		// addURL.
		super(new URL[] {}, parent);
		
		for (int i=0; i<urls.length; i++) {
			addURL(urls[i]);
		}
	}

	public void addURL(URL url) {
		if (!urls.contains(url.toString())) {
			urls.add(url.toString());
			super.addURL(url);
		}
	}	
	
	
	public String dump() {
		StringBuffer sb = new StringBuffer(this.getClass().getName() + " - " + System.identityHashCode(this) + "\r\n");
		URL[] urls = this.getURLs();
		sb.append("  urls:\r\n");
		for (int i=0; i<urls.length; i++) {
			sb.append("    ");
			sb.append(urls[i]);
			sb.append("\r\n");
		}

		sb.append("----------> Parent Classloader:\r\n");
		sb.append(this.getParent());
		sb.append("\r\n");

		return sb.toString();
	}

	public String toString() {
		return dump();
	}
}
