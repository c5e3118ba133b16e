// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Map;

public interface NlpJob {
    void cancel();
    Map<String, Object> getStatus();
}
