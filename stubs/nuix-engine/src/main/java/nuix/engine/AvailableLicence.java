// Stand-in for the document engine API (a host program not available here).
package nuix.engine;

import java.util.Map;

public interface AvailableLicence {
    void acquire(Map<Object, Object> arguments);
    boolean canChooseWorkers();
    String getDescription();
    String getShortName();
    LicenceSource getSource();
    Integer getWorkers();
}
