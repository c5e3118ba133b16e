package com.ralravia.automate.scheduler.persistance.application;

import com.thoughtworks.xstream.XStream;

/**
 * Reads job details that older versions stored as XML (the XStream object format), for rows
 * written before job details were stored as JSON. Only the application's own types and the
 * standard value and collection types may appear in the XML.
 */
public class JobDetailsSerializer {

    private final XStream xstream;

    public JobDetailsSerializer() {
        xstream = new XStream();
        xstream.allowTypesByWildcard(new String[]{"com.ralravia.automate.**"});
        // Elements that the current classes no longer have are skipped instead of failing the
        // whole read.
        xstream.ignoreUnknownElements();
    }

    public Object deserialize(String xml) {
        // All callers share one XStream instance and take its lock, so only one XML document is
        // converted at a time.
        synchronized (xstream) {
            return xstream.fromXML(xml);
        }
    }
}
