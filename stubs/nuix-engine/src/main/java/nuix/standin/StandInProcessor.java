// Stand-in for the document engine API (a host program not available here): loads evidence from files into a case.
package nuix.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nuix.EvidenceContainer;
import nuix.Item;
import nuix.ItemProcessedCallback;
import nuix.LoadProcessingJob;
import nuix.ProcessedItem;
import nuix.Processor;
import nuix.profile.ProcessingProfile;

import org.joda.time.DateTime;

/**
 * Turns the files and folders added to its evidence containers into items of the case: one item
 * per folder and per file, with the file's text for text types, its MD5 digest, size and dates,
 * and a type and kind taken from the file extension. Each run is one batch load.
 */
public class StandInProcessor implements Processor {
    private final StandInSimpleCase nuixCase;
    private final List<StandInEvidenceContainer> containers = new ArrayList<>();
    private final Map<String, Object> processingSettings = new LinkedHashMap<>();
    private final Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mimeTypeSettings = new LinkedHashMap<>();
    private final Map<String, Object> passwordDiscoverySettings = new LinkedHashMap<>();
    private final List<ItemProcessedCallback> callbacks = new ArrayList<>();
    private ProcessingProfile processingProfile;
    private String processingProfileName;

    StandInProcessor(StandInSimpleCase nuixCase) {
        this.nuixCase = nuixCase;
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setParallelProcessingSettings(Map<?, ?> settings) {
        parallelProcessingSettings.clear();
        parallelProcessingSettings.putAll((Map<String, Object>) settings);
    }

    @Override
    public Map<String, Object> getProcessingSettings() {
        return processingSettings;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setProcessingSettings(Map<?, ?> settings) {
        processingSettings.clear();
        processingSettings.putAll((Map<String, Object>) settings);
    }

    @Override
    public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
        return mimeTypeSettings.get(mimeType);
    }

    @Override
    public void setMimeTypeProcessingSettings(String mimeType, Map<String, Object> settings) {
        mimeTypeSettings.put(mimeType, new LinkedHashMap<>(settings));
    }

    @Override
    public void setPasswordDiscoverySettings(Map<String, Object> settings) {
        passwordDiscoverySettings.clear();
        passwordDiscoverySettings.putAll(settings);
    }

    @Override
    public ProcessingProfile getProcessingProfile() {
        return processingProfile;
    }

    @Override
    public void setProcessingProfile(String profileName) {
        this.processingProfileName = profileName;
    }

    @Override
    public void setProcessingProfileObject(ProcessingProfile profile) {
        this.processingProfile = profile;
        this.processingProfileName = profile.getName();
    }

    /** Key stores and password lists are taken; the stand-in finds no encrypted data to use them on. */
    @Override
    public void addKeyStore(File keyStore, Map<String, Object> parameters) {
        if (!keyStore.exists()) {
            throw new IllegalArgumentException("Key store not found: " + keyStore);
        }
    }

    @Override
    public void addPasswordList(String name, List<char[]> passwords) {
    }

    @Override
    public EvidenceContainer newEvidenceContainer(String name) {
        StandInEvidenceContainer container = new StandInEvidenceContainer(name);
        containers.add(container);
        return container;
    }

    /**
     * An evidence repository is a folder kept with the case; each rescan makes an evidence
     * container of each of its entries (file or folder) not loaded yet.
     */
    @Override
    public void newEvidenceRepository(String location, Map<String, Object> parameters) {
        if (!new File(location).isDirectory()) {
            throw new IllegalStateException("Evidence repository is not a folder: " + location);
        }
        CaseData.EvidenceRepositoryData repository = new CaseData.EvidenceRepositoryData();
        repository.location = new File(location).getAbsolutePath();
        repository.parameters = TypedValue.toTyped(parameters);
        synchronized (nuixCase) {
            nuixCase.data.evidenceRepositories.add(repository);
        }
        nuixCase.saveQuietly();
    }

    /**
     * Containers are named after the entry ("evidenceContainerNaming" "content") or "Evidence N"
     * ("numbered"), after "evidenceContainerNamingPrefix" if given; with a "custodianLevel" of 1 or
     * more the entry's name is its custodian. They are processed by the next process() if
     * processNew is true.
     */
    @Override
    public List<EvidenceContainer> rescanEvidenceRepositories(boolean processNew) throws IOException {
        List<EvidenceContainer> found = new ArrayList<>();
        for (CaseData.EvidenceRepositoryData repository : nuixCase.data.evidenceRepositories) {
            Map<String, Object> parameters = TypedValue.fromTyped(repository.parameters);
            File[] entries = new File(repository.location).listFiles();
            if (entries == null) {
                throw new IOException("Cannot read evidence repository " + repository.location);
            }
            Arrays.sort(entries, Comparator.comparing(File::getName));
            for (File entry : entries) {
                if (repository.loadedEntries.contains(entry.getName())) {
                    continue;
                }
                repository.loadedEntries.add(entry.getName());
                String name = "numbered".equals(parameters.get("evidenceContainerNaming")) ? "Evidence " + repository.loadedEntries.size() : entry.getName();
                Object prefix = parameters.get("evidenceContainerNamingPrefix");
                StandInEvidenceContainer container = (StandInEvidenceContainer) newEvidenceContainer(prefix == null ? name : prefix + name);
                Object level = parameters.get("custodianLevel");
                if (level instanceof Number && ((Number) level).intValue() >= 1) {
                    container.setInitialCustodian(entry.getName());
                }
                Object charset = parameters.get("charset");
                if (charset != null) {
                    container.setEncoding(charset.toString());
                }
                container.addFile(entry);
                if (processNew) {
                    container.save();
                }
                found.add(container);
            }
        }
        nuixCase.save();
        return found;
    }

    @Override
    public void whenItemProcessed(ItemProcessedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void process() throws IOException {
        StandInLoadJob job = newJob();
        job.run();
        if (job.failure != null) {
            throw job.failure;
        }
    }

    @Override
    public LoadProcessingJob processAsync() throws IOException {
        StandInLoadJob job = newJob();
        Thread thread = new Thread(job, "Stand-in processing job " + job.getJobGuid());
        job.thread = thread;
        thread.setDaemon(true);
        thread.start();
        return job;
    }

    private StandInLoadJob newJob() throws IOException {
        List<StandInEvidenceContainer> toLoad = new ArrayList<>();
        for (StandInEvidenceContainer container : containers) {
            if (container.saved && !container.loaded) {
                toLoad.add(container);
            }
        }
        long totalBytes = 0;
        for (StandInEvidenceContainer container : toLoad) {
            for (File file : container.files) {
                totalBytes += sizeOf(file);
            }
        }
        return new StandInLoadJob(toLoad, totalBytes);
    }

    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            return entries == null ? 0 : Arrays.stream(entries).mapToLong(StandInProcessor::sizeOf).sum();
        }
        return file.length();
    }

