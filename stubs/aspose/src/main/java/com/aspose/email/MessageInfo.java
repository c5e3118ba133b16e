// Stand-in for the e-mail library's .pst message entry (see PersonalStorage): a plain holder of an
// entry id and properties.
package com.aspose.email;

public class MessageInfo {
    private final String entryIdString;
    private final MapiPropertyCollection properties;

    MessageInfo(String entryIdString, MapiPropertyCollection properties) {
        this.entryIdString = entryIdString;
        this.properties = properties;
    }

    public MapiPropertyCollection getProperties() {
        return properties;
    }

    public String getEntryIdString() {
        return entryIdString;
    }
}
