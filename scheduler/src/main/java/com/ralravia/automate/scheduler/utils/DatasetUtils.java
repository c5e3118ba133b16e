/*
 * Manages dataset storage on disk and the file records kept for each dataset. Paths come from the
 * dataset's data repository. MANAGED repositories lay out client, matter and dataset folders under
 * the repository path, with Draft, InProgress and Final subfolders; other types use the dataset's
 * own path. File records are kept per top-level ("root") entry, into which sizes and file counts
 * roll up, either one file at a time through createOrUpdateRootFileInfo or from a directory scan.
 * Size and free-space figures combine those records, pending uploads from the storage service,
 * repository quotas and file-system space. One shared instance holds the application from which
 * every resource and DAO is read.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.ralravia.automate.utils.general.FilePathUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetPathFormat;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.ralravia.automate.utils.models.internal.dataset.UsableSpace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DatasetUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DatasetUtils.class);
    private static DatasetUtils instance;

    private final SchedulerApplication schedulerApplication;

    private DatasetUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Lazily creates the shared instance. Only the application passed on the first call is kept,
     * and later arguments are ignored. The method is synchronized so concurrent first calls cannot
     * build two instances.
     */
    public static synchronized DatasetUtils getDatasetUtils(SchedulerApplication schedulerApplication) {
        if (instance == null) {
            instance = new DatasetUtils(schedulerApplication);
        }
        return instance;
    }

    /**
     * For MANAGED repositories this creates <dataset path>/Draft, otherwise the dataset's own
     * path, and then proves the location is writable, so an unwritable location fails here with an
     * IOException.
     */
    public void createDataset(Dataset dataset) throws IOException {
        Path datasetDraftPath = getDatasetDraftPath(dataset);
        Files.createDirectories(datasetDraftPath);
        verifyWritePermissions(datasetDraftPath);
    }

    /**
     * Inserts in chunks so each DAO call stays bounded: a chunk is flushed once it holds 257
     * entries. For example, 600 infos go out as 257, 257 and a final 86. An empty collection makes
     * no DAO call.
     */
    public void batchInsertFileInfos(Collection<FileInfo> fileInfos) {
        List<BatchFileInfoModel> batchRootFileInfos = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            batchRootFileInfos.add(new BatchFileInfoModel(fileInfo));
            if (batchRootFileInfos.size() > 256) {
                schedulerApplication.getClientMatterDao().insertBatchedFileInfo(batchRootFileInfos);
                batchRootFileInfos.clear();
            }
        }
        if (batchRootFileInfos.size() > 0) {
            schedulerApplication.getClientMatterDao().insertBatchedFileInfo(batchRootFileInfos);
        }
    }

    /**
     * Counts only what the stored root records hold, so files from pending uploads are not
     * included.
     */
    public long getDatasetFilesCount(String datasetId) {
        return schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId).stream()
                .mapToLong(FileInfo::getFileCount)
                .sum();
    }

    /**
     * Total is the recorded root sizes plus the full length of every pending upload for this
     * dataset.
     */
    public long getDatasetSize(String datasetId) {
        long fileInfosSize = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId).stream()
                .mapToLong(FileInfo::getSize)
                .sum();
        long uploadInfosSize = 0;
        for (UploadInfo uploadInfo : schedulerApplication.getDatasetResource().getStorageService().getDatasetUploadInfos(datasetId)) {
            uploadInfosSize += uploadInfo.getLength();
// If file needs to be overwritten - need to subtract the file size
            Map<String, String> metadata = uploadInfo.getMetadata();
            // An upload flagged overwrite replaces an existing record, so that record's size is
            // subtracted to avoid counting the file twice. With 100 MB recorded, a 30 MB upload
            // overwriting a 20 MB file gives 100 - 20 + 30 = 110 MB. A missing or non-"true" flag
            // means no overwrite.
            boolean overwrite = Boolean.parseBoolean(metadata.get("overwrite"));
            if (overwrite) {
                String locationIdentifier = uploadInfo.getLocationIdentifier();
                String relativePath = FileInfo.getNormalizedRelativePath(uploadInfo.getRelativePath(metadata));
                String fileInfoId = FileInfo.computeId(locationIdentifier, relativePath);
                FileInfo fileInfo = schedulerApplication.getClientMatterDao().getFileInfo(fileInfoId);
                if (fileInfo != null) {
                    fileInfosSize -= fileInfo.getSize();
                }
            }
        }
        return fileInfosSize + uploadInfosSize;
    }

    /**
     * Synchronized on the shared instance because updateAndGetRootFileInfo does a
     * read-modify-write of the root totals. Without it, two files landing in the same root at once
     * could lose an increment, or both could try to insert.
     */
    public synchronized void createOrUpdateRootFileInfo(FileInfo fileInfo) {
        FileInfo rootFileInfo = updateAndGetRootFileInfo(fileInfo);
        // An update that touches no rows means the root record does not exist yet, so it is
        // inserted instead.
        if (schedulerApplication.getClientMatterDao().updateFileInfo(rootFileInfo) == 0) {
            schedulerApplication.getClientMatterDao().addFileInfo(rootFileInfo);
        }
    }

    /**
     * Folds one file into its root record and returns that record without saving it; the caller
     * persists it. As a side effect, the file is stamped with the root record's id.
     */
    public FileInfo updateAndGetRootFileInfo(FileInfo fileInfo) {
        // Element 0 of the split serves as the root entry, e.g. a file at a/b/c.txt rolls up into
        // a.
        String rootFileRelativePath = FilePathUtils.getRelativePathSplit(fileInfo.getRelativePath())[0];
        String rootFileId = FileInfo.computeId(fileInfo.getDatasetId(), rootFileRelativePath);
        fileInfo.setRootFileId(rootFileId);
        FileInfo rootFileInfo = schedulerApplication.getClientMatterDao().getFileInfo(rootFileId);
        if (rootFileInfo == null) {
            rootFileInfo = new FileInfo(rootFileRelativePath);
            rootFileInfo.setRelativePath(rootFileRelativePath);
            rootFileInfo.setAddedBy(fileInfo.getAddedBy());
            rootFileInfo.setDatasetId(fileInfo.getDatasetId());
            rootFileInfo.setDirectory(true);
            rootFileInfo.setTotalSizeUploaded(0L);
            rootFileInfo.computeId();
        }

        // The added date takes the latest file's date, while sizes, uploaded totals and
        // interrupted counts accumulate. For example, a root at 40 bytes and 2 files that gains a
        // 10-byte file becomes 50 bytes and 3 files.
        rootFileInfo.setAddedDate(fileInfo.getAddedDate());
        rootFileInfo.setSize(rootFileInfo.getSize() + fileInfo.getSize());
        rootFileInfo.setTotalSizeUploaded(rootFileInfo.getTotalSizeUploaded() + fileInfo.getSize());
        rootFileInfo.setInterruptedCount(rootFileInfo.getInterruptedCount() + fileInfo.getInterruptedCount());
        rootFileInfo.incrementFileCount();

        return rootFileInfo;
    }

    /**
     * Sums getDatasetSize over every dataset that points at this repository, so pending uploads
     * count too. A repository with a null id matches nothing and gives 0.
     */
    public long getRepositorySize(DataRepository dataRepository) {
        return schedulerApplication.getDatasetResource().getDatasets().stream()
                .filter(dataset -> dataRepository.getId() != null && dataRepository.getId().equals(dataset.getDataRepositoryId()))
                .mapToLong(dataset -> getDatasetSize(dataset.getId()))
                .sum();
    }

    /**
     * Returns null when there is no limit to report: the dataset is not MANAGED, the repository is
     * unknown, or the max size is not enabled (null counts as disabled).
     */
    public Long getDatasetUsableSpace(Dataset dataset) {
        if (dataset.getType() == DatasetType.MANAGED) {
            DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
            if (dataRepository != null) {
                if (dataRepository.getDatasetMaxSizeEnabled() == Boolean.TRUE) {
                    // Clamped at zero so an over-full dataset reports no space rather than a
                    // negative value, e.g. a 50 GB max with 60 GB used gives 0.
                    return Math.max(0, dataRepository.getDatasetMaxSize() - getDatasetSize(dataset.getId()));
                }
            }
        }
        return null;
    }

    /**
     * Non-MANAGED repositories get an empty UsableSpace.
     */
    public UsableSpace getRepositoryUsableSpace(DataRepository dataRepository) throws IOException {
        if (dataRepository.getType() != DatasetType.MANAGED) {
            return new UsableSpace();
        }

        Long diskUsableSpace = null;
        // Disk space is computed only when the repository asks for it; otherwise diskUsableSpace
        // stays null. The file store is found through the nearest existing ancestor, so a
        // repository path that does not exist yet still resolves.
        if (dataRepository.getComputeFileSystemUsableSpace() == Boolean.TRUE) {
            Path repositoryPath = Paths.get(dataRepository.getPath()).toAbsolutePath();
            FileStore fileStore = getExistingFileStore(repositoryPath);
            long rootUploadsAllocatedSpace = 0;
            for (UploadInfo uploadInfo : schedulerApplication.getDatasetResource().getStorageService().getUploadInfos()) {
                Path uploadLocation = SchedulerStorageService.getTempFileLocation(uploadInfo);
                // Only uploads whose temp location sits on the same file store as the repository
                // reduce its free space.
                if (fileStore.equals(getExistingFileStore(uploadLocation))) {
                    // Remaining bytes of in-flight uploads on the same filesystem are
                    // reserved. For example, 10 GB free with 3 GB pending reports 7 GB.
                    rootUploadsAllocatedSpace += uploadInfo.getRemainingLength();
                }
            }
            diskUsableSpace = Math.max(0, fileStore.getUsableSpace() - rootUploadsAllocatedSpace);
        }

        Long repositoryQuota = dataRepository.getQuota();
        // With a quota set, the repository figure is the quota minus the current repository size,
        // independent of the disk. Without one it falls back to the disk figure, which may be
        // null. For example, a 100 GB quota with 30 GB used reports 70 GB even if the disk has 500
        // GB free.
        boolean quotaEnabled = dataRepository.getQuotaEnabled() == Boolean.TRUE && repositoryQuota != null;
        Long repositoryUsableSpace = quotaEnabled ? Long.valueOf(repositoryQuota - getRepositorySize(dataRepository)) : diskUsableSpace;

        return new UsableSpace(diskUsableSpace, repositoryUsableSpace);
    }

    /**
     * Only MANAGED datasets have an InProgress folder. Other types get null, so callers must
     * check.
     */
    public Path getDatasetInProgressPath(Dataset dataset) throws FileTraversalException {
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository.getType() == DatasetType.MANAGED) {
            return FileUtils.safeResolve(getDatasetPath(dataset), "InProgress");
        }
        return null;
    }

    public Path getDatasetDraftPath(Dataset dataset) throws FileTraversalException {
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository.getType() == DatasetType.MANAGED) {
            return FileUtils.safeResolve(getDatasetPath(dataset), "Draft");
        }
        // For non-MANAGED repositories, Draft and Final both resolve to the dataset's own path, so
        // the two stages share one location.
        return Paths.get(dataset.getPath());
    }

    public Path getDatasetFinalPath(Dataset dataset) throws FileTraversalException {
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository.getType() == DatasetType.MANAGED) {
            return FileUtils.safeResolve(getDatasetPath(dataset), "Final");
        }
        return Paths.get(dataset.getPath());
    }

    /**
     * A null format is treated as IDS_FULL, which gives <repository>/<client id>. IDS_8CHAR gives
     * <repository>/Client-<short id of length 8>. Any other format throws NotImplementedException,
     * and non-MANAGED repositories return null.
     */
    public Path getClientPath(DataRepository dataRepository, Client client, DatasetPathFormat datasetPathFormat) {
        if (dataRepository.getType() == DatasetType.MANAGED) {
            if (datasetPathFormat == null || datasetPathFormat == DatasetPathFormat.IDS_FULL) {
                return Paths.get(dataRepository.getPath(), client.getId());
            } else if (datasetPathFormat == DatasetPathFormat.IDS_8CHAR) {
                return Paths.get(dataRepository.getPath(),
                        "Client-" + FormattingUtils.getShortId(client.getId(), 8));
            } else {
                throw new NotImplementedException("Dataset path format " + datasetPathFormat + " not supported");
            }
        }
        return null;
    }

    /**
     * Follows the same rules as getClientPath one level deeper. In IDS_8CHAR form the matter
     * folder calls getShortId without a length argument, while the client folder passes 8.
     */
    public Path getMatterPath(DataRepository dataRepository, Matter matter, DatasetPathFormat datasetPathFormat) {
        if (dataRepository.getType() == DatasetType.MANAGED) {
            if (datasetPathFormat == null || datasetPathFormat == DatasetPathFormat.IDS_FULL) {
                return Paths.get(dataRepository.getPath(), matter.getClientId(), matter.getId());
            } else if (datasetPathFormat == DatasetPathFormat.IDS_8CHAR) {
                return Paths.get(dataRepository.getPath(),
                        "Client-" + FormattingUtils.getShortId(matter.getClientId(), 8),
                        "Matter-" + FormattingUtils.getShortId(matter.getId()));
            } else {
                throw new NotImplementedException("Dataset path format " + datasetPathFormat + " not supported");
            }
        }
        return null;
    }

    /**
     * Builds the dataset folder under which Draft, InProgress and Final sit, and from which
     * deleteDatasetDirectory walks up to the matter and client folders. With a null or IDS_FULL
     * format the layout is <repository>/<client id>/<matter id>/<dataset id>.
     */
    public Path getDatasetPath(Dataset dataset) {
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository.getType() == DatasetType.MANAGED) {
            Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
            if (dataset.getPathFormat() == null || dataset.getPathFormat() == DatasetPathFormat.IDS_FULL) {
                return Paths.get(dataRepository.getPath(), matter.getClientId(), matter.getId(), dataset.getId());
            } else if (dataset.getPathFormat() == DatasetPathFormat.IDS_8CHAR) {
                return Paths.get(dataRepository.getPath(),
                        "Client-" + matter.getClientId().substring(0, 8),
                        "Matter-" + matter.getId().substring(0, 8),
                        "Dataset-" + dataset.getId().substring(0, 8));
            } else {
                throw new NotImplementedException("Dataset path format " + dataset.getPathFormat() + " not supported");
            }
        }
        // Non-MANAGED datasets live at their own configured path.
        return Paths.get(dataset.getPath());
    }

    /**
     * Gathers header-to-regex rules from the dataset's matter, its client and every client pool
     * containing that client into one map. A header named at several levels keeps each distinct
     * regex. A missing matter yields an empty map, and a missing client stops after the matter's
     * rules.
     */
    public Map<String, Set<String>> getRequiredMetadataHeaders(Dataset dataset) {
        Map<String, Set<String>> requiredMetadataHeaders = new HashMap<>();
        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        if (matter != null) {
            addRequiredMetadataHeaders(requiredMetadataHeaders, matter.getRequiredMetadataHeaders());
            Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());

            if (client != null) {
                addRequiredMetadataHeaders(requiredMetadataHeaders, client.getRequiredMetadataHeaders());
                List<String> clientPoolIds = schedulerApplication.getClientPoolResource().getPoolsContainingClientId(client.getId());
                for (String clientPoolId : clientPoolIds) {
                    ClientPool clientPool = schedulerApplication.getClientPoolResource().getClientPool(clientPoolId);
                    if (clientPool != null) {
                        addRequiredMetadataHeaders(requiredMetadataHeaders, clientPool.getRequiredMetadataHeaders());
                    }
                }
            }
        }
        return requiredMetadataHeaders;
    }

    /**
     * Scans the folder that getDatasetPath gives for this dataset.
     */
    public Map<String, FileInfo> scanDatasetRootFiles(BearerUser user, Dataset dataset) throws IOException {
        Path datasetPath = getDatasetPath(dataset);
        return scanDatasetRootFiles(user, dataset, datasetPath);
    }

    /**
     * Walks the tree and builds one FileInfo per top-level entry, keyed by id, with sizes and file
     * counts summed over everything beneath it; nothing is saved. A failure reading an entry
     * propagates, because SimpleFileVisitor's default visitFileFailed rethrows it.
     */
    public Map<String, FileInfo> scanDatasetRootFiles(BearerUser user, Dataset dataset, Path datasetPath) throws IOException {
        Map<String, FileInfo> rootFileInfos = new HashMap<>();
        Files.walkFileTree(datasetPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The dataset root itself gets no record.
                if (dir.equals(datasetPath)) {
                    return FileVisitResult.CONTINUE;
                }

                String relativePath = datasetPath.relativize(dir).toString();
                String rootFileRelativePath = FilePathUtils.getRelativePathSplit(relativePath)[0];
                // Only a top-level directory creates a record. Deeper ones reuse the record
                // created when their top-level ancestor was visited, which walkFileTree always
                // does first. An empty top-level directory ends up with size 0 and count 0.
                if (relativePath.equals(rootFileRelativePath)) {
                    createRootFileInfo(rootFileRelativePath, true);
                }

                // Entries whose attributes report a symbolic link or "other" are not descended
                // into, so their contents are not counted.
                if (!attrs.isSymbolicLink() && !attrs.isOther()) {
                    return super.preVisitDirectory(dir, attrs);
                } else {
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String relativePath = datasetPath.relativize(file).toString();
                String rootFileRelativePath = FilePathUtils.getRelativePathSplit(relativePath)[0];
                // A top-level file gets its own record. Files.isDirectory follows links, so a
                // top-level link to a directory is marked as a directory.
                if (relativePath.equals(rootFileRelativePath)) {
                    createRootFileInfo(rootFileRelativePath, Files.isDirectory(file));
                }

                String rootFileId = FileInfo.computeId(dataset.getId(), rootFileRelativePath);
                FileInfo rootFileInfo = rootFileInfos.get(rootFileId);
                // Each file adds its size and one file to its root, e.g. a/b/c.txt of 10 bytes
                // adds 10 bytes and one file to a.
                rootFileInfo.setSize(rootFileInfo.getSize() + attrs.size());
                rootFileInfo.incrementFileCount();

                return super.visitFile(file, attrs);
            }

            // visitFile finds this record by FileInfo.computeId(dataset id, root path), so the
            // dataset id and relative path are set before computeId produces the map key.
            private void createRootFileInfo(String rootFileRelativePath, boolean dir) {
                LOGGER.info("Creating rootFileInfo: " + rootFileRelativePath);

                FileInfo rootFileInfo = new FileInfo(rootFileRelativePath);
                rootFileInfo.setDatasetId(dataset.getId());
                rootFileInfo.setRelativePath(rootFileRelativePath);
                rootFileInfo.setDirectory(dir);
                rootFileInfo.setAddedBy(user.getName());
                rootFileInfo.setAddedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                rootFileInfo.computeId();

                rootFileInfos.put(rootFileInfo.getId(), rootFileInfo);
            }
        });

        return rootFileInfos;
    }

    /**
     * Proves writability by creating and removing a small AutomateWriteTest file. A leftover of
     * that name, even a directory, is removed first so the write does not collide with it. The
     * existence check covers a write that returns without leaving a file.
     */
    public void verifyWritePermissions(Path path) throws IOException {
        Path testFile = FileUtils.safeResolve(path, "AutomateWriteTest");
        FileUtils.deleteRecursively(testFile);
        Files.write(testFile, "test".getBytes(StandardCharsets.UTF_8));
        if (!Files.exists(testFile)) {
            throw new IOException("Cannot write to path " + path);
        }
        Files.delete(testFile);
    }

    /**
     * Removes the dataset folder bottom-up, then its matter and client parents if they are left
     * empty. The matter folder must go first, or the client folder can never be empty. A
     * NoSuchFileException from any step, such as a dataset folder that is already gone, ends the
     * cleanup quietly.
     */
    public void deleteDatasetDirectory(Dataset dataset) throws IOException {
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());

