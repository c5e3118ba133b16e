/*
 * Turns XML into objects of the Batch, Document, Tag, Root, File and ExternalFile classes through
 * one shared XStream instance. instance() creates the single Serializer on its first call, and the
 * private constructor configures XStream once, so every later deserialize call uses the same
 * aliases and permissions. The deserialize overloads return a plain Object, which callers must
 * cast to the root type they expect.
 */
package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Singleton object used to deserialize Google Vault metadata XML files.
 */
public class Serializer {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);

    /**
     * Uses XStream's pure-Java reflection provider to create and fill the objects it reads.
     */
    private final XStream xstream = new XStream(new PureJavaReflectionProvider());

    private static Serializer _instance;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances.
     */
    public synchronized static Serializer instance() {
        if (_instance == null) {
            _instance = new Serializer();
        }
        return _instance;
    }

    private Serializer() {
        LOGGER.info("Initializing XStream");
        // Elements with no matching field are skipped instead of making fromXML throw.
        xstream.ignoreUnknownElements();
        // Adds the classes in this package to the types XStream may create while reading.
        xstream.allowTypesByWildcard(new String[] {"com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.*"});
        // Maps each XML element name to its class, so a Batch element becomes a Batch object.
        xstream.alias("Batch", Batch.class);
        xstream.alias("Document", Document.class);
        xstream.alias("Tag", Tag.class);
        xstream.alias("Root", Root.class);
        xstream.alias("File", File.class);
        xstream.alias("ExternalFile", ExternalFile.class);
        // Reads the annotations, such as the XStreamAlias on the externalFile field of File, that
        // rename nested elements.
        xstream.processAnnotations(Batch.class);
        xstream.processAnnotations(Document.class);
        xstream.processAnnotations(Tag.class);
        xstream.processAnnotations(Root.class);
        xstream.processAnnotations(File.class);
        xstream.processAnnotations(ExternalFile.class);
    }


    public Object deserialize(String s) throws IOException {
        return xstream.fromXML(s);
    }

    public Object deserialize(InputStream inputStream) {
        return xstream.fromXML(inputStream);
    }

    public Object deserialize(URL u) throws IOException {
        return xstream.fromXML(u);
    }
}
