// Stand-in for the document engine API (a host program not available here): a case held in memory and kept in its folder.
package nuix.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import nuix.BatchLoadDetails;
import nuix.Case;
import nuix.CaseNotesStore;
import nuix.CaseStatistics;
import nuix.ClusterRun;
import nuix.CustomMetadataMap;
import nuix.DateRange;
import nuix.DuplicateCaseException;
import nuix.HistoryEvent;
import nuix.Item;
import nuix.ItemSet;
import nuix.MetadataItem;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.User;
import nuix.profile.ImagingProfileBuilder;
import nuix.profile.MetadataProfileStore;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

import org.joda.time.DateTime;

/**
 * A case: its items and annotations are held in memory and written as plain JSON to
 * {@code case.json} in the case folder after each change. A small {@code case.fbi2} descriptor
 * (guid, creation date, case type, sub-cases) is written next to it for readers of case folders.
 */
public class StandInCase implements Case {
    static final String DATA_FILE = "case.json";
    static final String DESCRIPTOR_FILE = "case.fbi2";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    final File location;
    final CaseData data;
    final String user;
    private final Map<String, StandInItem> items = new LinkedHashMap<>();
    private final Map<String, List<StandInItem>> children = new LinkedHashMap<>();
    private final List<StandInItem> roots = new ArrayList<>();
    private boolean closed;

    StandInCase(File location, CaseData data, String user) {
        this.location = location;
        this.data = data;
        this.user = user;
        for (CaseData.ItemData itemData : data.items) {
            index(new StandInItem(this, itemData));
        }
    }

    static StandInCase create(File directory, Map<String, Object> options, String user) throws IOException {
        if (new File(directory, DATA_FILE).exists()) {
            throw new DuplicateCaseException("A case already exists at " + directory.getAbsolutePath());
        }
        Files.createDirectories(directory.toPath().resolve("Stores/User Data/Metadata Profiles"));
        CaseData data = new CaseData();
        data.guid = UUID.randomUUID().toString().replace("-", "");
        data.name = options != null && options.get("name") != null ? options.get("name").toString() : directory.getName();
        data.description = options != null && options.get("description") != null ? options.get("description").toString() : null;
        data.investigator = options != null && options.get("investigator") != null ? options.get("investigator").toString() : null;
        data.created = System.currentTimeMillis();
        data.investigationTimeZone = java.util.TimeZone.getDefault().getID();
        boolean compound = options != null && Boolean.TRUE.equals(options.get("compound"));
        StandInCase nuixCase = compound ? new StandInCompoundCase(directory, data, user) : new StandInSimpleCase(directory, data, user);
        nuixCase.recordEvent("openSession", Collections.emptyList(), Collections.emptyMap());
        nuixCase.save();
        return nuixCase;
    }

