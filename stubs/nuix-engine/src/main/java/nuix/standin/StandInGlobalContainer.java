// Stand-in for the document engine API (a host program not available here): the container that makes engines.
package nuix.standin;

import java.util.Map;

import nuix.engine.Engine;
import nuix.engine.GlobalContainer;

public class StandInGlobalContainer implements GlobalContainer {
    @Override
    public Engine newEngine(Map<Object, Object> configuration) {
        return new StandInEngine(configuration);
    }
}
