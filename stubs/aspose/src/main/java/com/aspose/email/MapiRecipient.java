// Replacement for the e-mail library's recipient of a MAPI message: its properties.
package com.aspose.email;

public class MapiRecipient {
    static final int TO = 1;
    static final int CC = 2;
    static final int BCC = 3;

    private final MapiPropertyCollection properties;

    MapiRecipient(MapiPropertyCollection properties) {
        this.properties = properties;
    }

    MapiPropertyCollection getProperties() {
        return properties;
    }

    String getAddress() {
        String smtp = properties.findString(0x39FE);
        return smtp != null && !smtp.isEmpty() ? smtp : properties.findString(0x3003);
    }

    String getDisplayName() {
        return properties.findString(0x3001);
    }

    int getRecipientType() {
        MapiProperty type = properties.find(0x0C15, MapiProperty.PT_LONG);
        return type == null ? TO : (Integer) type.getValue();
    }
}
