// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ProcessingProfileBuilder extends ProfileBuilder<ProcessingProfileBuilder, ProcessingProfile> {
    ProcessingProfileBuilder addKeyStore(File keyStore, Map<String, Object> parameters);
    ProcessingProfileBuilder addPasswordList(String name, List<String> passwords);
    ProcessingProfileBuilder withMimeTypeProcessingSettings(String mimeType, Map<String, Object> settings);
    ProcessingProfileBuilder withParallelProcessingSettings(Map<String, Object> settings);
    ProcessingProfileBuilder withPasswordDiscoverySettings(Map<String, Object> settings);
    ProcessingProfileBuilder withProcessingSettings(Map<String, Object> settings);
}
