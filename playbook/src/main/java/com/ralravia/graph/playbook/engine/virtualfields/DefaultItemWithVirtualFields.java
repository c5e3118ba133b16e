/*
 * Wraps a Nuix Item together with its Case, forwarding almost every Item method straight to the
 * wrapped item and adding derived fields on top. The derived fields are subject and author with
 * fallbacks, MD5, one entity list across all of the case's entity types, a property map with
 * normalised keys, and file timestamps. getSubject and getAuthor read from
 * getNormalisedProperties, so its key rules decide which properties they find. Equality and hash
 * code come from the wrapped item alone, so the case plays no part in them.
 */
package com.ralravia.graph.playbook.engine.virtualfields;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import nuix.BatchLoadDetails;
import nuix.Binary;
import nuix.Case;
import nuix.Communication;
import nuix.DetectedFace;
import nuix.DigestCollection;
import nuix.Highlight;
import nuix.HistoryEvent;
import nuix.Image;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ItemKind;
import nuix.ItemModifierCallback;
import nuix.ItemSet;
import nuix.ItemType;
import nuix.MarkupSet;
import nuix.MutablePrintedImage;
import nuix.ProductionSetItem;
import nuix.SourceItem;
import nuix.SourceItemNotFoundException;
import nuix.Text;
import nuix.TokenInfo;
import nuix.TreePosition;
import nuix.image.ImageAnalysis;

import org.joda.time.DateTime;

/**
 * Holds only the two references set in the constructor and caches nothing, so getSubject and
 * getAuthor rebuild the whole normalised map on every call.
 */
public class DefaultItemWithVirtualFields implements ItemWithVirtualFields {

    private final Item item;
    /**
     * Used only by getEntities, to list entity types, and by toString, for the case name.
     */
    private final Case caze;

    @Override
    public String getSubject() {
        // Lookups use normalised keys, so a property named "Subject" or "SUBJECT" is found here as
        // "subject"; when several properties collapse to "subject", the one first in sorted order
        // holds the plain key.
        Map<String, Object> properties = getNormalisedProperties();
        // Takes the first non-null of subject, title and item name. With no subject but a title
        // "Q3 plan", this returns "Q3 plan". An empty-string subject is not null, so it still wins
        // over the title; "" comes back only when all three are null.
        return Stream.of(properties.get("subject"), properties.get("title"), item.getName())
                .filter(Objects::nonNull)
                .map(Objects::toString)
                .findFirst()
                .orElse("");
    }

    @Override
    public String getAuthor() {
        Map<String, Object> properties = getNormalisedProperties();
        // Same fallback rule as getSubject, with no title step: the normalised "author" property,
        // else the item name, else "".
        return Stream.of(properties.get("author"), item.getName())
                .filter(Objects::nonNull)
                .map(Objects::toString)
                .findFirst()
                .orElse("");
    }

    @Override
    public String getMd5() {
        return item.getDigests().getMd5();
    }

