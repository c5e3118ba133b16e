// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import nuix.image.ImageAnalysis;

import org.joda.time.DateTime;

public interface Item {
    List<Item> getChildren();
    List<Item> getDescendants();
    String getGuid();
    List<String> getPathGuids();
    Item getTopLevelItem();
    DateTime getTopLevelItemDate();
    boolean isTopLevel();
    boolean isLooseFile();
    boolean isPhysicalFile();
    boolean isPoisoned();
    List<Item> getFamily();
    TreePosition getPosition();
    List<Item> getDuplicates();
    Collection<Item> getNearDuplicates(float threshold);
    Collection<Item> getChainedNearDuplicates(float threshold);
    float resemblanceTo(Item other);
    Set<String> getShingles() throws IOException;
    Map<String, Boolean> getClusterPivots();
    Map<String, Float> getClusterPivotResemblances();
    Map<String, String> getClusterEndpointStatus(Locale locale);
    Map<String, String> getClusterEndpointStatus();
    Map<String, String> getClusterBranchIDs();
    Map<String, String> getClusterThreadIndexes();
    List<Item> getThreadItems();
    DateTime getDate();
    ItemCustomMetadataMap getCustomMetadata();
    Map<String, Object> getEvidenceMetadata();
    DigestCollection getDigests();
    Double getShannonEntropy();
    String getSSDeepFuzzyHash();
    String getPhotoDNARobustHash();
    Collection<Item> getFuzzyHashMatches(int threshold);
    Collection<Item> getFuzzyHashMatches(int threshold, int limit);
    int getFuzzyHashScore(Item other);
    Text getTextObject();
    @Deprecated
    boolean isThumbnailStored();
    Image getThumbnail();
    void generateThumbnail(int size) throws Exception;
    ImageAnalysis getImageAnalysis();
    List<Highlight> getHighlights(String query, Set<String> fields) throws IOException;
    List<TokenInfo> tokenise(String text);
    Binary getBinary();
    SourceItem getSourceItem() throws IOException;
    <R> R withSourceItem(Function<SourceItem, R> action) throws IOException;
    Set<String> getTags();
    boolean addTag(String tag);
    boolean removeTag(String tag);
    String getComment();
    void setComment(String comment);
    void appendComment(String comment);
    String getExclusion();
    boolean isExcluded();
    boolean isIncluded();
    void exclude(String reason);
    void include();
    String getCustodian();
    void assignCustodian(String custodian);
    void unassignCustodian();
    Set<String> getDuplicateCustodianSet();
    Set<String> getNearDuplicateCustodianSet(float threshold);
    Set<String> getChainedNearDuplicateCustodianSet(float threshold);
    long getAuditedSize();
    boolean isAudited();
    String getItemCategory();
    Set<String> getEntities(String type) throws IOException;
    String getOriginalExtension();
    String getCorrectedExtension();
    MutablePrintedImage getPrintedImage();
    Iterable<HistoryEvent> getHistory();
    void modify(ItemModifierCallback callback) throws IOException;
    void removeItemAndDescendants() throws IOException;
    String getLanguage();
    Set<ItemSet> getItemSets();
    Set<ItemSet> getItemSetsAsOriginal();
    Set<ItemSet> getItemSetsAsDuplicate();
    String getUri();
    Item getRoot();
    String getRootUri();
    BatchLoadDetails getBatchLoadDetails();
    Map<String, Object> getFamilyStats();
    Collection<Item> getNearbyItems(double radius);
    <T> T revealDecryptionPassword(Function<char[], T> action);
    boolean equals(Item other);
    String getCaseId();
    String getCaseName();
    Set<ProductionSetItem> getProductionSetItems();
    Set<MarkupSet> getMarkupSets();
    Set<DetectedFace> getDetectedFaces();
    Item getLinkedItem();
    void validateSourceItemExistence() throws SourceItemNotFoundException;
    String getName();
    String getLocalisedName();
    String getLocalisedName(Locale locale);
    List<String> getPathNames();
    List<String> getLocalisedPathNames();
    List<String> getLocalisedPathNames(Locale locale);
    ItemType getType();
    Long getFileSize();
    boolean isFileData();
    boolean isDeleted();
    boolean isEncrypted();
    boolean isKind(String kind);
    ItemKind getKind();
    Map<String, Object> getProperties();
    String getId();
    List<String> getPathIds();
    Item getParent();
    Iterable<String> getChildIds();
    Item findChildById(String id);
    List<Item> getPath();
    boolean matchesSearch(String query);
    Communication getCommunication();

    default Collection<Item> semanticallySimilarItems(float threshold) {
        throw new UnsupportedOperationException("Semantic similarity is not available for " + getClass().getName());
    }

    default Map<String, Set<String>> getAllEntitiesByType() throws IOException {
        throw new UnsupportedOperationException("Entities by type are not available for " + getClass().getName());
    }
}
