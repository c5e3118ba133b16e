// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.profile.ProcessingProfile;

public interface Processor extends ParallelProcessingConfigurable {
    void addChildItems(Item parent, Collection<?> files);
    void addKeyStore(File keyStore, Map<String, Object> parameters);
    void addPasswordList(String name, List<char[]> passwords);
    Map<String, Object> getMimeTypeProcessingSettings(String mimeType);
    void setMimeTypeProcessingSettings(String mimeType, Map<String, Object> settings);
    ProcessingProfile getProcessingProfile();
    void setProcessingProfile(String profileName);
    void setProcessingProfileObject(ProcessingProfile profile);
    Map<String, Object> getProcessingSettings();
    void setProcessingSettings(Map<?, ?> settings);
    void setPasswordDiscoverySettings(Map<String, Object> settings);
    EvidenceContainer newEvidenceContainer(String name);
    void newEvidenceRepository(String location, Map<String, Object> parameters);
    void process() throws IOException;
    LoadProcessingJob processAsync() throws IOException;
    void reloadItemsFromSourceData(Set<Item> items) throws IOException;
    List<File> replaceItemsFromSourceData(String sourceFolder) throws IOException;
    List<EvidenceContainer> rescanEvidenceRepositories(boolean processNew) throws IOException;
    void whenItemProcessed(ItemProcessedCallback callback);
}
