/*
 * Serializable bean holding a dataset's name, base path, custodian, metadata field names and
 * metadata assign mode, plus two maps keyed by string: one to lists of strings and one to nested
 * string-to-string maps. Every field starts null. Each setter stores the given reference as is, so
 * the getters hand back the same map and list objects the caller passed in, and later changes to
 * them show through. toString reports the name, base path, both maps and the field names, but
 * leaves out the custodian and the assign mode.
 */
package com.ralravia.automate.utils.workflow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DatasetMetadata implements Serializable {

    private String name;
    private String basePath;
    /**
     * Each key maps to a list of string values; nothing here checks these lists against
     * metadataFieldNames.
     */
    private Map<String, List<String>> filesMetadata;
    private Map<String, Map<String,String>> filesHashes;
    private List<String> metadataFieldNames;
    private String datasetCustodian;
    /**
     * Holds SELF or SELF_AND_DESCENDANTS, and stays null until set.
     */
    private MetadataAssignMode metadataAssignMode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public Map<String, List<String>> getFilesMetadata() {
        return filesMetadata;
    }

    public void setFilesMetadata(Map<String, List<String>> filesMetadata) {
        this.filesMetadata = filesMetadata;
    }

    public List<String> getMetadataFieldNames() {
        return metadataFieldNames;
    }

    public void setMetadataFieldNames(List<String> metadataFieldNames) {
        this.metadataFieldNames = metadataFieldNames;
    }

    public Map<String, Map<String, String>> getFilesHashes() {
        return filesHashes;
    }

    public void setFilesHashes(Map<String, Map<String, String>> filesHashes) {
        this.filesHashes = filesHashes;
    }

    public String getDatasetCustodian() {
        return datasetCustodian;
    }

    public void setDatasetCustodian(String datasetCustodian) {
        this.datasetCustodian = datasetCustodian;
    }

    public MetadataAssignMode getMetadataAssignMode() {
        return metadataAssignMode;
    }

    public void setMetadataAssignMode(MetadataAssignMode metadataAssignMode) {
        this.metadataAssignMode = metadataAssignMode;
    }

    @Override
    public String toString() {
        return "DataSetMetadata{" +
                "name='" + name + '\'' +
                ", basePath='" + basePath + '\'' +
                ", filesMetadata=" + filesMetadata +
                ", filesHashes=" + filesHashes +
                ", metadataFieldNames=" + metadataFieldNames +
                '}';
    }
}
