/*
 * Keeps the current XULDocument in a volatile static field, so threads see the latest set.
 */
package com.ixleria.xul;

import com.ixleria.xul.dom.XULDocument;

public class XUL {

	private static volatile XULDocument currentDocument = null;

	public static XULDocument getCurrentDocument() {
		return currentDocument;
	}

	public static void setCurrentDocument(XULDocument document) {
		currentDocument = document;
	}
}
