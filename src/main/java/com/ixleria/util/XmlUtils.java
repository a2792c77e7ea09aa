package com.ixleria.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlUtils {

	public static Document loadXml(InputStream in) throws Exception {
		return loadXml(null, in);
	}

	/**
	 * Parses the stream into a DOM Document whose system id is the name.
	 */
	public static Document loadXml(String name, InputStream in) throws Exception {
		InputSource source = new InputSource(in);
		source.setSystemId(name);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
	}
}