    static StandInCase open(File directory, String user) throws IOException {
        File dataFile = new File(directory, DATA_FILE);
        if (!dataFile.isFile()) {
            throw new IOException("No case found at " + directory.getAbsolutePath());
        }
        CaseData data = GSON.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), CaseData.class);
        boolean compound = isCompoundDescriptor(new File(directory, DESCRIPTOR_FILE));
        StandInCase nuixCase = compound ? new StandInCompoundCase(directory, data, user) : new StandInSimpleCase(directory, data, user);
        nuixCase.recordEvent("openSession", Collections.emptyList(), Collections.emptyMap());
        nuixCase.save();
        return nuixCase;
    }

    private static boolean isCompoundDescriptor(File descriptor) throws IOException {
        return descriptor.isFile()
                && new String(Files.readAllBytes(descriptor.toPath()), StandardCharsets.UTF_8).contains("<caseType>COMPOUND</caseType>");
    }

    // ---- item tree ----

    private void index(StandInItem item) {
        items.put(item.data.guid, item);
        if (item.data.parentGuid == null) {
            roots.add(item);
        } else {
            children.computeIfAbsent(item.data.parentGuid, k -> new ArrayList<>()).add(item);
        }
    }

    synchronized StandInItem addItem(CaseData.ItemData itemData) {
        data.items.add(itemData);
        StandInItem item = new StandInItem(this, itemData);
        index(item);
        return item;
    }

    synchronized void remove(StandInItem item) throws IOException {
        for (Item child : item.getChildren()) {
            remove((StandInItem) child);
        }
        items.remove(item.data.guid);
        data.items.remove(item.data);
        roots.remove(item);
        if (item.data.parentGuid != null) {
            children.getOrDefault(item.data.parentGuid, new ArrayList<>()).remove(item);
        }
        save();
    }

    StandInItem item(String guid) {
        return items.get(guid);
    }

    synchronized List<StandInItem> childrenOf(String guid) {
        return new ArrayList<>(children.getOrDefault(guid, Collections.emptyList()));
    }

    synchronized List<StandInItem> rootItemsOf() {
        return new ArrayList<>(roots);
    }

    /** All items searchable in this case, in tree order. */
    synchronized List<StandInItem> allItems() {
        List<StandInItem> result = new ArrayList<>();
        for (StandInItem root : roots) {
            addInTreeOrder(root, result);
        }
        return result;
    }

    private void addInTreeOrder(StandInItem item, List<StandInItem> result) {
        result.add(item);
        for (StandInItem child : children.getOrDefault(item.data.guid, Collections.emptyList())) {
            addInTreeOrder(child, result);
        }
    }

    // ---- persistence ----

    synchronized void save() throws IOException {
        Path dataFile = location.toPath().resolve(DATA_FILE);
        Path temp = location.toPath().resolve(DATA_FILE + ".tmp");
        Files.write(temp, GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
        Files.move(temp, dataFile, StandardCopyOption.ATOMIC_MOVE);
        Files.write(location.toPath().resolve(DESCRIPTOR_FILE), descriptor().getBytes(StandardCharsets.UTF_8));
    }

    void saveQuietly() {
        try {
            save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String descriptor() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<case>\n  <metadata>\n");
        xml.append("    <guid>").append(data.guid).append("</guid>\n");
        xml.append("    <name>").append(escape(data.name)).append("</name>\n");
        xml.append("    <creation-date>").append(new DateTime(data.created)).append("</creation-date>\n");
        xml.append("    <caseType>").append(isCompound() ? "COMPOUND" : "SIMPLE").append("</caseType>\n");
        xml.append("    <saved-by-product name=\"Document engine stand-in\" version=\"").append(StandInEngine.engineVersion()).append("\"/>\n");
        xml.append("  </metadata>\n  <subcases>\n");
        for (String child : data.childCases) {
            xml.append("    <subcase location=\"").append(escape(child)).append("\"/>\n");
        }
        xml.append("  </subcases>\n</case>\n");
        return xml.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- history ----

    synchronized void recordEvent(String type, Collection<? extends Item> affected, Map<String, Object> details) {
        CaseData.HistoryData event = new CaseData.HistoryData();
        event.type = type;
        event.start = System.currentTimeMillis();
        event.end = event.start;
        event.user = user;
        event.details = TypedValue.toTyped(details);
        for (Item item : affected) {
            event.affectedGuids.add(item.getGuid());
        }
        data.history.add(event);
    }

    Iterable<HistoryEvent> historyOf(StandInItem item) {
        List<HistoryEvent> result = new ArrayList<>();
        for (CaseData.HistoryData event : new ArrayList<>(data.history)) {
            if (event.affectedGuids.contains(item.getGuid())) {
                result.add(new StandInHistoryEvent(event));
            }
        }
        return result;
    }

    @Override
    public Iterable<HistoryEvent> getHistory(Map<String, Object> options) throws IOException {
        Object type = options == null ? null : options.get("type");
        List<HistoryEvent> result = new ArrayList<>();
        for (CaseData.HistoryData event : new ArrayList<>(data.history)) {
            if (type == null || type.toString().equals(event.type)) {
                result.add(new StandInHistoryEvent(event));
            }
        }
        if (options != null && "start_date_descending".equals(options.get("order"))) {
            Collections.reverse(result);
        }
        return result;
    }

    final class StandInHistoryEvent implements HistoryEvent {
        private final CaseData.HistoryData event;

        StandInHistoryEvent(CaseData.HistoryData event) {
            this.event = event;
        }

        @Override
        public Set<Item> getAffectedItems() {
            return event.affectedGuids.stream().map(StandInCase.this::findItem).filter(i -> i != null)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public Map<String, Object> getDetails() {
            return TypedValue.fromTyped(event.details);
        }

        @Override
        public DateTime getEndDate() {
            return new DateTime(event.end);
        }

        @Override
        public DateTime getStartDate() {
            return new DateTime(event.start);
        }

        @Override
        public String getTypeString() {
            return event.type;
        }

        @Override
        public User getUser() {
            return event.user == null ? null : new User() {
                @Override
                public String getLongName() {
                    return event.user;
                }

                @Override
                public String toString() {
                    return event.user;
                }
            };
        }
    }

    /** An item of this case, or for a compound case of one of its child cases. */
    Item findItem(String guid) {
        StandInItem own = items.get(guid);
        if (own != null) {
            return own;
        }
        for (StandInItem item : allItems()) {
            if (item.data.guid.equals(guid)) {
                return item;
            }
        }
        return null;
    }

    // ---- search ----

    @Override
    public long count(String query) throws IOException {
        return searchUnsorted(query).size();
    }

    @Override
    public List<Item> search(String query) throws IOException {
        return new ArrayList<>(searchUnsorted(query));
    }

    @Override
    public List<Item> search(String query, Map<String, ?> options) throws IOException {
        List<Item> result = search(query);
        Object order = options == null ? null : options.get("order");
        if (order != null && order.toString().startsWith("top-level-item-date")) {
            Comparator<Item> byDate = Comparator.comparing(item -> {
                DateTime date = item.getTopLevelItemDate();
                return date == null ? Long.MIN_VALUE : date.getMillis();
            });
            if (order.toString().startsWith("top-level-item-date DESC")) {
                byDate = byDate.reversed();
            }
            result.sort(byDate);
        }
        return result;
    }

    @Override
    public Set<Item> searchUnsorted(String query) throws IOException {
        return searchUnsorted(query, null);
    }

    @Override
    public Set<Item> searchUnsorted(String query, Map<String, ?> options) throws IOException {
        checkOpen();
        QueryMatcher matcher = QueryMatcher.parse(query, this);
        Set<Item> result = new LinkedHashSet<>();
        for (StandInItem item : allItems()) {
            if (matcher.matches(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Case " + data.name + " is closed");
        }
    }

    /** Membership of an item in item sets, batches and production sets, as the query fields name them. */
    /** An item without MD5 digest, or the first item in case order with its digest. */
    boolean isOriginal(StandInItem item) {
        if (item.data.md5 == null) {
            return true;
        }
        for (StandInItem other : allItems()) {
            if (item.data.md5.equals(other.data.md5)) {
                return other.data.guid.equals(item.data.guid);
            }
        }
        return true;
    }

    boolean inSet(String field, String value, StandInItem item) {
        String guid = item.data.guid;
        switch (field) {
            case "production-set":
            case "production-set-guid":
                for (CaseData.ProductionSetData set : data.productionSets) {
                    if ((field.equals("production-set") ? set.name : set.guid).equalsIgnoreCase(value)) {
                        return set.itemGuids.contains(guid);
                    }
                }
                return false;
            case "item-set-batch":
                String[] parts = value.split(";");
                for (CaseData.ItemSetData set : data.itemSets) {
                    if (set.name.equals(parts[0])) {
                        for (CaseData.BatchData batch : set.batches) {
                            if (parts.length < 3 || batch.name.equals(parts[2])) {
                                boolean originals = parts.length < 2 || parts[1].equals("originals");
                                boolean duplicates = parts.length < 2 || parts[1].equals("duplicates");
                                if (originals && batch.originals.contains(guid) || duplicates && batch.duplicates.contains(guid)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            default:
                for (CaseData.ItemSetData set : data.itemSets) {
                    if (set.guid.equals(value) || set.name.equals(value)) {
                        for (CaseData.BatchData batch : set.batches) {
                            if (!field.equals("item-set-duplicates") && batch.originals.contains(guid)
                                    || !field.equals("item-set-originals") && batch.duplicates.contains(guid)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
        }
    }

    // ---- case properties ----

    @Override
    public String getGuid() {
        return data.guid;
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public File getLocation() {
        return location;
    }

    @Override
    public String getInvestigationTimeZone() {
        return data.investigationTimeZone;
    }

    @Override
    public void setInvestigationTimeZone(String timeZoneId) {
        data.investigationTimeZone = timeZoneId;
        saveQuietly();
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    /**
     * Runs the action, then saves the case. Only this process writes to the case, so there is no
     * lock to take; the action may use other threads that change the case.
     */
    @Override
    public void withWriteAccess(Runnable action) {
        action.run();
        saveQuietly();
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            saveQuietly();
            closed = true;
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public List<Item> getRootItems() {
        return new ArrayList<>(rootItemsOf());
    }

    @Override
    public CustomMetadataMap getCustomMetadata() {
        return new StandInCustomMetadataMap(this, data.customMetadata);
    }

    @Override
    public NavigableSet<String> getCustomMetadataFields(String mode) {
        // The mode argument is ignored here, so fields of every mode are listed, unlike the
        // engine, which filters by it.
        NavigableSet<String> fields = new TreeSet<>();
        for (StandInItem item : allItems()) {
            fields.addAll(item.data.customMetadata.keySet());
        }
        return fields;
    }

    @Override
    public CaseNotesStore getCaseNotesStore() {
        return new CaseNotesStore() {
            @Override
            public void addNote(String name, String author, String note) {
                // The author is dropped in this stub; only the note text is kept under its name.
                data.notes.put(name, note);
                saveQuietly();
            }

            @Override
            public String getNoteAsString(String name) {
                return data.notes.get(name);
            }
        };
    }

    // ---- tags, custodians, exclusions ----

    @Override
    public boolean createTag(String tag) {
        boolean created = data.tags.add(tag);
        saveQuietly();
        return created;
    }

    @Override
    public boolean deleteTag(String tag) {
        boolean deleted = data.tags.remove(tag);
        for (StandInItem item : allItems()) {
            deleted |= item.data.tags.remove(tag);
        }
        saveQuietly();
        return deleted;
    }

    @Override
    public void renameTag(String oldTag, String newTag) {
        if (data.tags.remove(oldTag)) {
            data.tags.add(newTag);
        }
        for (StandInItem item : allItems()) {
            if (item.data.tags.remove(oldTag)) {
                item.data.tags.add(newTag);
            }
        }
        saveQuietly();
    }

    @Override
    public Set<String> getAllTags() {
        Set<String> tags = new TreeSet<>(data.tags);
        for (StandInItem item : allItems()) {
            tags.addAll(item.data.tags);
        }
        return tags;
    }

    @Override
    public Set<String> getAllCustodians() {
        return allItems().stream().map(i -> i.data.custodian).filter(c -> c != null).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Set<String> getAllExclusions() {
        return allItems().stream().map(i -> i.data.exclusion).filter(e -> e != null).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Set<String> getAllEntityTypes() {
        Set<String> types = new TreeSet<>();
        for (StandInItem item : allItems()) {
            types.addAll(item.data.entities.keySet());
        }
        return types;
    }

    @Override
    public Set<String> getLanguages() {
        // Always empty in this stub, whereas the engine reports the languages found in the case.
        return Collections.emptySet();
    }

    // ---- batch loads ----

    @Override
    public List<BatchLoadDetails> getBatchLoads() {
        List<BatchLoadDetails> result = new ArrayList<>();
        for (CaseData.BatchLoadData batch : data.batchLoads) {
            result.add(new StandInBatchLoad(this, batch));
        }
        return result;
    }

    BatchLoadDetails batchLoad(String batchId) {
        for (CaseData.BatchLoadData batch : data.batchLoads) {
            if (batch.batchId.equals(batchId)) {
                return new StandInBatchLoad(this, batch);
            }
        }
        return null;
    }

    // ---- item sets ----

    @Override
    public ItemSet createItemSet(String name, Map<?, ?> settings) {
        CaseData.ItemSetData set = new CaseData.ItemSetData();
        set.guid = UUID.randomUUID().toString().replace("-", "");
        set.name = name;
        set.settings = TypedValue.toTyped(settings);
        Object description = settings == null ? null : settings.get("description");
        set.description = description == null ? "" : description.toString();
        synchronized (this) {
            if (findItemSetByName(name) != null) {
                throw new IllegalArgumentException("Item set " + name + " already exists");
            }
            data.itemSets.add(set);
        }
        saveQuietly();
        return new StandInItemSet(this, set);
    }

    @Override
    public ItemSet findItemSetByName(String name) {
        for (CaseData.ItemSetData set : data.itemSets) {
            if (set.name.equals(name)) {
                return new StandInItemSet(this, set);
            }
        }
        return null;
    }

    @Override
    public List<ItemSet> getAllItemSets() {
        return data.itemSets.stream().map(set -> new StandInItemSet(this, set)).collect(Collectors.toList());
    }

    @Override
    public void deleteItemSet(ItemSet itemSet) {
        data.itemSets.removeIf(set -> set.guid.equals(itemSet.getGuid()));
        saveQuietly();
    }

    Set<ItemSet> itemSetsOf(StandInItem item, boolean originals, boolean duplicates) {
        Set<ItemSet> result = new LinkedHashSet<>();
        for (CaseData.ItemSetData set : data.itemSets) {
            for (CaseData.BatchData batch : set.batches) {
                if (originals && batch.originals.contains(item.data.guid) || duplicates && batch.duplicates.contains(item.data.guid)) {
                    result.add(new StandInItemSet(this, set));
                    break;
                }
            }
        }
        return result;
    }

    // ---- production sets ----

    @Override
    public ProductionSet newProductionSet(String name, Map<String, String> options) throws IOException {
        if (findProductionSetByName(name) != null) {
            throw new IOException("Production set " + name + " already exists");
        }
        CaseData.ProductionSetData set = new CaseData.ProductionSetData();
        set.guid = UUID.randomUUID().toString().replace("-", "");
        set.name = name;
        set.description = options == null ? null : options.get("description");
        set.created = System.currentTimeMillis();
        synchronized (this) {
            data.productionSets.add(set);
        }
        save();
        return new StandInProductionSet(this, set);
    }

    @Override
    public ProductionSet findProductionSetByName(String name) throws IOException {
        for (CaseData.ProductionSetData set : data.productionSets) {
            if (set.name.equals(name)) {
                return new StandInProductionSet(this, set);
            }
        }
        return null;
    }

    @Override
    public List<ProductionSet> getProductionSets() {
        return data.productionSets.stream().map(set -> new StandInProductionSet(this, set)).collect(Collectors.toList());
    }

    Set<ProductionSetItem> productionSetItemsOf(StandInItem item) {
        Set<ProductionSetItem> result = new LinkedHashSet<>();
        for (CaseData.ProductionSetData set : data.productionSets) {
            int index = set.itemGuids.indexOf(item.data.guid);
            if (index >= 0) {
                result.add(new StandInProductionSet(this, set).itemAt(index));
            }
        }
        return result;
    }

    // ---- statistics ----

    @Override
    public CaseStatistics getStatistics() {
        return new CaseStatistics() {
            @Override
            public long getAuditSize(String query) throws IOException {
                return searchUnsorted(query).stream().mapToLong(Item::getAuditedSize).sum();
            }

            @Override
            public long getFileSize(String query) throws IOException {
                return searchUnsorted(query).stream().map(Item::getFileSize).filter(s -> s != null).mapToLong(Long::longValue).sum();
            }

            @Override
            public DateRange getCaseDateRange() throws IOException {
                List<Long> dates = allItems().stream().map(i -> i.data.date).filter(d -> d != null).sorted().collect(Collectors.toList());
                if (dates.isEmpty()) {
                    return null;
                }
                java.time.ZonedDateTime earliest = java.time.Instant.ofEpochMilli(dates.get(0)).atZone(java.time.ZoneOffset.UTC);
                java.time.ZonedDateTime latest = java.time.Instant.ofEpochMilli(dates.get(dates.size() - 1)).atZone(java.time.ZoneOffset.UTC);
                return new DateRange() {
                    @Override
                    public java.time.ZonedDateTime getEarliest() {
                        return earliest;
                    }

                    @Override
                    public java.time.ZonedDateTime getLatest() {
                        return latest;
                    }
                };
            }
        };
    }

    // ---- cluster runs ----

    @Override
    public synchronized boolean addToClusterRun(String clusterRunName, Set<Item> items) {
        for (CaseData.ClusterRunData run : data.clusterRuns) {
            if (run.name.equals(clusterRunName)) {
                new StandInClusterRun(this, run).add(items);
                saveQuietly();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean generateClusterRun(String clusterRunName, Set<Item> items, Map<?, ?> settings) {
        if (data.clusterRuns.stream().anyMatch(run -> run.name.equals(clusterRunName))) {
            return false;
        }
        CaseData.ClusterRunData run = new CaseData.ClusterRunData();
        run.name = clusterRunName;
        run.settings = TypedValue.toTyped(settings == null ? Map.of() : settings);
        new StandInClusterRun(this, run).add(items);
        data.clusterRuns.add(run);
        saveQuietly();
        return true;
    }

    @Override
    public synchronized List<ClusterRun> getClusterRuns() {
        return data.clusterRuns.stream().map(run -> new StandInClusterRun(this, run)).collect(Collectors.toList());
    }

    // ---- metadata items and profiles ----

    @Override
    public List<MetadataItem> getMetadataItems() {
        return StandInMetadataProfileStore.DEFAULT.getMetadata();
    }

    @Override
    public ImagingProfileBuilder getImagingProfileBuilder() {
        return StandInProfiles.imagingBuilder();
    }

    @Override
    public OcrProfileBuilder getOcrProfileBuilder() {
        return StandInProfiles.ocrBuilder();
    }

    @Override
    public ProcessingProfileBuilder getProcessingProfileBuilder() {
        return new StandInProcessingProfileBuilder();
    }

    @Override
    public ProcessingProfileStore getProcessingProfileStore() {
        return new StandInProcessingProfileStore();
    }

    @Override
    public MetadataProfileStore getMetadataProfileStore() {
        return StandInMetadataProfileStore.inFolder(new File(location, "Stores/User Data/Metadata Profiles"));
    }

    @Override
    public ProductionProfileStore getProductionProfileStore() {
        return StandInProfiles.productionStore();
    }

    @Override
    public String toString() {
        return data.name + " (" + location + ")";
    }
}
