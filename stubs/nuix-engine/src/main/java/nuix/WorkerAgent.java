// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.Map;

public interface WorkerAgent {
    WorkerAgentStatus getStatus();
    boolean isRunning();
    void start(Map<String, Object> settings) throws IOException;
    void stop();
}
