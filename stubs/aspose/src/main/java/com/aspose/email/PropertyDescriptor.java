// Replacement for the e-mail library's property descriptor: the tag of a MAPI property and, for a
// named property, its property set and its name or numeric id.
package com.aspose.email;

import java.util.UUID;

public class PropertyDescriptor {
    private final long tag;
    private final UUID propertySet;
    private final String name;
    private final long numericId;

    PropertyDescriptor(long tag) {
        this(tag, null, null, -1);
    }

    PropertyDescriptor(long tag, UUID propertySet, String name, long numericId) {
        this.tag = tag;
        this.propertySet = propertySet;
        this.name = name;
        this.numericId = numericId;
    }

    /** The name of a named property given by string; null for other properties. */
    public String getName() {
        return name;
    }

    long getTag() {
        return tag;
    }

    UUID getPropertySet() {
        return propertySet;
    }

    long getNumericId() {
        return numericId;
    }

    boolean isNamed() {
        return propertySet != null;
    }

    PropertyDescriptor withTag(long newTag) {
        return new PropertyDescriptor(newTag, propertySet, name, numericId);
    }
}
