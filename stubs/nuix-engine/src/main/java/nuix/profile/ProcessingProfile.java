// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

import java.util.Map;

public interface ProcessingProfile extends Profile {
    Object getDisabledMimeTypes();
    String getKeysLocation();
    Map<String, Object> getParallelProcessingSettings();
    Map<String, Object> getPasswordDiscoverySettings();
    Map<String, Object> getProcessingSettings();
    Map<String, Object> getMimeTypeProcessingSettings(String mimeType);
}
