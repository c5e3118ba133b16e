// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Map;

public interface CustomMetadataMap extends Map<String, Object> {
    Object put(String name, Object value, String type, String mode, String format);
}
