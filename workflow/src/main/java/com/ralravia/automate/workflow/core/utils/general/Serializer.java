/*
 * Converts objects to and from XML through two XStream instances built for each Serializer: one
 * for writing and one for reading, which differ only in the flag passed to
 * ReflectionUtils.getOperationClasses when operation aliases are gathered. XML produced by toXML
 * passes through formatXml before it is returned or written to a file. Text read from a string or
 * file first goes through patchXml, which rewrites older element names and package prefixes to
 * current ones, while the URL overload reads without that rewrite.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.PrintableOption;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.addevidence.SourceScope;
import com.ralravia.automate.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.ralravia.automate.workflow.core.execution.options.export.LegalExportType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportView;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;
import com.ralravia.automate.workflow.core.execution.options.report.SizeUnit;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortDirection;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortField;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.update.Library;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestLocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class Serializer 
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);
	/**
	 * Both instances are built when a Serializer is constructed, so each construction repeats the
	 * operation class scan; SerializerFactory keeps one shared instance.
	 */
	private XStream serializerXstream = initializeXStream(true);
	private XStream deserializerXstream = initializeXStream(false);

	/**
	 * Registers an alias for every scanned operation class that has a public no-argument
	 * constructor, by creating an instance and reading its getOperationAlias().getAlias(); the
	 * fixed aliases below are added even when the scan fails.
	 */
	private XStream initializeXStream(final boolean includeOperationsImplementations)
	{
		LOGGER.info("Initializing XStream");
		// Creates objects through plain Java reflection.
		XStream xstream = new XStream(new PureJavaReflectionProvider());
		// Elements with no matching field are skipped rather than failing the read, so documents
		// carrying fields that no longer exist still load.
		xstream.ignoreUnknownElements();
		// XStream refuses to deserialize types outside its permitted set; "**" admits every class
		// in com.ralravia.automate and its subpackages.
		xstream.allowTypesByWildcard(new String[] {"com.ralravia.automate.**"});
		try
		{
			for (Class<? extends Operation> clazz : ReflectionUtils.getOperationClasses(includeOperationsImplementations))
			{
				for(Constructor<?> constructor : clazz.getConstructors())
				{
					// The break after the first no-argument constructor, on success or failure,
					// aliases a class at most once; a class whose construction throws keeps
					// XStream's default name, its full class name.
					if(constructor.getParameterTypes().length == 0)
					{
						try 
						{
							Operation operationInstance = (Operation) constructor.newInstance();
							xstream.alias(operationInstance.getOperationAlias().getAlias(), clazz);
							break;
						} 
						catch (InstantiationException | IllegalAccessException | InvocationTargetException e)
						{
							LOGGER.error("Failed to add xstream alias for clazz, error during default constructor initialization, " + clazz.getSimpleName(), e);
							break;
						}
					}
				}
			}
		}
		catch (IOException | URISyntaxException e)
		{
			LOGGER.error("Failed to add xstream alias for operations", e);
		}
		xstream.alias("sourceScope", SourceScope.class);
		xstream.alias("digestLocation", DigestLocation.class);
		xstream.alias("sortField", SortField.class);
		xstream.alias("sortDirection", SortDirection.class);
		xstream.alias("passwordSettings", PasswordSettingsType.class);
		xstream.alias("legalExportType", LegalExportType.class);
		// Both names read as Workflow; when writing, XStream uses the alias registered last for a
		// class, so output says "workflow".
		xstream.alias("com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow", Workflow.class);
		xstream.alias("workflow", Workflow.class);
		// String values are written as item elements instead of XStream's default string element.
		xstream.alias("item", String.class);
		xstream.alias("reportView", ReportView.class);
		xstream.alias("sizeMethod", SizeMethod.class);
		xstream.alias("sizeUnit", SizeUnit.class);
		xstream.alias("library", Library.class);
		// Fully qualified so it does not resolve to java.lang.Package.
		xstream.alias("package", com.ralravia.automate.workflow.core.update.Package.class);
		xstream.alias("parameter", StaticParameter.class);
		xstream.alias("option", PrintableOption.class);
		return xstream;
	}

	/**
	 * Package-private, so instances come from this package, as SerializerFactory does.
	 */
	Serializer(){}

	/**
	 * Runs the text through an identity Transformer and returns its output; any exception, such as
	 * malformed input, returns the original text unchanged, so callers never fail at this step.
	 */
	public static String formatXml(final String xml)
	{
		try
		{
			TransformerFactory factory = SAXTransformerFactory.newInstance();
			// Empty values forbid fetching external DTDs and stylesheets during the transform.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer serializer = factory.newTransformer();
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// Encoding to UTF-8 bytes here and decoding the output as UTF-8 keeps non-ASCII
			// characters intact.
			Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
			StreamResult res =  new StreamResult(new ByteArrayOutputStream());            
			serializer.transform(xmlSource, res);
			return new String(((ByteArrayOutputStream)res.getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			return xml;
		}
	}

	public void serialize(final Object object, final File file) throws IOException
	{
		// The XML is built before the file is opened, so a serialization error leaves an existing
		// file untouched; opening it then truncates it.
		final String xmlText = serialize(object);
		try(BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)))
		{
			bufferedWriter.write(xmlText);
		}
	}

	public String serialize(final Object object) throws IOException
	{
		String xmlText = serializerXstream.toXML(object);
		xmlText = formatXml(xmlText);

		return xmlText;
	}

	public Object deserialize(final File file) throws IOException
	{
		// Goes through the string overload so the text is patched before parsing.
		final String xml = FileUtils.readFileWithAutodetectEncoding(file);
		return deserialize(xml);
	}

	public Object deserialize(final String xml) throws IOException
	{
		return deserializerXstream.fromXML(patchXml(xml));
	}

	public Object deserialize(URL url) throws IOException
	{
		// Reads straight from the URL and skips patchXml, so older names are not rewritten here.
		return deserializerXstream.fromXML(url);
	}

	private String patchXml(final String x)
	{
		// Literal replacements applied in order over the whole text, and the order matters: the
		// two-line memgraph_service_id pattern, which must match its newline and ten spaces
		// exactly, runs before the general MEMGRAPH_SERVICE replacement that would otherwise
		// change its type first and leave the name untouched. Patterns without a leading angle
		// bracket, such as "memgraphServiceId>", rename opening and closing tags at once, so
		// "<memgraphServiceId>{memgraph_service_id}</memgraphServiceId>" becomes
		// "<graphServiceId>{knowledge_graph_service_id}</graphServiceId>", while any other value
		// keeps its text and only its tags change. The final prefix rewrites let old class names
		// fall under the permitted package.
		String xml = x
				.replace("com.ralravia.automate.rfn.scheduler.operations.GenerateDomainFieldsOperation", "generateDomainFields")
				.replace("<replacetems>", "<replaceItems>")
				.replace("</replacetems>", "</replaceItems>")
				.replace("<promptForPlaceholdersAtExecution>", "<promptAtExecution>")
				.replace("</promptForPlaceholdersAtExecution>", "</promptAtExecution>")
				.replace("<removeTag>", "<untagItems>")
				.replace("</removeTag>", "</untagItems>")
				.replace("<setRelativityWorkspaceAndFolder>", "<configureRelativityConnection>")
				.replace("</setRelativityWorkspaceAndFolder>", "</configureRelativityConnection>")
				.replace("<relativityCreateClient>", "<relativitySetClient>")
				.replace("</relativityCreateClient>", "</relativitySetClient>")
				.replace("<relativityCreateMatter>", "<relativitySetMatter>")
				.replace("</relativityCreateMatter>", "</relativitySetMatter>")
				.replace("<configureNuix>", "<configureNuixEngine>")
				.replace("</configureNuix>", "</configureNuixEngine>")

				.replace("<name>{memgraph_service_id}</name>\n          <parameterType>MEMGRAPH_SERVICE</parameterType>", "<name>{knowledge_graph_service_id}</name>\n          <parameterType>GRAPH_SERVICE</parameterType>")
				.replace("<parameterType>MEMGRAPH_SERVICE</parameterType>", "<parameterType>GRAPH_SERVICE</parameterType>")
				.replace("memgraphConfigureConnection>", "graphConfigureConnection>")
				.replace("<memgraphServiceId>{memgraph_service_id}</memgraphServiceId>", "<graphServiceId>{knowledge_graph_service_id}</graphServiceId>")
				.replace("memgraphServiceId>", "graphServiceId>")
				.replace("memgraphPromote>", "graphPromote>")
				.replace("sendEnrichmentToMemgraph>", "sendEnrichmentToGraph>")
				.replace("sendEnrichmentToMemgraph>", "sendEnrichmentToGraph>")
				
				.replace("com.rampiva.automate.utils.models.", "com.ralravia.automate.utils.models.")
				.replace("com.rampiva.workflow.core.", "com.ralravia.automate.workflow.core.");
		return xml;
	}

}
