package com.ixleria.wiring;

import com.ixleria.dynamic.Bus;
import com.ixleria.util.Settings;

/**
 * Loads the modules named in the "modules" setting, class names separated by commas.
 */
public class Modules {

	public static final String MODULES_KEY = "modules";

	/**
	 * Creates each module through the context class loader, puts it in Lookup under its class
	 * name and adds it to the Bus. A module that can't be created fails with its exception.
	 */
	public static void loadModules() throws Exception {
		String modules = Settings.getSettings().getProperty(MODULES_KEY, "");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String name : modules.split(",")) {
			name = name.trim();
			if (name.length() > 0) {
				Object module = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
				Lookup.put(name, module);
				Bus.addListener(module);
			}
		}
	}
}
