// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Map;

public interface ParallelProcessingConfigurable {
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<?, ?> settings);
}
