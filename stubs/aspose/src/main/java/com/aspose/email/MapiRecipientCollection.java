// Replacement for the e-mail library's recipient list of a MAPI message.
package com.aspose.email;

import java.util.ArrayList;

public class MapiRecipientCollection extends ArrayList<MapiRecipient> {
    /**
     * Adds a recipient by SMTP address; the type is the MAPI recipient type (1 To, 2 Cc, 3 Bcc).
     */
    public void add(String address, String displayName, int recipientType) {
        MapiPropertyCollection properties = new MapiPropertyCollection();
        properties.set(MapiProperty.ofString(0x3002001FL, "SMTP"));
        properties.set(MapiProperty.ofString(0x3003001FL, address));
        properties.set(MapiProperty.ofString(0x39FE001FL, address));
        properties.set(MapiProperty.ofString(0x3001001FL, displayName != null ? displayName : address));
        properties.set(MapiProperty.ofInt(0x0C150003L, recipientType));
        add(new MapiRecipient(properties));
    }
}