    @Override
    public void addChildItems(Item parent, Collection<?> files) {
        StandInItem parentItem = (StandInItem) parent;
        String batchId = parentItem.data.batchId;
        for (Object file : files) {
            File source = file instanceof Path ? ((Path) file).toFile() : new File(file.toString());
            try {
                loadFile(source, parentItem.data.guid, batchId, parentItem.data.custodian, parentItem.data.evidenceName,
                        StandardCharsets.UTF_8, new LinkedHashMap<>(), null, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        nuixCase.saveQuietly();
    }

    @Override
    public void reloadItemsFromSourceData(Set<Item> items) throws IOException {
        for (Item item : items) {
            StandInItem standInItem = (StandInItem) item;
            if (standInItem.data.sourcePath != null && Files.isRegularFile(Path.of(standInItem.data.sourcePath))) {
                readContent(Path.of(standInItem.data.sourcePath).toFile(), standInItem.data, StandardCharsets.UTF_8);
            }
        }
        nuixCase.save();
    }

    /**
     * Replaces the content (source, text, digest and size) of each item by the file of the folder
     * (or its subfolders) named after the item's GUID or MD5 digest, any extension; returns the
     * files used.
     */
    @Override
    public List<File> replaceItemsFromSourceData(String sourceFolder) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        try (java.util.stream.Stream<Path> walk = Files.walk(Path.of(sourceFolder))) {
            walk.filter(Files::isRegularFile).sorted().forEach(path -> {
                String name = path.getFileName().toString();
                files.put((name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name).toLowerCase(), path.toFile());
            });
        }
        List<File> used = new ArrayList<>();
        for (StandInItem item : nuixCase.allItems()) {
            File file = files.get(item.data.guid.toLowerCase());
            if (file == null && item.data.md5 != null) {
                file = files.get(item.data.md5);
            }
            if (file != null) {
                item.data.sourcePath = file.getAbsolutePath();
                readContent(file, item.data, StandardCharsets.UTF_8);
                if (!used.contains(file)) {
                    used.add(file);
                }
            }
        }
        nuixCase.save();
        return used;
    }

    /** Creates the item for a file or folder (and, for a folder, its contents) under a parent. */
    private List<StandInItem> loadFile(File file, String parentGuid, String batchId, String custodian, String evidenceName,
                                       Charset charset, Map<String, Object> evidenceMetadata, StandInLoadJob job,
                                       List<StandInItem> created) throws IOException {
        List<StandInItem> result = created == null ? new ArrayList<>() : created;
        if (job != null) {
            job.checkpoint();
            if (job.stopped) {
                return result;
            }
        }
        CaseData.ItemData data = new CaseData.ItemData();
        data.guid = UUID.randomUUID().toString();
        data.parentGuid = parentGuid;
        data.name = file.getName();
        data.batchId = batchId;
        data.custodian = custodian;
        data.evidenceName = evidenceName;
        data.sourcePath = file.getAbsolutePath();
        data.evidenceMetadata = TypedValue.toTyped(evidenceMetadata);
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        data.properties.put("File Modified", TypedValue.of(new DateTime(attributes.lastModifiedTime().toMillis())));
        data.properties.put("File Created", TypedValue.of(new DateTime(attributes.creationTime().toMillis())));
        data.properties.put("File Accessed", TypedValue.of(new DateTime(attributes.lastAccessTime().toMillis())));
        data.date = attributes.lastModifiedTime().toMillis();
        if (file.isDirectory()) {
            data.mimeType = FileTypes.DIRECTORY;
        } else {
            data.mimeType = FileTypes.forFileName(file.getName()).getName();
            data.physicalFile = true;
            readContent(file, data, charset);
        }
        StandInItem item = nuixCase.addItem(data);
        result.add(item);
        if (job != null) {
            job.itemsProcessed++;
            job.bytesProcessed += data.fileSize == null ? 0 : data.fileSize;
        }
        fire(item);
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            if (entries != null) {
                Arrays.sort(entries, Comparator.comparing(File::getName));
                for (File entry : entries) {
                    loadFile(entry, data.guid, batchId, custodian, evidenceName, charset, evidenceMetadata, job, result);
                }
            }
        }
        return result;
    }

    /**
     * Creates an item under the evidence for each row of a load file: named after its NAME column,
     * else its native's file name, else its DOCID; with its native (NATIVE) as source and its text
     * file (TEXT) as text, both relative to the load file's folder; every column as a property; the
     * MD5 digest from the column "concordanceMd5Column" if given.
     */
    private void loadRows(Map<String, Object> options, StandInItem root, Charset charset, StandInLoadJob job, List<StandInItem> created) throws IOException {
        File folder = LoadFileRows.file(options).getAbsoluteFile().getParentFile();
        Object md5Column = options.get("concordanceMd5Column");
        for (Map<String, String> row : LoadFileRows.read(options)) {
            job.checkpoint();
            if (job.stopped) {
                return;
            }
            CaseData.ItemData data = new CaseData.ItemData();
            data.guid = UUID.randomUUID().toString();
            data.parentGuid = root.data.guid;
            data.batchId = root.data.batchId;
            data.custodian = root.data.custodian;
            data.evidenceName = root.data.evidenceName;
            File nativeFile = row.getOrDefault("NATIVE", "").isEmpty() ? null : new File(folder, row.get("NATIVE"));
            data.name = !row.getOrDefault("NAME", "").isEmpty() ? row.get("NAME") : nativeFile != null ? nativeFile.getName() : row.get("DOCID");
            data.mimeType = FileTypes.forFileName(data.name).getName();
            row.forEach((column, value) -> data.properties.put(column, TypedValue.of(value)));
            if (nativeFile != null && nativeFile.isFile()) {
                data.sourcePath = nativeFile.getAbsolutePath();
                data.physicalFile = true;
                readContent(nativeFile, data, charset);
            }
            if (!row.getOrDefault("TEXT", "").isEmpty() && new File(folder, row.get("TEXT")).isFile()) {
                data.text = new String(Files.readAllBytes(new File(folder, row.get("TEXT")).toPath()), charset);
            }
            if (md5Column != null && !row.getOrDefault(md5Column.toString(), "").isEmpty()) {
                data.md5 = row.get(md5Column.toString()).toLowerCase();
            }
            StandInItem item = nuixCase.addItem(data);
            created.add(item);
            job.itemsProcessed++;
            job.bytesProcessed += data.fileSize == null ? 0 : data.fileSize;
            fire(item);
        }
    }

    private static void readContent(File file, CaseData.ItemData data, Charset charset) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        data.fileSize = (long) content.length;
        data.auditedSize = content.length;
        data.md5 = md5(content);
        if (FileTypes.forMimeType(data.mimeType).isText()) {
            data.text = new String(content, charset);
        }
    }

