// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Map;
import java.util.Set;

public interface NlpAnalyser {
    NlpJob createJob(Set<Item> items, Map<String, Object> settings);
}
