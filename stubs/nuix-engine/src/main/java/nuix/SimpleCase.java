// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;

public interface SimpleCase extends Case {
    Processor createProcessor();
    List<Item> getRootItems();
}
