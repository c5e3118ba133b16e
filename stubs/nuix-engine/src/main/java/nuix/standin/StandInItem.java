// Stand-in for the document engine API (a host program not available here): an item of a case.
package nuix.standin;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import nuix.BatchLoadDetails;
import nuix.Binary;
import nuix.BinaryData;
import nuix.Communication;
import nuix.DetectedFace;
import nuix.DigestCollection;
import nuix.Highlight;
import nuix.HistoryEvent;
import nuix.Image;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ItemKind;
import nuix.ItemModifier;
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
 * An item held in memory by its case; its data lives in {@link CaseData.ItemData} and is written
 * with the case. Parent and children come from the case's tree.
 */
public class StandInItem implements Item {
    private final StandInCase owner;
    final CaseData.ItemData data;

    StandInItem(StandInCase owner, CaseData.ItemData data) {
        this.owner = owner;
        this.data = data;
    }

    StandInCase owner() {
        return owner;
    }

    static UnsupportedOperationException notStoodIn(String what) {
        return new UnsupportedOperationException(what + " is not provided by the document engine stand-in");
    }

    @Override
    public List<Item> getChildren() {
        return new ArrayList<>(owner.childrenOf(data.guid));
    }

    @Override
    public List<Item> getDescendants() {
        List<Item> result = new ArrayList<>();
        for (Item child : getChildren()) {
            result.add(child);
            result.addAll(child.getDescendants());
        }
        return result;
    }

    @Override
    public String getGuid() {
        return data.guid;
    }

    @Override
    public List<String> getPathGuids() {
        return getPath().stream().map(Item::getGuid).collect(Collectors.toList());
    }

    @Override
    public Item getTopLevelItem() {
        for (Item pathItem : getPath()) {
            if (!pathItem.isKind("container")) {
                return pathItem;
            }
        }
        return null;
    }

    @Override
    public DateTime getTopLevelItemDate() {
        Item topLevel = getTopLevelItem();
        return topLevel == null ? null : topLevel.getDate();
    }

    @Override
    public boolean isTopLevel() {
        return getTopLevelItem() == this;
    }

    @Override
    public boolean isLooseFile() {
        return data.physicalFile && isTopLevel();
    }

    @Override
    public boolean isPhysicalFile() {
        return data.physicalFile;
    }

    /**
     * Always false in this stub; the Nuix engine reports items whose processing failed as
     * poisoned.
     */
    @Override
    public boolean isPoisoned() {
        return false;
    }

    @Override
    public List<Item> getFamily() {
        Item topLevel = getTopLevelItem();
        if (topLevel == null) {
            return Collections.emptyList();
        }
        List<Item> family = new ArrayList<>();
        family.add(topLevel);
        family.addAll(topLevel.getDescendants());
        return family;
    }

