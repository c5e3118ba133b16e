/*
 * Routes file info lookups either to the dataset resource or straight to the scheduler
 * configuration DAO. The choice comes from a configuration flag read when getInstance first builds
 * the single shared instance, which also captures the application's dataset resource, so every
 * later call uses the same source. When the resource is not used, multi-dataset queries are split
 * into fixed-size chunks, so no single DAO request carries more dataset ids than BATCH_SIZE.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.DatasetResource;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileInfoCache {
    private SchedulerApplication schedulerApplication;
    private DatasetResource resource;
    private boolean cacheEnabled;
    // Number of dataset ids queried per database request when the cache is
    // disabled; can be adjusted with a system property.
    private static final int BATCH_SIZE = Integer.getInteger("automate.dataset.fileInfosDatasetBatchSize", 1000);
    private static FileInfoCache instance;

    /**
     * Built on the first call and then reused; the configuration flag is not read again
     * afterwards.
     */
    public static FileInfoCache getInstance() {
        if (instance == null) {
            instance = new FileInfoCache();
            instance.schedulerApplication = SchedulerApplication.getInstance();
            instance.cacheEnabled = instance.schedulerApplication.getConfiguration().isCacheDatasetFileInfos();
            instance.resource = instance.schedulerApplication.getDatasetResource();
        }
        return instance;
    }

    public List<FileInfo> getDatasetRootFileInfos(String datasetId) {
        if (cacheEnabled) {
            return resource.getDataSetFileInfos(datasetId, true);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getDatasetRootFileInfos(datasetId);
    }

    public List<FileInfo> getDatasetFileInfos(String datasetId) {
        if (cacheEnabled) {
            return resource.getDataSetFileInfos(datasetId, false);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getDatasetFileInfos(datasetId);
    }

    public FileInfo getFileInfo(String id) {
        if (cacheEnabled) {
            return resource.getFileInfo(id);
        }
        return schedulerApplication.getSchedulerConfigurationDao().getFileInfo(id);
    }

    public List<FileInfo> getFileInfos(Set<String> dataSetIds, Long beforeDate, Long afterDate) {
        if (cacheEnabled) {
            return resource.filterFileInfos(dataSetIds, beforeDate, afterDate);
        }
        return getFileInfosBatched(dataSetIds, beforeDate, afterDate);
    }

    private List<FileInfo> getFileInfosBatched(Set<String> dataSetIds, Long beforeDate, Long afterDate) {
        // Copying the set into a list allows slicing by index; the chunk order follows the set's
        // iteration order.
        List<String> idList = new ArrayList<String>(dataSetIds);
        List<FileInfo> results = new ArrayList<FileInfo>();
        // For example, 2500 ids with a batch size of 1000 give the slices 0-1000, 1000-2000 and
        // 2000-2500: three DAO calls whose results are appended in turn. An empty set makes no
        // call and returns an empty list.
        for (int i = 0; i < idList.size(); i += BATCH_SIZE) {
            results.addAll(schedulerApplication.getSchedulerConfigurationDao().getFileInfos(new HashSet<String>(idList.subList(i, Math.min(i + BATCH_SIZE, idList.size()))), beforeDate, afterDate));
        }
        return results;
    }
}