    static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fire(StandInItem item) {
        if (callbacks.isEmpty()) {
            return;
        }
        ProcessedItem processed = new ProcessedItem() {
            @Override
            public String getMimeType() {
                return item.data.mimeType;
            }

            @Override
            public List<String> getPath() {
                return item.getPathNames();
            }

            // This stub never reports an item as corrupted, deleted or encrypted, whereas the
            // engine sets these flags from what it finds in the data.
            @Override
            public boolean isCorrupted() {
                return false;
            }

            @Override
            public boolean isDeleted() {
                return false;
            }

            @Override
            public boolean isEncrypted() {
                return false;
            }
        };
        for (ItemProcessedCallback callback : callbacks) {
            callback.itemProcessed(processed);
        }
    }

    private int workerCount() {
        Object workers = parallelProcessingSettings.get("workerCount");
        return workers instanceof Number ? ((Number) workers).intValue() : 1;
    }

    /** One run over the saved evidence containers not loaded yet. */
    final class StandInLoadJob extends StandInJob implements LoadProcessingJob, Runnable {
        private final List<StandInEvidenceContainer> toLoad;
        private final long totalBytes;
        volatile long bytesProcessed;
        volatile long itemsProcessed;
        IOException failure;

        StandInLoadJob(List<StandInEvidenceContainer> toLoad, long totalBytes) {
            this.toLoad = toLoad;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            List<StandInItem> created = new ArrayList<>();
            try {
                for (StandInEvidenceContainer container : toLoad) {
                    if (stopped) {
                        break;
                    }
                    CaseData.ItemData root = new CaseData.ItemData();
                    root.guid = UUID.randomUUID().toString();
                    root.name = container.name;
                    root.mimeType = FileTypes.EVIDENCE;
                    root.batchId = getJobGuid();
                    root.custodian = container.custodian;
                    root.evidenceName = container.name;
                    root.date = System.currentTimeMillis();
                    root.evidenceMetadata = TypedValue.toTyped(container.customMetadata);
                    StandInItem rootItem = nuixCase.addItem(root);
                    created.add(rootItem);
                    fire(rootItem);
                    Charset charset = container.encoding == null ? StandardCharsets.UTF_8 : Charset.forName(container.encoding);
                    for (File file : container.files) {
                        loadFile(file, root.guid, getJobGuid(), container.custodian, container.name, charset,
                                new LinkedHashMap<>(container.customMetadata), this, created);
                    }
                    for (Map<String, Object> loadFile : container.loadFiles) {
                        loadRows(loadFile, rootItem, charset, this, created);
                    }
                    container.loaded = true;
                }
            } catch (IOException e) {
                failure = e;
            } finally {
                recordBatch(created);
                finish();
            }
        }

