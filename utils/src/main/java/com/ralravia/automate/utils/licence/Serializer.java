/*
 * Converts Licence objects to and from XML with JAXB. serializeLicence writes formatted XML to a
 * file. One deserializeLicence reads a file and lets JAXBException reach the caller, while the
 * other parses an XML string through a SAX parser that rejects DOCTYPE declarations and handles
 * every failure by logging and returning null. Each call builds a fresh JAXBContext, so no state
 * is shared between calls.
 */
package com.ralravia.automate.utils.licence;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class Serializer
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);

	/**
	 * Marshal failures throw JAXBException to the caller, and the info log below runs only after
	 * the write has returned.
	 */
	public static void serializeLicence (Licence licence, File file) throws JAXBException
	{
		JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		// output pretty printed
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		// output to a file
		jaxbMarshaller.marshal(licence, file);

		LOGGER.info("Saved licence to file " + file.getAbsolutePath());
	}

	/**
	 * Failures propagate as JAXBException rather than being caught, unlike the string overload.
	 */
	public static Licence deserializeLicence (File file) throws JAXBException
	{
		JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		Licence licence = (Licence)jaxbUnmarshaller.unmarshal(file);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Read licence from file " + file.getAbsolutePath());

		// The guard keeps licence.toString() from being built when debug logging is off.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(licence.toString());

		return licence;
	}

	public static Licence deserializeLicence (String licenceXml)
	{
		// Stays null when any step below throws, so callers must treat a null return as a failed
		// parse; no exception leaves this method.
		Licence licence = null;
		try
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(licenceXml.getBytes(StandardCharsets.UTF_8));

			JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// parse without DTDs so no external entities are resolved
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// With this feature set, input containing a DOCTYPE makes parsing throw, which the
			// catch below turns into a null result.
			parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(byteArrayInputStream));
			licence = (Licence)jaxbUnmarshaller.unmarshal(source);

			LOGGER.info("Read licence from base64 encoded XML");

			LOGGER.info(licence.toString());
		}
		catch (Exception e)
		{
			// The full input XML is written into the error log entry along with the exception.
			LOGGER.error("Cannot deserialize licence from string: " + licenceXml, e);
		}

		return licence;
	}
}
