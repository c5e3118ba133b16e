// Replacement for the e-mail library's attachment of a MAPI message: its properties, and the
// attached message when it is one.
package com.aspose.email;

public class MapiAttachment {
    private final MapiPropertyCollection properties;
    private final MapiMessage embeddedMessage;

    MapiAttachment(MapiPropertyCollection properties, MapiMessage embeddedMessage) {
        this.properties = properties;
        this.embeddedMessage = embeddedMessage;
    }

    public MapiPropertyCollection getProperties() {
        return properties;
    }

    /** The display name, else the long file name, else the short file name. */
    public String getDisplayName() {
        String name = properties.findString(0x3001);
        if (name == null || name.isEmpty()) {
            name = properties.findString(0x3707);
        }
        if (name == null || name.isEmpty()) {
            name = properties.findString(0x3704);
        }
        return name;
    }

    /** The attached bytes, or null for an attached message. */
    public byte[] getBinaryData() {
        MapiProperty data = properties.find(0x3701, MapiProperty.PT_BINARY);
        return data == null ? null : data.getData();
    }

    MapiMessage getEmbeddedMessage() {
        return embeddedMessage;
    }
}
