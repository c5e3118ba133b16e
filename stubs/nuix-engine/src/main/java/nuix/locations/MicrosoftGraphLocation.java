// Stand-in for the document engine API (a host program not available here).
package nuix.locations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface MicrosoftGraphLocation {
    MicrosoftGraphLocation withEndDate(DateTime date);
    MicrosoftGraphLocation withMailFolderRetrievals(Set<String> retrievals);
    MicrosoftGraphLocation withRetrievals(Set<String> retrievals);
    MicrosoftGraphLocation withStartDate(DateTime date);
    MicrosoftGraphLocation withTeamNames(List<String> names);
    MicrosoftGraphLocation withUserPrincipalNames(List<String> names);
    MicrosoftGraphLocation withVersionFilters(Map<String, Object> filters);
}
