// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

import java.util.Set;

import org.joda.time.DateTime;

public interface ExchangeWSLocation {
    ExchangeWSLocation withDateRange(DateTime from, DateTime to);
    ExchangeWSLocation withImpersonation();
    ExchangeWSLocation withMailbox(String mailbox);
    ExchangeWSLocation withRetrievals(Set<String> retrievals);
}