        private void recordBatch(List<StandInItem> created) {
            CaseData.BatchLoadData batch = new CaseData.BatchLoadData();
            batch.batchId = getJobGuid();
            batch.loaded = System.currentTimeMillis();
            for (StandInItem item : created) {
                batch.itemGuids.add(item.getGuid());
            }
            Map<String, Object> dataSettings = new LinkedHashMap<>(processingSettings);
            dataSettings.put("Software version", StandInEngine.engineVersion());
            if (processingProfileName != null) {
                dataSettings.put("Processing profile", processingProfileName);
            }
            batch.dataSettings = TypedValue.toTyped(dataSettings);
            Map<String, Object> parallel = new LinkedHashMap<>(parallelProcessingSettings);
            parallel.put("Worker count", workerCount());
            batch.parallelSettings = TypedValue.toTyped(parallel);
            Map<String, Object> additional = new LinkedHashMap<>();
            additional.put("system.processorCount", Runtime.getRuntime().availableProcessors());
            additional.put("system.memory", Runtime.getRuntime().maxMemory());
            batch.additionalSettings = TypedValue.toTyped(additional);
            synchronized (nuixCase) {
                nuixCase.data.batchLoads.add(batch);
            }
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("batchId", getJobGuid());
            details.put("items", created.size());
            nuixCase.recordEvent("loadData", created, details);
            try {
                nuixCase.save();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }

        @Override
        public long getBytesProcessed() {
            return bytesProcessed;
        }

        @Override
        public long getItemsProcessed() {
            return itemsProcessed;
        }

        @Override
        public long getJobSizeTotalBytes() {
            return totalBytes;
        }

        @Override
        public String getProcessingMode() {
            return "local";
        }
    }
}
