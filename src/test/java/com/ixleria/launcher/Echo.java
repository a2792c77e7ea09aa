package com.ixleria.launcher;

import java.net.URL;

/**
 * A main class that LauncherTest packs into jars: prints its args and its echo.txt resource.
 */
public class Echo {

	public static void main(String[] args) throws Exception {
		URL url = Echo.class.getResource("echo.txt");
		String text = url == null ? null : new String(url.openStream().readAllBytes());
		System.out.println("args=" + String.join(" ", args) + " resource=" + url + " text=" + text);
	}
}
