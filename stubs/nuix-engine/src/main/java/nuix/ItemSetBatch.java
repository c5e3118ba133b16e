// Stand-in for the document engine API (a host program not available here).
package nuix;

import org.joda.time.DateTime;

public interface ItemSetBatch {
    DateTime getCreated();
    ItemSet getItemSet();
    String getName();
}