// In-place dataset files are left untouched
        if (dataset.getType() != DatasetType.IN_PLACE && dataRepository.getType() != DatasetType.IN_PLACE) {
            Path datasetPath = getDatasetPath(dataset);
            try {
                Files.walkFileTree(datasetPath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                        if (e == null) {
                            Files.delete(dir);
                            return FileVisitResult.CONTINUE;
                        } else {
                            throw e;
                        }
                    }
                });

// Deleting matter directory if it's empty
                Path matterPath = datasetPath.getParent();
                try (Stream<Path> matterDatasets = Files.list(matterPath)) {
                    long count = matterDatasets.count();
                    if (count == 0) {
                        Files.delete(matterPath);
                    }
                }

// Deleting client directory if it's empty
                Path clientPath = matterPath.getParent();
                try (Stream<Path> clientMatters = Files.list(clientPath)) {
                    long count = clientMatters.count();
                    if (count == 0) {
                        Files.delete(clientPath);
                    }
                }
            } catch (NoSuchFileException e) {
                // Nothing left to delete
            }
        }
    }

    /**
     * Files.getFileStore needs an existing path, so this climbs to the nearest existing ancestor.
     * For example, /data/repo/new/file resolves through /data/repo when only that exists. If no
     * ancestor exists, the original path is passed and getFileStore throws.
     */
    private static FileStore getExistingFileStore(Path path) throws IOException {
        Path existing = path.toAbsolutePath();
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        return Files.getFileStore(existing != null ? existing : path);
    }

    /**
     * Null maps are skipped. Each header gets a set on first use, so regexes from every level
     * accumulate without duplicates.
     */
    private void addRequiredMetadataHeaders(Map<String, Set<String>> totalRequiredMetadataHeaders, Map<String, String> requiredMetadataHeaders) {
        if (requiredMetadataHeaders != null) {
            for (Map.Entry<String, String> entry : requiredMetadataHeaders.entrySet()) {
                String header = entry.getKey();
                String regex = entry.getValue();
                Set<String> regexSet = totalRequiredMetadataHeaders.computeIfAbsent(header, k -> new HashSet<>());
                regexSet.add(regex);
            }
        }
    }
}
