// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

import java.util.Map;

public interface GlobalContainer {
    Engine newEngine(Map<Object, Object> configuration);
}
