// Replacement for the e-mail library's attachment list of a MAPI message.
package com.aspose.email;

import java.util.ArrayList;

public class MapiAttachmentCollection extends ArrayList<MapiAttachment> {
    /** Adds a file attachment by value. */
    public void add(String name, byte[] data) {
        MapiPropertyCollection properties = new MapiPropertyCollection();
        properties.set(MapiProperty.ofString(0x3001001FL, name));
        properties.set(MapiProperty.ofString(0x3704001FL, name));
        properties.set(MapiProperty.ofString(0x3707001FL, name));
        properties.set(MapiProperty.ofInt(0x37050003L, 1));
        properties.set(MapiProperty.ofBinary(0x37010102L, data));
        add(new MapiAttachment(properties, null));
    }

    public void removeMapiAttachment(MapiAttachment attachment) {
        remove(attachment);
    }
}
