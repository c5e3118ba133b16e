/*
 * Aggregates upload statistics for one combination of uploader, client and server details, matter
 * and dataset. The constructor copies those identity fields from a FileInfo, a Dataset and a
 * Matter, and sets id with the static computeUniqueKey. The counters start at zero, and each
 * addFileInfo call adds one file's figures. The file passed to the constructor is therefore
 * counted only once addFileInfo is also called with it.
 */
package com.ralravia.automate.utils.models.api.dataset;

import com.ralravia.automate.utils.models.api.client.Matter;

public class FileUploadHistory {

  private String id;
  private String clientId;
  private String matterId;
  private String datasetId;
  private String dataRepositoryId;
  private String username;
  private String clientIpAddresses;
  private String serverIpAddress;
  private String serverName;
  private String serverRole;
  private int fileCount;
  private int interruptedCount;
  private long size;
  private long uploadDuration;

  /**
   * All three arguments are dereferenced here, so none of them may be null.
   */
  public FileUploadHistory(FileInfo fileInfo, Dataset dataset, Matter matter) {
    super();

    this.username = fileInfo.getAddedBy();
    this.clientIpAddresses = fileInfo.getClientIpAddresses();
    this.serverIpAddress = fileInfo.getServerIpAddress();
    this.serverName = fileInfo.getServerName();
    this.serverRole = fileInfo.getServerRole();

    this.clientId = matter.getClientId();
    this.matterId = matter.getId();
    this.datasetId = dataset.getId();
    this.dataRepositoryId = dataset.getDataRepositoryId();

    this.id = computeUniqueKey(fileInfo, dataset, matter);
  }

  public void addFileInfo(FileInfo fileInfo) {
    // Counts one per call, whatever the added FileInfo's own fileCount is. Adding files of size
    // 100 and 250 gives fileCount 2 and size 350.
    this.fileCount += 1;
    this.size += fileInfo.getSize();
    this.interruptedCount += fileInfo.getInterruptedCount();
    this.uploadDuration += fileInfo.getUploadDuration();
  }

  /**
   * Concatenates the nine parts with no separator, and a null part appears as "null". The
   * constructor stores this value as id.
   */
  public static String computeUniqueKey(FileInfo info, Dataset dataset, Matter matter) {
    return info.getAddedBy() +
      info.getClientIpAddresses() +
      info.getServerIpAddress() +
      info.getServerName() +
      info.getServerRole() +
      matter.getClientId() +
      matter.getId() +
      dataset.getId() +
      dataset.getDataRepositoryId()
      ;
  }

  /**
   * Differs from the id: it joins only the five uploader and server fields with dashes and leaves
   * out client, matter, dataset and repository, giving for example "u1-c1-s1-n1-r1". It reads the
   * current field values, so setters called after construction change the result.
   */
  public String computeUniqueKey() {
    return this.username + '-' +
      this.clientIpAddresses + '-' +
      this.serverIpAddress + '-' +
      this.serverName + '-' +
      this.serverRole;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getMatterId() {
    return matterId;
  }

  public void setMatterId(String matterId) {
    this.matterId = matterId;
  }

  public String getDatasetId() {
    return datasetId;
  }

  public void setDatasetId(String datasetId) {
    this.datasetId = datasetId;
  }

  public String getDataRepositoryId() {
    return dataRepositoryId;
  }

  public void setDataRepositoryId(String dataRepositoryId) {
    this.dataRepositoryId = dataRepositoryId;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getClientIpAddresses() {
    return clientIpAddresses;
  }

  public void setClientIpAddresses(String clientIpAddresses) {
    this.clientIpAddresses = clientIpAddresses;
  }

  public String getServerIpAddress() {
    return serverIpAddress;
  }

  public void setServerIpAddress(String serverIpAddress) {
    this.serverIpAddress = serverIpAddress;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public String getServerRole() {
    return serverRole;
  }

  public void setServerRole(String serverRole) {
    this.serverRole = serverRole;
  }

  public int getFileCount() {
    return fileCount;
  }

  public void setFileCount(int fileCount) {
    this.fileCount = fileCount;
  }

  public int getInterruptedCount() {
    return interruptedCount;
  }

  public void setInterruptedCount(int interruptedCount) {
    this.interruptedCount = interruptedCount;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getUploadDuration() {
    return uploadDuration;
  }

  public void setUploadDuration(long uploadDuration) {
    this.uploadDuration = uploadDuration;
  }
}