    @Override
    public TreePosition getPosition() {
        List<Integer> indexes = new ArrayList<>();
        StandInItem current = this;
        while (current != null) {
            StandInItem parent = (StandInItem) current.getParent();
            List<StandInItem> siblings = parent == null ? owner.rootItemsOf() : owner.childrenOf(parent.data.guid);
            indexes.add(0, siblings.indexOf(current) + 1);
            current = parent;
        }
        return new StandInTreePosition(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public List<Item> getDuplicates() {
        if (data.md5 == null) {
            return Collections.emptyList();
        }
        return owner.allItems().stream()
                .filter(other -> other != this && data.md5.equals(other.data.md5))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<Item> getNearDuplicates(float threshold) {
        return owner.allItems().stream()
                .filter(other -> other != this && other.data.text != null && resemblanceTo(other) >= threshold)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<Item> getChainedNearDuplicates(float threshold) {
        Set<Item> found = new LinkedHashSet<>();
        List<Item> pending = new ArrayList<>(getNearDuplicates(threshold));
        while (!pending.isEmpty()) {
            Item next = pending.remove(0);
            if (next != this && found.add(next)) {
                pending.addAll(next.getNearDuplicates(threshold));
            }
        }
        return found;
    }

    @Override
    public float resemblanceTo(Item other) {
        Set<String> mine = shingles();
        Set<String> theirs = ((StandInItem) other).shingles();
        if (mine.isEmpty() && theirs.isEmpty()) {
            return 0f;
        }
        Set<String> common = new HashSet<>(mine);
        common.retainAll(theirs);
        Set<String> all = new HashSet<>(mine);
        all.addAll(theirs);
        return (float) common.size() / all.size();
    }

    private Set<String> shingles() {
        Set<String> result = new LinkedHashSet<>();
        if (data.text == null) {
            return result;
        }
        List<String> words = QueryMatcher.words(data.text);
        for (int i = 0; i + 3 <= words.size(); i++) {
            result.add(String.join(" ", words.subList(i, i + 3)));
        }
        if (result.isEmpty() && !words.isEmpty()) {
            result.add(String.join(" ", words));
        }
        return result;
    }

    /**
     * Items whose text is at least as similar to this item's text as the threshold: the cosine of
     * their word count vectors (the stand-in's semantic index is the text's words).
     */
    @Override
    public Collection<Item> semanticallySimilarItems(float threshold) {
        Map<String, Long> mine = wordCounts(data.text);
        List<Item> similar = new ArrayList<>();
        for (StandInItem other : owner.allItems()) {
            Map<String, Long> theirs = wordCounts(other.data.text);
            if (other == this || mine.isEmpty() || theirs.isEmpty()) {
                continue;
            }
            double dot = mine.entrySet().stream().mapToDouble(e -> e.getValue() * theirs.getOrDefault(e.getKey(), 0L)).sum();
            double norms = Math.sqrt(mine.values().stream().mapToDouble(v -> v * v).sum() * theirs.values().stream().mapToDouble(v -> v * v).sum());
            if (dot / norms >= threshold) {
                similar.add(other);
            }
        }
        return similar;
    }

    private static Map<String, Long> wordCounts(String text) {
        return text == null ? Map.of() : QueryMatcher.words(text).stream().collect(Collectors.groupingBy(w -> w, Collectors.counting()));
    }

    @Override
    public Set<String> getShingles() throws IOException {
        return shingles();
    }

    /** Per cluster holding the item (key: run name, '-', cluster id): whether it is the pivot. */
    @Override
    public Map<String, Boolean> getClusterPivots() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        StandInClusterRun.collect(this, result, (cluster, position) -> position == 0);
        return result;
    }

    @Override
    public Map<String, Float> getClusterPivotResemblances() {
        Map<String, Float> result = new LinkedHashMap<>();
        StandInClusterRun.collect(this, result, (cluster, position) -> {
            Item pivot = owner.item(cluster.get(0));
            return pivot == null ? 0f : position == 0 ? 1f : resemblanceTo(pivot);
        });
        return result;
    }

    @Override
    public Map<String, String> getClusterEndpointStatus(Locale locale) {
        return getClusterEndpointStatus();
    }

    @Override
    public Map<String, String> getClusterEndpointStatus() {
        Map<String, String> result = new LinkedHashMap<>();
        StandInClusterRun.collect(this, result, (cluster, position) -> StandInClusterRun.endpointStatus(owner, cluster, position));
        return result;
    }

    @Override
    public Map<String, String> getClusterBranchIDs() {
        Map<String, String> result = new LinkedHashMap<>();
        StandInClusterRun.collect(this, result, (cluster, position) -> cluster.get(0));
        return result;
    }

    @Override
    public Map<String, String> getClusterThreadIndexes() {
        Map<String, String> result = new LinkedHashMap<>();
        StandInClusterRun.collect(this, result, (cluster, position) -> Integer.toString(position + 1));
        return result;
    }

    /** The emails of the case with the same subject, "Re:" and "Fw:" left out, in date order. */
    @Override
    public List<Item> getThreadItems() {
        String subject = StandInCommunication.subject(this);
        if (subject == null) {
            return new ArrayList<>();
        }
        return owner.allItems().stream().filter(other -> subject.equals(StandInCommunication.subject(other)))
                .sorted(java.util.Comparator.comparing(other -> other.data.date == null ? 0L : other.data.date))
                .collect(Collectors.toList());
    }

    @Override
    public DateTime getDate() {
        return data.date == null ? null : new DateTime(data.date);
    }

    @Override
    public ItemCustomMetadataMap getCustomMetadata() {
        return new StandInCustomMetadataMap(owner, data.customMetadata);
    }

    @Override
    public Map<String, Object> getEvidenceMetadata() {
        return TypedValue.fromTyped(data.evidenceMetadata);
    }

    @Override
    public DigestCollection getDigests() {
        return new StandInDigests(data.md5, data.fileSize);
    }

    /** Bits per byte of the item's source file; null without one. */
    @Override
    public Double getShannonEntropy() {
        try {
            if (data.sourcePath == null || !Files.isRegularFile(Paths.get(data.sourcePath))) {
                return null;
            }
            byte[] content = Files.readAllBytes(Paths.get(data.sourcePath));
            long[] counts = new long[256];
            for (byte b : content) {
                counts[b & 0xff]++;
            }
            double entropy = 0;
            for (long count : counts) {
                if (count > 0) {
                    double p = (double) count / content.length;
                    entropy -= p * Math.log(p) / Math.log(2);
                }
            }
            return entropy;
        } catch (IOException e) {
            return null;
        }
    }

    /** The stand-in computes no fuzzy or robust image hashes: items have none and match nothing. */
    @Override
    public String getSSDeepFuzzyHash() {
        return null;
    }

    @Override
    public String getPhotoDNARobustHash() {
        return null;
    }

    @Override
    public Collection<Item> getFuzzyHashMatches(int threshold) {
        return new ArrayList<>();
    }

    @Override
    public Collection<Item> getFuzzyHashMatches(int threshold, int limit) {
        return new ArrayList<>();
    }

    @Override
    public int getFuzzyHashScore(Item other) {
        return 0;
    }

    @Override
    public Text getTextObject() {
        return new StandInText(data.text);
    }

    @Override
    public boolean isThumbnailStored() {
        return false;
    }

    /** The stand-in makes no thumbnails and no image analysis: there are none to get. */
    @Override
    public Image getThumbnail() {
        return null;
    }

    @Override
    public void generateThumbnail(int size) throws Exception {
    }

    @Override
    public ImageAnalysis getImageAnalysis() {
        return null;
    }

    /** One highlight for each word of the item's text that the query's terms match. */
    @Override
    public List<Highlight> getHighlights(String query, Set<String> fields) throws IOException {
        List<Highlight> highlights = new ArrayList<>();
        List<String> words = data.text == null ? List.of() : QueryMatcher.words(data.text);
        if (words.isEmpty()) {
            return highlights;
        }
        QueryMatcher matcher = QueryMatcher.parse(query, owner);
        for (String word : words) {
            CaseData.ItemData single = new CaseData.ItemData();
            single.text = word;
            single.name = "";
            if (matcher.matches(new StandInItem(owner, single))) {
                highlights.add(new Highlight() {
                });
            }
        }
        return highlights;
    }

    /** One token for each word of the text. */
    @Override
    public List<TokenInfo> tokenise(String text) {
        List<TokenInfo> tokens = new ArrayList<>();
        for (String word : QueryMatcher.words(text == null ? "" : text)) {
            tokens.add(new TokenInfo() {
            });
        }
        return tokens;
    }

    @Override
    public Binary getBinary() {
        return new StandInBinary(data.sourcePath);
    }

    /** The item's source file, as its source item. */
    @Override
    public SourceItem getSourceItem() throws IOException {
        try {
            validateSourceItemExistence();
        } catch (SourceItemNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        }
        return new SourceItem() {
        };
    }

    @Override
    public <R> R withSourceItem(Function<SourceItem, R> action) throws IOException {
        return action.apply(getSourceItem());
    }

    @Override
    public Set<String> getTags() {
        return new LinkedHashSet<>(data.tags);
    }

    @Override
    public boolean addTag(String tag) {
        boolean added;
        synchronized (owner) {
            owner.data.tags.add(tag);
            added = data.tags.add(tag);
        }
        owner.saveQuietly();
        return added;
    }

    @Override
    public boolean removeTag(String tag) {
        boolean removed;
        synchronized (owner) {
            removed = data.tags.remove(tag);
        }
        owner.saveQuietly();
        return removed;
    }

    @Override
    public String getComment() {
        return data.comment;
    }

    @Override
    public void setComment(String comment) {
        data.comment = comment;
        owner.saveQuietly();
    }

    @Override
    public void appendComment(String comment) {
        data.comment = data.comment == null ? comment : data.comment + comment;
        owner.saveQuietly();
    }

    @Override
    public String getExclusion() {
        return data.exclusion;
    }

    @Override
    public boolean isExcluded() {
        return data.exclusion != null;
    }

    @Override
    public boolean isIncluded() {
        return data.exclusion == null;
    }

    @Override
    public void exclude(String reason) {
        data.exclusion = reason;
        owner.saveQuietly();
    }

    @Override
    public void include() {
        data.exclusion = null;
        owner.saveQuietly();
    }

    @Override
    public String getCustodian() {
        return data.custodian;
    }

    @Override
    public void assignCustodian(String custodian) {
        data.custodian = custodian;
        owner.saveQuietly();
    }

    @Override
    public void unassignCustodian() {
        data.custodian = null;
        owner.saveQuietly();
    }

    @Override
    public Set<String> getDuplicateCustodianSet() {
        Set<String> custodians = new LinkedHashSet<>();
        for (Item duplicate : getDuplicates()) {
            if (duplicate.getCustodian() != null) {
                custodians.add(duplicate.getCustodian());
            }
        }
        return custodians;
    }

    @Override
    public Set<String> getNearDuplicateCustodianSet(float threshold) {
        return getNearDuplicates(threshold).stream().map(Item::getCustodian).filter(c -> c != null)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<String> getChainedNearDuplicateCustodianSet(float threshold) {
        return getChainedNearDuplicates(threshold).stream().map(Item::getCustodian).filter(c -> c != null)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public long getAuditedSize() {
        return data.auditedSize;
    }

    @Override
    public boolean isAudited() {
        return !isKind("container");
    }

    @Override
    public String getItemCategory() {
        return getKind().getName();
    }

    @Override
    public Set<String> getEntities(String type) throws IOException {
        List<String> values = data.entities.get(type);
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    @Override
    public Map<String, Set<String>> getAllEntitiesByType() {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        data.entities.forEach((type, values) -> result.put(type, new LinkedHashSet<>(values)));
        return result;
    }

    @Override
    public String getOriginalExtension() {
        int dot = data.name.lastIndexOf('.');
        return dot < 0 ? null : data.name.substring(dot + 1);
    }

    @Override
    public String getCorrectedExtension() {
        String preferred = getType().getPreferredExtension();
        return preferred != null ? preferred : getOriginalExtension();
    }

    @Override
    public MutablePrintedImage getPrintedImage() {
        return new StandInPrintedImage(this);
    }

    @Override
    public Iterable<HistoryEvent> getHistory() {
        return owner.historyOf(this);
    }

    @Override
    public void modify(ItemModifierCallback callback) throws IOException {
        callback.execute(new Modifier());
        owner.save();
    }

    @Override
    public void removeItemAndDescendants() throws IOException {
        owner.remove(this);
    }

    /**
     * Always null in this stub; the Nuix engine gives the language it detected in the item's text.
     */
    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public Set<ItemSet> getItemSets() {
        return owner.itemSetsOf(this, true, true);
    }

    @Override
    public Set<ItemSet> getItemSetsAsOriginal() {
        return owner.itemSetsOf(this, true, false);
    }

    @Override
    public Set<ItemSet> getItemSetsAsDuplicate() {
        return owner.itemSetsOf(this, false, true);
    }

    @Override
    public String getUri() {
        return data.sourcePath == null ? null : Paths.get(data.sourcePath).toUri().toString();
    }

    @Override
    public Item getRoot() {
        return getPath().get(0);
    }

    @Override
    public String getRootUri() {
        return getRoot().getUri();
    }

    @Override
    public BatchLoadDetails getBatchLoadDetails() {
        return owner.batchLoad(data.batchId);
    }

    @Override
    public Map<String, Object> getFamilyStats() {
        List<Item> family = getFamily();
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("familySize", family.size());
        stats.put("auditedSize", family.stream().mapToLong(Item::getAuditedSize).sum());
        return stats;
    }

    /** Items carry no location, so none is nearby. */
    @Override
    public Collection<Item> getNearbyItems(double radius) {
        return new ArrayList<>();
    }

    /** Items are not encrypted, so the action gets no password (null). */
    @Override
    public <T> T revealDecryptionPassword(Function<char[], T> action) {
        return action.apply(null);
    }

    @Override
    public boolean equals(Item other) {
        return other != null && data.guid.equals(other.getGuid());
    }

    @Override
    public String getCaseId() {
        return owner.getGuid();
    }

    @Override
    public String getCaseName() {
        return owner.getName();
    }

    @Override
    public Set<ProductionSetItem> getProductionSetItems() {
        return owner.productionSetItemsOf(this);
    }

    /**
     * Always empty in this stub, whereas the Nuix engine returns the markup sets that hold the
     * item.
     */
    @Override
    public Set<MarkupSet> getMarkupSets() {
        return Collections.emptySet();
    }

    /** The stand-in detects no faces. */
    @Override
    public Set<DetectedFace> getDetectedFaces() {
        return new LinkedHashSet<>();
    }

    @Override
    public Item getLinkedItem() {
        return null;
    }

    @Override
    public void validateSourceItemExistence() throws SourceItemNotFoundException {
        if (data.sourcePath == null || !Files.exists(Paths.get(data.sourcePath))) {
            throw new SourceItemNotFoundException("Source of item " + data.guid + " not found: " + data.sourcePath);
        }
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public String getLocalisedName() {
        return data.name;
    }

    @Override
    public String getLocalisedName(Locale locale) {
        return data.name;
    }

    @Override
    public List<String> getPathNames() {
        return getPath().stream().map(Item::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> getLocalisedPathNames() {
        return getPathNames();
    }

    @Override
    public List<String> getLocalisedPathNames(Locale locale) {
        return getPathNames();
    }

    @Override
    public ItemType getType() {
        return FileTypes.forMimeType(data.mimeType);
    }

    @Override
    public Long getFileSize() {
        return data.fileSize;
    }

    @Override
    public boolean isFileData() {
        return data.physicalFile;
    }

    /**
     * Always false in this stub; the Nuix engine reports items recovered as deleted.
     */
    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * Always false in this stub; the Nuix engine reports password-protected or encrypted items as
     * encrypted.
     */
    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isKind(String kind) {
        return getKind().getName().equalsIgnoreCase(kind);
    }

    @Override
    public ItemKind getKind() {
        return getType().getKind();
    }

    @Override
    public Map<String, Object> getProperties() {
        return TypedValue.fromTyped(data.properties);
    }

    @Override
    public String getId() {
        return data.guid;
    }

    @Override
    public List<String> getPathIds() {
        return getPathGuids();
    }

    @Override
    public Item getParent() {
        return data.parentGuid == null ? null : owner.item(data.parentGuid);
    }

    @Override
    public Iterable<String> getChildIds() {
        return getChildren().stream().map(Item::getGuid).collect(Collectors.toList());
    }

    @Override
    public Item findChildById(String id) {
        return getChildren().stream().filter(child -> child.getGuid().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<Item> getPath() {
        List<Item> path = new ArrayList<>();
        Item current = this;
        while (current != null) {
            path.add(0, current);
            current = current.getParent();
        }
        return path;
    }

    @Override
    public boolean matchesSearch(String query) {
        try {
            return QueryMatcher.parse(query, owner).matches(this);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Emails have one, read from the headers of their text. */
    @Override
    public Communication getCommunication() {
        return isKind("email") && data.text != null ? StandInCommunication.of(data.text) : null;
    }

    @Override
    public String toString() {
        return data.name + " (" + data.guid + ")";
    }

    private class Modifier implements ItemModifier {
        @Override
        public void addEntity(String type, String value) {
            List<String> values = data.entities.computeIfAbsent(type, k -> new ArrayList<>());
            if (!values.contains(value)) {
                values.add(value);
            }
        }

        @Override
        public void removeEntitiesOfType(String type) {
            data.entities.remove(type);
        }

        @Override
        public void replaceText(String text) {
            data.text = text;
        }

        @Override
        public void replaceTextFromFile(java.io.File file, java.nio.charset.Charset charset) {
            try {
                data.text = new String(Files.readAllBytes(file.toPath()), charset);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    static final class StandInText implements Text {
        private final String text;

        StandInText(String text) {
            this.text = text;
        }

        @Override
        public boolean isAvailable() {
            return text != null;
        }

        @Override
        public Reader getReader() {
            return new StringReader(text == null ? "" : text);
        }

        /** The text is kept in the case data, not in a file of its own. */
        @Override
        public boolean isStored() {
            return false;
        }

        @Override
        public Path getStoredPath() {
            return null;
        }

        @Override
        public <T> T usingText(TextCallback<T> callback) throws IOException {
            try (Reader reader = getReader()) {
                return callback.apply(reader);
            }
        }

        @Override
        public int length() {
            return toString().length();
        }

        @Override
        public char charAt(int index) {
            return toString().charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return toString().subSequence(start, end);
        }

        @Override
        public String toString() {
            return text == null ? "" : text;
        }
    }

    static final class StandInDigests implements DigestCollection {
        private final String md5;
        private final Long size;

        StandInDigests(String md5, Long size) {
            this.md5 = md5;
            this.size = size;
        }

        @Override
        public Long getInputSize() {
            return size;
        }

        @Override
        public String getMd5() {
            return md5;
        }
    }

    static final class StandInBinary implements Binary {
        private final String sourcePath;

        StandInBinary(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        @Override
        public BinaryData getBinaryData() {
            return new BinaryData() {
                @Override
                public void copyTo(Path path) throws IOException {
                    Files.copy(source(), path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }

                @Override
                public java.io.InputStream getInputStream() throws IOException {
                    return Files.newInputStream(source());
                }
            };
        }

        private Path source() throws IOException {
            if (sourcePath == null) {
                throw new IOException("Item has no binary");
            }
            return Paths.get(sourcePath);
        }

        @Override
        public Path getStoredPath() {
            return sourcePath == null ? null : Paths.get(sourcePath);
        }

        @Override
        public boolean isStored() {
            return sourcePath != null && Files.exists(Paths.get(sourcePath));
        }
    }

    static final class StandInTreePosition implements TreePosition {
        private final int[] positions;

        StandInTreePosition(int[] positions) {
            this.positions = positions;
        }

        @Override
        public int[] toArray() {
            return positions.clone();
        }

        @Override
        public int compareTo(TreePosition other) {
            int[] theirs = other.toArray();
            for (int i = 0; i < Math.min(positions.length, theirs.length); i++) {
                if (positions[i] != theirs[i]) {
                    return Integer.compare(positions[i], theirs[i]);
                }
            }
            return Integer.compare(positions.length, theirs.length);
        }

        @Override
        public String toString() {
            return java.util.Arrays.stream(positions).mapToObj(Integer::toString).collect(Collectors.joining("-"));
        }
    }
}
