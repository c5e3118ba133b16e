// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

import java.util.Set;

import org.joda.time.DateTime;

public interface SlackLocation {
    SlackLocation withEndDate(DateTime date);
    SlackLocation withStartDate(DateTime date);
    SlackLocation withUserIDs(Set<String> ids);
}
