package com.ralravia.automate.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

/**
 * Singleton object used to read EDRM XML load files.
 */
public class Serializer {

    /**
     * PureJavaReflectionProvider creates objects through their constructors, so every mapped class
     * needs a no-argument constructor.
     */
    private final XStream xstream = new XStream(new PureJavaReflectionProvider());

    private static Serializer _instance;

    /**
     * Created on first use; synchronized so concurrent first calls all get the same instance.
     */
    public synchronized static Serializer instance() {
        if (_instance == null) {
            _instance = new Serializer();
        }
        return _instance;
    }

    private Serializer() {
        // Load files carry many elements (Fields, Tags, Locations, Relationships...) that are not
        // read here.
        xstream.ignoreUnknownElements();
        // XStream refuses to read types outside this allow-list, so a mapped class from another
        // package must be added here.
        xstream.allowTypesByWildcard(new String[] {"com.ralravia.automate.workflow.core.nuix.loadfile.edrm.*"});
        // Annotations are processed only for the classes listed, so a new mapped class must be
        // added here as well.
        xstream.processAnnotations(new Class[] {Root.class, Batch.class, Document.class, File.class, ExternalFile.class});
    }

    /**
     * Returns the root object of the XML, which callers cast; malformed input throws XStream's
     * runtime exceptions.
     */
    public Object deserialize(java.io.File file) {
        return xstream.fromXML(file);
    }
}
