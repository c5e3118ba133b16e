// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

import java.util.Map;

public interface ProductionProfile extends Profile {
    String getExportType();
    Map<String, FileNamingStrategy> getFileNamingMap();
    StamperConfiguration getStamperConfiguration();
    boolean isExportOutputEnabled();
}
