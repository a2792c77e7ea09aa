package com.ixleria.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * A URL class loader that can also serve the classes and resources of the jars nested inside
 * the jars on its URLs (one-jar loading).
 */
public class JarClassLoader extends URLClassLoader {

	/** Entry name to bytes, for every entry of the nested jars read by load() */
	protected Map<String, byte[]> byteStreams = new HashMap<String, byte[]>();
	protected boolean info = false;

	public JarClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public void setInfo(boolean info) {
		this.info = info;
	}

	/**
	 * Reads the jars nested inside the jars on this loader's URLs into memory, so that the main
	 * class and everything else in them can be loaded. The first entry of a name wins.
	 */
	public synchronized void load(String mainClassName) throws IOException {
		for (URL url : getURLs()) {
			if (!url.getPath().endsWith(".jar")) {
				continue;
			}
			JarInputStream jar = new JarInputStream(url.openStream());
			try {
				for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
					if (entry.getName().endsWith(".jar")) {
						if (info) {
							System.out.println("JarClassLoader: loading " + entry.getName() + " from " + url);
						}
						JarInputStream nested = new JarInputStream(jar);
						for (JarEntry e = nested.getNextJarEntry(); e != null; e = nested.getNextJarEntry()) {
							if (!e.isDirectory() && !byteStreams.containsKey(e.getName())) {
								byteStreams.put(e.getName(), nested.readAllBytes());
							}
						}
					}
				}
			} 
			finally {
				jar.close();
			}
		}
	}

	/**
	 * The bytes of a nested jar entry, or null when there is none.
	 */
	public InputStream getByteStream(String name) {
		byte[] bytes = byteStreams.get(name);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} 
		catch (ClassNotFoundException ex) {
			byte[] bytes = byteStreams.get(name.replace('.', '/') + ".class");
			if (bytes == null) {
				throw ex;
			}
			if (info) {
				System.out.println("JarClassLoader: " + name);
			}
			return defineClass(name, bytes, 0, bytes.length);
		}
	}

	/**
	 * A resource of a nested jar gets a launcher: URL, which Handler opens.
	 */
	public URL findResource(String name) {
		URL url = super.findResource(name);
		if (url == null && byteStreams.containsKey(name)) {
			try {
				url = new URL(null, Handler.PROTOCOL + ":" + name, new Handler());
			} 
			catch (MalformedURLException ex) {
			}
		}
		return url;
	}
}
