// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import nuix.profile.ImagingProfileBuilder;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;

public interface Case extends UserDataStore {
    boolean addToClusterRun(String clusterRunName, Set<Item> items);
    void close();
    long count(String query) throws IOException;
    ItemSet createItemSet(String name, Map<?, ?> settings);
    boolean createTag(String tag);
    void deleteItemSet(ItemSet itemSet);
    boolean deleteTag(String tag);
    ItemSet findItemSetByName(String name);
    ProductionSet findProductionSetByName(String name) throws IOException;
    boolean generateClusterRun(String clusterRunName, Set<Item> items, Map<?, ?> settings);
    Set<String> getAllCustodians();
    Set<String> getAllEntityTypes();
    Set<String> getAllExclusions();
    List<ItemSet> getAllItemSets();
    Set<String> getAllTags();
    List<BatchLoadDetails> getBatchLoads();
    CaseNotesStore getCaseNotesStore();
    List<ClusterRun> getClusterRuns();
    CustomMetadataMap getCustomMetadata();
    NavigableSet<String> getCustomMetadataFields(String mode);
    String getGuid();
    Iterable<HistoryEvent> getHistory(Map<String, Object> options) throws IOException;
    ImagingProfileBuilder getImagingProfileBuilder();
    String getInvestigationTimeZone();
    void setInvestigationTimeZone(String timeZoneId);
    Set<String> getLanguages();
    File getLocation();
    List<MetadataItem> getMetadataItems();
    String getName();
    OcrProfileBuilder getOcrProfileBuilder();
    ProcessingProfileBuilder getProcessingProfileBuilder();
    ProcessingProfileStore getProcessingProfileStore();
    List<ProductionSet> getProductionSets() throws IOException;
    List<Item> getRootItems() throws IOException;
    CaseStatistics getStatistics();
    boolean isClosed();
    boolean isCompound();
    ProductionSet newProductionSet(String name, Map<String, String> options) throws IOException;
    void renameTag(String oldTag, String newTag);
    List<Item> search(String query) throws IOException;
    List<Item> search(String query, Map<String, ?> options) throws IOException;
    Set<Item> searchUnsorted(String query) throws IOException;
    Set<Item> searchUnsorted(String query, Map<String, ?> options) throws IOException;
    void withWriteAccess(Runnable action);
}
