// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface BatchLoadDetails {
    Map<String, Object> getAdditionalSettings();
    String getBatchId();
    Map<String, Object> getDataSettings();
    Set<Item> getItems() throws IOException;
    DateTime getLoaded();
    String getOperatingSystem();
    Map<String, Object> getParallelProcessingSettings();
}
