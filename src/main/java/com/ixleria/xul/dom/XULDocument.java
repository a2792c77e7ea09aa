package com.ixleria.xul.dom;

import java.awt.Component;

/**
 * A XUL document and the component that shows it.
 */
public class XULDocument {

	protected Component component;

	public XULDocument(Component component) {
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}
}
