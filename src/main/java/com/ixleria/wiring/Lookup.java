package com.ixleria.wiring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's named objects: Main and the modules, each under its class name.
 */
public class Lookup {

	private static Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	public static void put(String name, Object object) {
		objects.put(name, object);
	}

	public static Object get(String name) {
		return objects.get(name);
	}
}
