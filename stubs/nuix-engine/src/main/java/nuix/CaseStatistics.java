// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;

public interface CaseStatistics {
    long getAuditSize(String query) throws IOException;
    DateRange getCaseDateRange() throws IOException;
    long getFileSize(String query) throws IOException;
}
