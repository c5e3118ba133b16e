// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.time.ZonedDateTime;

public interface DateRange {
    ZonedDateTime getEarliest();
    ZonedDateTime getLatest();
}
