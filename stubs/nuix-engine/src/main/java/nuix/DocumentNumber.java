// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;

public interface DocumentNumber {
    Object getComponent(String name);
    List<String> getComponentNames();
}
