// Stand-in for the document engine API (a host program not available here).
package nuix;

import org.joda.time.DateTime;

public interface ItemCustomMetadataMap extends CustomMetadataMap {
    void putBoolean(String name, boolean value);
    void putDate(String name, DateTime value);
    void putFloat(String name, double value);
    void putInteger(String name, int value);
    void putText(String name, String value);
}
