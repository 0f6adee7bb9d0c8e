/*
 * Shares one namespace-aware DocumentBuilderFactory, so JAXB can match the qualified names of the
 * replies and documents it parses.
 */
package fr.belmerix.gind.commons.utils.xml;

import javax.xml.parsers.DocumentBuilderFactory;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		factory.setNamespaceAware(true);
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	public DocumentBuilderFactory getDocumentBuilderFactory() {
		return factory;
	}
}
