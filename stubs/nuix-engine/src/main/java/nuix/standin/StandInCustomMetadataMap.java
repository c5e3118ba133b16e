// Stand-in for the document engine API (a host program not available here): custom metadata of an item or a case.
package nuix.standin;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nuix.ItemCustomMetadataMap;

import org.joda.time.DateTime;

/**
 * A live view of stored custom metadata: reads give back typed values, writes are stored and
 * the owning case is saved.
 */
public class StandInCustomMetadataMap extends AbstractMap<String, Object> implements ItemCustomMetadataMap {
    private final StandInCase owner;
    private final Map<String, TypedValue> values;

    StandInCustomMetadataMap(StandInCase owner, Map<String, TypedValue> values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public Object get(Object key) {
        TypedValue value = values.get(key);
        return value == null ? null : value.get();
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public Object put(String key, Object value) {
        TypedValue previous;
        synchronized (owner) {
            previous = values.put(key, TypedValue.of(value));
        }
        owner.saveQuietly();
        return previous == null ? null : previous.get();
    }

    @Override
    public Object put(String name, Object value, String type, String mode, String format) {
        Object previous = get(name);
        synchronized (owner) {
            typed(name, value, type);
        }
        owner.saveQuietly();
        return previous;
    }

    /** Stores a value converted to the named metadata type (text, date-time, integer, float, boolean). */
    void typed(String name, Object value, String type) {
        Object stored = value;
        if (value != null && type != null) {
            switch (type) {
                case "text":
                    stored = value.toString();
                    break;
                case "date-time":
                    stored = value instanceof DateTime ? value : DateTime.parse(value.toString());
                    break;
                case "integer":
                    stored = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
                    break;
                case "float":
                    stored = value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
                    break;
                case "boolean":
                    stored = value instanceof Boolean ? value : Boolean.valueOf(value.toString());
                    break;
                default:
                    break;
            }
        }
        values.put(name, TypedValue.of(stored));
    }

    @Override
    public Object remove(Object key) {
        TypedValue previous;
        synchronized (owner) {
            previous = values.remove(key);
        }
        owner.saveQuietly();
        return previous == null ? null : previous.get();
    }

    @Override
    public void putBoolean(String name, boolean value) {
        put(name, value);
    }

    @Override
    public void putDate(String name, DateTime value) {
        put(name, value);
    }

    @Override
    public void putFloat(String name, double value) {
        put(name, value);
    }

    @Override
    public void putInteger(String name, int value) {
        put(name, value);
    }

    @Override
    public void putText(String name, String value) {
        put(name, value);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new AbstractSet<Entry<String, Object>>() {
            @Override
            public Iterator<Entry<String, Object>> iterator() {
                Iterator<Entry<String, TypedValue>> inner = values.entrySet().iterator();
                return new Iterator<Entry<String, Object>>() {
                    @Override
                    public boolean hasNext() {
                        return inner.hasNext();
                    }

                    @Override
                    public Entry<String, Object> next() {
                        Entry<String, TypedValue> entry = inner.next();
                        return new SimpleImmutableEntry<>(entry.getKey(), entry.getValue().get());
                    }

                    @Override
                    public void remove() {
                        inner.remove();
                        owner.saveQuietly();
                    }
                };
            }

            @Override
            public int size() {
                return values.size();
            }
        };
    }
}
