package com.ralravia.automate.utils.general;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;

/**
 * Hands out the platform's own XML transformer factory, whatever other XML libraries a host puts on
 * the class path, with access to external DTDs and stylesheets turned off.
 */
public class XmlTransformerFactory {

	public static TransformerFactory newInstance() {
		TransformerFactory transformerFactory = TransformerFactory.newDefaultInstance();
		// setAttribute throws IllegalArgumentException if the implementation does not recognize
		// one of these attributes.
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		return transformerFactory;
	}
}