    @Override
    @SneakyThrows
    public List<Map<String, String>> getEntities() {
        // Entity types come from the whole case, not this item, so a type with no values on this
        // item adds nothing to the result.
        Set<String> allEntityTypes = caze.getAllEntityTypes();
        return allEntityTypes.stream()
                .flatMap(type -> {
                    try {
                        return item.getEntities(type).stream()
                                .map(value -> ImmutableMap.of("type", type, "value", value));
                    } catch (IOException ex) {
                        // Stream lambdas cannot throw checked exceptions, so the IOException is
                        // wrapped here; it ends the whole collect and leaves getEntities with no
                        // partial list.
                        throw new RuntimeException(ex);
                    }
                })
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public Map<String, Object> getNormalisedProperties() {
        // A TreeMap, so callers see the normalised keys in sorted order.
        Map<String, Object> result = new TreeMap<>();
        // Original keys are visited in sorted order so that the same input always gives the same
        // suffixes. "File Name" and "file name" both normalise to "file_name"; 'F' sorts before
        // 'f', so "File Name" keeps "file_name" and "file name" becomes "file_name_1".
        for (Map.Entry<String, Object> entry : item.getProperties().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .collect(Collectors.toList())) {
            // Uses the default-locale toLowerCase and turns each run of whitespace into one
            // underscore, so "Mail  Subject" becomes "mail_subject"; leading or trailing
            // whitespace also becomes an underscore.
            String normalisedKey = entry.getKey()
                .toLowerCase()
                .replaceAll("\\s+", "_");

            if (result.containsKey(normalisedKey)) {
                // Try to find a unique key by appending an incrementing number.
                int counter = 1;
                String keyWithCounter;
                // Counts up from 1 until a free key turns up, so a third colliding key gets "_2".
                // A real property named "file_name_1" that sorts after a renamed "file name"
                // collides with it and becomes "file_name_1_1".
                do {
                    keyWithCounter =  normalisedKey + "_" + (counter++);
                } while (result.containsKey(keyWithCounter));

                normalisedKey = keyWithCounter;
            }
            // Values are stored as they are, with no conversion.
            result.put(normalisedKey, entry.getValue());
        }
        return result;
    }

    @Override
    public DateTime getFileCreated() {
        // Reads the original key "File Created" from the raw properties, not the normalised map.
        // It returns null when the property is absent and throws ClassCastException if the value
        // is not a DateTime.
        return (DateTime) item.getProperties().get("File Created");
    }

    @Override
    public DateTime getFileAccessed() {
        // Same lookup and cast rules as getFileCreated, with the key "File Accessed".
        return (DateTime) item.getProperties().get("File Accessed");
    }

    @Override
    public DateTime getFileModified() {
        // Same lookup and cast rules as getFileCreated, with the key "File Modified".
        return (DateTime) item.getProperties().get("File Modified");
    }

    @Override
    public Communication getCommunication() {
        // Builds a new wrapper on every call, so two calls return distinct objects.
        return new DefaultCommunicationWithVirtualFields(item.getCommunication());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality is defined by the wrapped items, so a wrapper compares equal to any
        // ItemWithVirtualFields around the same item. hashCode is taken from the wrapped item to
        // match.
        if (!(o instanceof ItemWithVirtualFields)) return false;
        ItemWithVirtualFields that = (ItemWithVirtualFields) o;
        // Relies on the other side's getItem, so this works against any ItemWithVirtualFields
        // implementation, not just this class.
        return item.equals(that.getItem());
    }

    @Override
    public int hashCode() {
        // Matches equals, so wrappers around the same item land in the same hash bucket.
        return item.hashCode();
    }

    @Override
    public String toString() {
        // An Exception from either call, for example a null caze giving a NullPointerException,
        // becomes the returned message instead of escaping toString.
        try {
            return "Case [" + caze.getName() + "] Item [" + item.getGuid() + "]";
        } catch (Exception e) {
            return "Error evaluating name: " + e.getMessage();
        }
    }

    /**
     * Neither argument is checked. With a null caze every method works except getEntities, and
     * toString returns its error text.
     */
    public DefaultItemWithVirtualFields(Item item, Case caze) {
        this.item = item;
        this.caze = caze;
    }

    /**
     * Returns the raw item; equals in any wrapper compares through this. The delegating methods
     * below return plain Item objects for parents, children and other related items, not wrapped
     * ones.
     */
    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public List<Item> getChildren() {
        return getItem().getChildren();
    }

    @Override
    public List<Item> getDescendants() {
        return getItem().getDescendants();
    }

    @Override
    public String getGuid() {
        return getItem().getGuid();
    }

    @Override
    public List<String> getPathGuids() {
        return getItem().getPathGuids();
    }

    @Override
    public Item getTopLevelItem() {
        return getItem().getTopLevelItem();
    }

    @Override
    public DateTime getTopLevelItemDate() {
        return getItem().getTopLevelItemDate();
    }

    @Override
    public boolean isTopLevel() {
        return getItem().isTopLevel();
    }

    @Override
    public boolean isLooseFile() {
        return getItem().isLooseFile();
    }

    @Override
    public boolean isPhysicalFile() {
        return getItem().isPhysicalFile();
    }

    @Override
    public boolean isPoisoned() {
        return getItem().isPoisoned();
    }

    @Override
    public List<Item> getFamily() {
        return getItem().getFamily();
    }

    @Override
    public TreePosition getPosition() {
        return getItem().getPosition();
    }

    @Override
    public List<Item> getDuplicates() {
        return getItem().getDuplicates();
    }

    @Override
    public Collection<Item> getNearDuplicates(float threshold) {
        return getItem().getNearDuplicates(threshold);
    }

    @Override
    public Collection<Item> getChainedNearDuplicates(float threshold) {
        return getItem().getChainedNearDuplicates(threshold);
    }

    @Override
    public float resemblanceTo(Item other) {
        return getItem().resemblanceTo(other);
    }

    /**
     * Passes the IOException through to the caller, as the other throwing delegates below do.
     */
    @Override
    public Set<String> getShingles() throws IOException {
        return getItem().getShingles();
    }

    @Override
    public Map<String, Boolean> getClusterPivots() {
        return getItem().getClusterPivots();
    }

    @Override
    public Map<String, Float> getClusterPivotResemblances() {
        return getItem().getClusterPivotResemblances();
    }

    @Override
    public Map<String, String> getClusterEndpointStatus(Locale locale) {
        return getItem().getClusterEndpointStatus(locale);
    }

    @Override
    public Map<String, String> getClusterEndpointStatus() {
        return getItem().getClusterEndpointStatus();
    }

    @Override
    public Map<String, String> getClusterBranchIDs() {
        return getItem().getClusterBranchIDs();
    }

    @Override
    public Map<String, String> getClusterThreadIndexes() {
        return getItem().getClusterThreadIndexes();
    }

    @Override
    public List<Item> getThreadItems() {
        return getItem().getThreadItems();
    }

    @Override
    public DateTime getDate() {
        return getItem().getDate();
    }

    @Override
    public ItemCustomMetadataMap getCustomMetadata() {
        return getItem().getCustomMetadata();
    }

    @Override
    public Map<String, Object> getEvidenceMetadata() {
        return getItem().getEvidenceMetadata();
    }

    @Override
    public DigestCollection getDigests() {
        return getItem().getDigests();
    }

    @Override
    public Double getShannonEntropy() {
        return getItem().getShannonEntropy();
    }

    @Override
    public String getSSDeepFuzzyHash() {
        return getItem().getSSDeepFuzzyHash();
    }

    @Override
    public String getPhotoDNARobustHash() {
        return getItem().getPhotoDNARobustHash();
    }

    @Override
    public Collection<Item> getFuzzyHashMatches(int threshold) {
        return getItem().getFuzzyHashMatches(threshold);
    }

    @Override
    public Collection<Item> getFuzzyHashMatches(int threshold, int limit) {
        return getItem().getFuzzyHashMatches(threshold, limit);
    }

    @Override
    public int getFuzzyHashScore(Item other) {
        return getItem().getFuzzyHashScore(other);
    }

    @Override
    public Text getTextObject() {
        return getItem().getTextObject();
    }

    @Override
    @Deprecated
    public boolean isThumbnailStored() {
        return getItem().isThumbnailStored();
    }

    @Override
    public Image getThumbnail() {
        return getItem().getThumbnail();
    }

    @Override
    public void generateThumbnail(int size) throws Exception {
        getItem().generateThumbnail(size);
    }

    @Override
    public ImageAnalysis getImageAnalysis() {
        return getItem().getImageAnalysis();
    }

    @Override
    public List<Highlight> getHighlights(String query, Set<String> fields) throws IOException {
        return getItem().getHighlights(query, fields);
    }

    @Override
    public List<TokenInfo> tokenise(String text) {
        return getItem().tokenise(text);
    }

    @Override
    public Binary getBinary() {
        return getItem().getBinary();
    }

    @Override
    public SourceItem getSourceItem() throws IOException {
        return getItem().getSourceItem();
    }

    @Override
    public <R> R withSourceItem(Function<SourceItem, R> action) throws IOException {
        return getItem().withSourceItem(action);
    }

    @Override
    public Set<String> getTags() {
        return getItem().getTags();
    }

    @Override
    public boolean addTag(String tag) {
        return getItem().addTag(tag);
    }

    @Override
    public boolean removeTag(String tag) {
        return getItem().removeTag(tag);
    }

    @Override
    public String getComment() {
        return getItem().getComment();
    }

    @Override
    public void setComment(String comment) {
        getItem().setComment(comment);
    }

    @Override
    public void appendComment(String comment) {
        getItem().appendComment(comment);
    }

    @Override
    public String getExclusion() {
        return getItem().getExclusion();
    }

    @Override
    public boolean isExcluded() {
        return getItem().isExcluded();
    }

    @Override
    public boolean isIncluded() {
        return getItem().isIncluded();
    }

    @Override
    public void exclude(String reason) {
        getItem().exclude(reason);
    }

    @Override
    public void include() {
        getItem().include();
    }

    @Override
    public String getCustodian() {
        return getItem().getCustodian();
    }

    @Override
    public void assignCustodian(String custodian) {
        getItem().assignCustodian(custodian);
    }

    @Override
    public void unassignCustodian() {
        getItem().unassignCustodian();
    }

    @Override
    public Set<String> getDuplicateCustodianSet() {
        return getItem().getDuplicateCustodianSet();
    }

    @Override
    public Set<String> getNearDuplicateCustodianSet(float threshold) {
        return getItem().getNearDuplicateCustodianSet(threshold);
    }

    @Override
    public Set<String> getChainedNearDuplicateCustodianSet(float threshold) {
        return getItem().getChainedNearDuplicateCustodianSet(threshold);
    }

    @Override
    public long getAuditedSize() {
        return getItem().getAuditedSize();
    }

    @Override
    public boolean isAudited() {
        return getItem().isAudited();
    }

    @Override
    public String getItemCategory() {
        return getItem().getItemCategory();
    }

    /**
     * Unlike the no-argument getEntities, this one queries a single type and lets IOException
     * reach the caller unwrapped.
     */
    @Override
    public Set<String> getEntities(String type) throws IOException {
        return getItem().getEntities(type);
    }

    @Override
    public String getOriginalExtension() {
        return getItem().getOriginalExtension();
    }

    @Override
    public String getCorrectedExtension() {
        return getItem().getCorrectedExtension();
    }

    @Override
    public MutablePrintedImage getPrintedImage() {
        return getItem().getPrintedImage();
    }

    @Override
    public Iterable<HistoryEvent> getHistory() {
        return getItem().getHistory();
    }

    @Override
    public void modify(ItemModifierCallback callback) throws IOException {
        getItem().modify(callback);
    }

    @Override
    public void removeItemAndDescendants() throws IOException {
        getItem().removeItemAndDescendants();
    }

    @Override
    public String getLanguage() {
        return getItem().getLanguage();
    }

    @Override
    public Set<ItemSet> getItemSets() {
        return getItem().getItemSets();
    }

    @Override
    public Set<ItemSet> getItemSetsAsOriginal() {
        return getItem().getItemSetsAsOriginal();
    }

    @Override
    public Set<ItemSet> getItemSetsAsDuplicate() {
        return getItem().getItemSetsAsDuplicate();
    }

    @Override
    public String getUri() {
        return getItem().getUri();
    }

    @Override
    public Item getRoot() {
        return getItem().getRoot();
    }

    @Override
    public String getRootUri() {
        return getItem().getRootUri();
    }

    @Override
    public BatchLoadDetails getBatchLoadDetails() {
        return getItem().getBatchLoadDetails();
    }

    @Override
    public Map<String, Object> getFamilyStats() {
        return getItem().getFamilyStats();
    }

    @Override
    public Collection<Item> getNearbyItems(double radius) {
        return getItem().getNearbyItems(radius);
    }

    @Override
    public <T> T revealDecryptionPassword(Function<char[], T> action) {
        return getItem().revealDecryptionPassword(action);
    }

    /**
     * An overload of equals, not the Object one, so Java picks it by the argument's static type. A
     * wrapper passed as an Item lands here and is compared with item.equals(wrapper), which
     * depends on Item's own equals.
     */
    @Override
    public boolean equals(Item other) {
        return getItem().equals(other);
    }

    @Override
    public String getCaseId() {
        return getItem().getCaseId();
    }

    @Override
    public String getCaseName() {
        return getItem().getCaseName();
    }

    @Override
    public Set<ProductionSetItem> getProductionSetItems() {
        return getItem().getProductionSetItems();
    }

    @Override
    public Set<MarkupSet> getMarkupSets() {
        return getItem().getMarkupSets();
    }

    @Override
    public Set<DetectedFace> getDetectedFaces() {
        return getItem().getDetectedFaces();
    }

    @Override
    public Item getLinkedItem() {
        return getItem().getLinkedItem();
    }

    @Override
    public void validateSourceItemExistence() throws SourceItemNotFoundException {
        getItem().validateSourceItemExistence();
    }

    @Override
    public String getName() {
        return getItem().getName();
    }

    @Override
    public String getLocalisedName() {
        return getItem().getLocalisedName();
    }

    @Override
    public String getLocalisedName(Locale locale) {
        return getItem().getLocalisedName(locale);
    }

    @Override
    public List<String> getPathNames() {
        return getItem().getPathNames();
    }

    @Override
    public List<String> getLocalisedPathNames() {
        return getItem().getLocalisedPathNames();
    }

    @Override
    public List<String> getLocalisedPathNames(Locale locale) {
        return getItem().getLocalisedPathNames(locale);
    }

    @Override
    public ItemType getType() {
        return getItem().getType();
    }

    @Override
    public Long getFileSize() {
        return getItem().getFileSize();
    }

    @Override
    public boolean isFileData() {
        return getItem().isFileData();
    }

    @Override
    public boolean isDeleted() {
        return getItem().isDeleted();
    }

    @Override
    public boolean isEncrypted() {
        return getItem().isEncrypted();
    }

    @Override
    public boolean isKind(String kind) {
        return getItem().isKind(kind);
    }

    @Override
    public ItemKind getKind() {
        return getItem().getKind();
    }

    /**
     * Raw properties with their original keys, which getFileCreated, getFileAccessed and
     * getFileModified read directly; getNormalisedProperties re-keys a sorted copy of this map.
     */
    @Override
    public Map<String, Object> getProperties() {
        return getItem().getProperties();
    }

    @Override
    public String getId() {
        return getItem().getId();
    }

    @Override
    public List<String> getPathIds() {
        return getItem().getPathIds();
    }

    @Override
    public Item getParent() {
        return getItem().getParent();
    }

    @Override
    public Iterable<String> getChildIds() {
        return getItem().getChildIds();
    }

    @Override
    public Item findChildById(String id) {
        return getItem().findChildById(id);
    }

    @Override
    public List<Item> getPath() {
        return getItem().getPath();
    }

    @Override
    public boolean matchesSearch(String query) {
        return getItem().matchesSearch(query);
    }

    interface ExcludedMethods {
        Communication getCommunication();
    }
}
