// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface HistoryEvent {
    Set<Item> getAffectedItems();
    Map<String, Object> getDetails();
    DateTime getEndDate();
    DateTime getStartDate();
    String getTypeString();
    User getUser();
}
