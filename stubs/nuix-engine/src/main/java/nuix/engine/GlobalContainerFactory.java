// Stand-in for the document engine API (a host program not available here): type nuix.engine.GlobalContainerFactory.
package nuix.engine;

import nuix.standin.StandInGlobalContainer;

public class GlobalContainerFactory {
    public static GlobalContainer newContainer() {
        return new StandInGlobalContainer();
    }
}
