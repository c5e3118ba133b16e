// Replacement for the e-mail library's MAPI property collection: properties by tag, in the order
// they were read or set.
package com.aspose.email;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.aspose.email.system.collections.generic.IGenericEnumerator;
import com.aspose.email.system.collections.generic.KeyValuePair;

public class MapiPropertyCollection {
    private final Map<Long, MapiProperty> properties = new LinkedHashMap<>();

    /** The property with this tag, or null. */
    public MapiProperty get_Item(long tag) {
        return properties.get(tag);
    }

    public MapiProperty getProperty(PropertyDescriptor descriptor) {
        return properties.get(descriptor.getTag());
    }

    /** The tag of the named property of this name, or 0 when there is none. */
    public long getTagFromNamedProperty(String name) {
        for (MapiProperty property : properties.values()) {
            if (name.equals(property.getDescriptor().getName())) {
                return property.getTag();
            }
        }
        return 0L;
    }

    public IGenericEnumerator<KeyValuePair<Long, MapiProperty>> iterator() {
        List<KeyValuePair<Long, MapiProperty>> pairs = new ArrayList<>();
        for (Map.Entry<Long, MapiProperty> entry : properties.entrySet()) {
            pairs.add(new KeyValuePair<>(entry.getKey(), entry.getValue()));
        }
        Iterator<KeyValuePair<Long, MapiProperty>> iterator = pairs.iterator();
        return new IGenericEnumerator<KeyValuePair<Long, MapiProperty>>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public KeyValuePair<Long, MapiProperty> next() {
                return iterator.next();
            }
        };
    }

    void set(MapiProperty property) {
        properties.put(property.getTag(), property);
    }

    void remove(long tag) {
        properties.remove(tag);
    }

    /** Removes the property of this id whatever its type. */
    void removeId(int propertyId) {
        properties.keySet().removeIf(tag -> (tag >>> 16) == propertyId);
    }

    /** The first property of this id among the given types, or null. */
    MapiProperty find(int propertyId, int... types) {
        for (int type : types) {
            MapiProperty property = properties.get(((long) propertyId << 16) | type);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    String findString(int propertyId) {
        MapiProperty property = find(propertyId, MapiProperty.PT_UNICODE, MapiProperty.PT_STRING8);
        return property == null ? null : property.getString();
    }

    Iterable<MapiProperty> values() {
        return properties.values();
    }
}
