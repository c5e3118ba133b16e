// Stand-in for the document engine API (a host program not available here): a value with its type, as stored in a case.
package nuix.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * A property or metadata value as written to the case JSON, so that dates, numbers and nested
 * maps come back with their Java type.
 */
public class TypedValue {
    public String type;
    public String value;
    public Map<String, TypedValue> map;
    public List<TypedValue> list;

    public static TypedValue of(Object value) {
        TypedValue typed = new TypedValue();
        if (value == null) {
            typed.type = "null";
        } else if (value instanceof DateTime) {
            typed.type = "date";
            typed.value = value.toString();
        } else if (value instanceof Boolean) {
            typed.type = "boolean";
            typed.value = value.toString();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            typed.type = "integer";
            typed.value = value.toString();
        } else if (value instanceof Long) {
            typed.type = "long";
            typed.value = value.toString();
        } else if (value instanceof Number) {
            typed.type = "float";
            typed.value = value.toString();
        } else if (value instanceof Map) {
            typed.type = "map";
            typed.map = toTyped((Map<?, ?>) value);
        } else if (value instanceof Iterable) {
            typed.type = "list";
            typed.list = new java.util.ArrayList<>();
            for (Object element : (Iterable<?>) value) {
                typed.list.add(of(element));
            }
        } else {
            typed.type = "text";
            typed.value = value.toString();
        }
        return typed;
    }

    public Object get() {
        switch (type) {
            case "null":
                return null;
            case "date":
                return DateTime.parse(value);
            case "boolean":
                return Boolean.valueOf(value);
            case "integer":
                return Integer.valueOf(value);
            case "long":
                return Long.valueOf(value);
            case "float":
                return Double.valueOf(value);
            case "map":
                return fromTyped(map);
            case "list":
                return list.stream().map(TypedValue::get).collect(Collectors.toList());
            default:
                return value;
        }
    }

    public static Map<String, TypedValue> toTyped(Map<?, ?> values) {
        Map<String, TypedValue> result = new LinkedHashMap<>();
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                result.put(String.valueOf(entry.getKey()), of(entry.getValue()));
            }
        }
        return result;
    }

    public static Map<String, Object> fromTyped(Map<String, TypedValue> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (values != null) {
            for (Map.Entry<String, TypedValue> entry : values.entrySet()) {
                result.put(entry.getKey(), entry.getValue().get());
            }
        }
        return result;
    }
}
