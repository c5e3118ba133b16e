/*
 * Links a Nuix item to its dataset metadata, builds a relative path from the item's path names,
 * and splits such a path back into its name components, starting from the root side.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.workflow.DatasetMetadata;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nuix.Item;

public class DatasetUtils {
    public static DatasetMetadata getFileDataSet(Map<String, DatasetMetadata> datasetsMetadata, Item item) {
        DatasetMetadata dataSetMetadata = null;
        // The cast throws if the "Data Set ID" evidence value is not a String. A missing ID, or
        // one absent from the map, yields null.
        String datasetId = (String) item.getEvidenceMetadata().get("Data Set ID");
        if (datasetId != null) {
            dataSetMetadata = datasetsMetadata.get(datasetId);
        }
        return dataSetMetadata;
    }

    public static String getRelativePathForDatasetItem(Item datasetItem) {
        String[] pathNames = datasetItem.getPathNames().toArray(new String[0]);
        // Element 0 is dropped and the rest is joined. For example, ["root","a","b.txt"] gives
        // "a/b.txt" with the platform separator. One name or none gives null.
        if (pathNames.length > 1) {
            return Paths.get(pathNames[1], Arrays.copyOfRange(pathNames, 2, pathNames.length)).normalize().toString();
        }
        return null;
    }

    public static String[] getRelativePathSplit(String relativePath) {
        // After normalize, "a/./b/c.txt" becomes "a/b/c.txt". Names are collected from the last
        // one up to the root, where getFileName is null, then reversed to give ["a","b","c.txt"].
        Path path = Paths.get(relativePath).normalize();
        List<String> fileNames = new ArrayList<>();
        fileNames.add(path.getFileName().toString());

        Path parentPath = path;
        while ((parentPath = parentPath.getParent()) != null && parentPath.getFileName() != null) {
            fileNames.add(parentPath.getFileName().toString());
        }

        Collections.reverse(fileNames);
        return fileNames.toArray(new String[0]);
    }
}
