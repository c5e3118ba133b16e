/*
 * Describes one file or directory entry in a dataset: its identity, relative path, size and count
 * figures, uploader and server details, hashes and metadata. The id is built from the dataset id
 * and the relative path. The relative path falls back to the file name when it is unset, so an
 * entry with only a name counts as root. Paths can be normalized on the way in through
 * setRelativePath. fileCount moves one step at a time through the increment and decrement methods
 * and never drops below zero on decrement.
 */
package com.ralravia.automate.utils.models.api.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.FilePathUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FileInfo implements Cloneable {

  @Schema(description="File Info ID", example="11111111-1111-1111-1111-111111111111")
  private String id;

  @Schema(description="Dataset ID", example="11111111-1111-1111-1111-111111111111")
  private String datasetId;

  @Schema(description="Root File ID", example="11111111-1111-1111-1111-111111111111")
  private String rootFileId;

  @Schema(description="File Name", example="file.txt")
  private String name;

  @Schema(description="Relative Path")
  private String relativePath;

  @Schema(description="Directory")
  private Boolean directory;

  @Schema(description="File Count", example="3000")
  private long fileCount;

  @Schema(description="File Size", example="1000000000")
  private long size;

  /**
   * Boxed, unlike size, so it starts as null and can stay null.
   */
  @Schema(description="Total File Size Uploaded", example="1000000000")
  private Long totalSizeUploaded;

  @Schema(description="Added By")
  private String addedBy;

  @Schema(description="File Added Date (Epoch)", example="1641034800000")
  private Long addedDate;

  @Schema(description="Upload Duration (seconds)", example="53")
  private long uploadDuration;

  @Schema(description="Interrupted Count", example="0")
  private int interruptedCount;

  @Schema(description="Client IP Address", example="127.0.0.1")
  private String clientIpAddresses;

  @Schema(description="Server IP Address", example="127.0.0.1")
  private String serverIpAddress;

  @Schema(description="Server Name", example="localhost")
  private String serverName;

  @Schema(description="Server Role", example="Scheduler")
  private String serverRole;

  @Schema(description="File Hashes")
  private Map<String, String> hashes;

  @Schema(description="Metadata")
  private List<String> metadata;

  public FileInfo() {
  }

  public FileInfo(String name) {
    this.name = name;
  }

  @Override
  public FileInfo clone() {
    try {
      return (FileInfo) super.clone();
    } catch (CloneNotSupportedException ignore) { }

    return null;
  }

  /**
   * True only when the name equals the whole relative path: "a.txt" with "a.txt" is root, and
   * "a.txt" with "docs/a.txt" is not. fileName must not be null, or equals throws a
   * NullPointerException.
   */
  public static boolean isRoot(String fileName, String relativePath) {
    return fileName.equals(relativePath);
  }

  @JsonIgnore
  public boolean isRoot() {
    return isRoot(this.getName(), this.getRelativePath());
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Joins the two parts with a colon, so "d1" and "docs/a.txt" give "d1:docs/a.txt"; a null part
   * becomes the text "null".
   */
  public static String computeId(String id, String relativePath) {
    return id + ":" + relativePath;
  }

  /**
   * Set datasetId and either the relative path or the name before calling this. The path goes
   * through the defaulting getter, so when only a name is set the id ends in that name.
   */
  public void computeId() {
    this.id = computeId(this.datasetId, this.getRelativePath());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAddedBy() {
    return addedBy;
  }

  public void setAddedBy(String addedBy) {
    this.addedBy = addedBy;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public Long getTotalSizeUploaded() {
    return totalSizeUploaded;
  }

  public void setTotalSizeUploaded(Long totalSizeUploaded) {
    this.totalSizeUploaded = totalSizeUploaded;
  }

  public String getDatasetId() {
    return datasetId;
  }

  public void setDatasetId(String datasetId) {
    this.datasetId = datasetId;
  }

  public String getRootFileId() {
    return rootFileId;
  }

  public void setRootFileId(String rootFileId) {
    this.rootFileId = rootFileId;
  }

  public Boolean getDirectory() {
    return directory;
  }

  public void setDirectory(Boolean directory) {
    this.directory = directory;
  }

  public long getFileCount() {
    return fileCount;
  }

  public void setFileCount(long fileCount) {
    this.fileCount = fileCount;
  }

  public void incrementFileCount() {
    this.fileCount += 1;
  }

  /**
   * Clamps at zero: a count of 0 stays 0, and a negative count set through setFileCount is reset
   * to 0 instead of going further down.
   */
  public void decrementFileCount() {
    if (this.fileCount > 0) {
      this.fileCount -= 1;
    } else {
      this.fileCount = 0;
    }
  }

  public List<String> getMetadata() {
    return metadata;
  }

  public void setMetadata(List<String> metadata) {
    this.metadata = metadata;
  }

  public Map<String, String> getHashes() {
    return hashes;
  }

  public void setHashes(Map<String, String> hashes) {
    this.hashes = hashes;
  }

  public Long getAddedDate() {
    return addedDate;
  }

  public void setAddedDate(Long addedDate) {
    this.addedDate = addedDate;
  }

  public long getUploadDuration() {
    return uploadDuration;
  }

  public void setUploadDuration(long uploadDuration) {
    this.uploadDuration = uploadDuration;
  }

  public int getInterruptedCount() {
    return interruptedCount;
  }

  public void setInterruptedCount(int interruptedCount) {
    this.interruptedCount = interruptedCount;
  }

  public String getRelativePath() {
    return this.getRelativePath(true);
  }

  /**
   * With defaultToName false the raw field is returned, which may be null; the one-argument getter
   * passes true.
   */
  public String getRelativePath(boolean defaultToName) {
    if (defaultToName && relativePath == null) return name;

    return relativePath;
  }

  /**
   * Stores the value exactly as given, with no normalization.
   */
  public void setRelativePath(String relativePath) {
    this.setRelativePath(relativePath, false);
  }

  /**
   * Normalization runs only when it is requested and the path is non-null; a null path is stored
   * as null either way.
   */
  public void setRelativePath(String relativePath, boolean normalize) {
    if (normalize && relativePath != null) {
      this.relativePath = getNormalizedRelativePath(relativePath);
    } else {
      this.relativePath = relativePath;
    }
  }

  @JsonIgnore
  public static String getNormalizedRelativePath(String relativePath) {
    String[] relativePathParts = FilePathUtils.getRelativePathSplit(relativePath);
    return Paths.get(

      relativePathParts[0],
      Arrays.copyOfRange(relativePathParts, 1, relativePathParts.length)

    ).toString();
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
}
