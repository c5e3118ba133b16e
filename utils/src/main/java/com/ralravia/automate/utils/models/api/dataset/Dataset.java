/*
 * Models a dataset record for the API: its identifiers, lifecycle state, dates, space budget,
 * metadata header list and collection links, plus the user permissions it inherits from
 * UserPermissionModel. A new instance starts in DRAFT. Each isX check compares state with one
 * DatasetState value and is kept out of JSON. setDefaults fills name, description and type when
 * they are missing, and takeSpace draws down usableSpace. clone returns a copy with its own header
 * list, while cloneLimited builds a new dataset that carries only id, name, description, matter
 * and permissions.
 */
package com.ralravia.automate.utils.models.api.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class Dataset extends UserPermissionModel implements Cloneable {

  @Schema(description="Dataset ID", example="11111111-1111-1111-1111-111111111111")
  private String id;

  @Schema(description="Matter ID", example="11111111-1111-1111-1111-111111111111")
  private String matterId;

  @Schema(description="Dataset Name", example="Upload 1")
  private String name;

  @Schema(description="Dataset Description", example="Data uploaded by custodian")
  private String description;

  @Schema(description="Data Repository ID", example="11111111-1111-1111-1111-111111111111")
  private String dataRepositoryId;

  @Schema(description="Dataset Path", example="\\Storage.local\\Dataset 01")
  private String path;

  @Schema(description="Dataset State")
  private DatasetState state = DatasetState.DRAFT;

  @Schema(description="Data Number")
  private Integer number;

  @Schema(description="Dataset Created (Epoch)", example="1641034800000")
  private Long createdDate;

  @Schema(description="Dataset Last Modified (Epoch)", example="1641034800000")
  private Long lastModifiedDate;

  @Schema(description="Dataset Finalized (Epoch)", example="1641034800000")
  private Long finalizedDate;

  @Schema(description="Dataset Archived Date (Epoch)", example="1641034800000")
  private Long archivedDate;


  @Schema(description="Usable Space")
  private Long usableSpace;


  @Schema(description="Require Metadata Headers")
  private List<String> fileMetadataHeaders;

  @Schema(description="Dataset Custodian", example="jsmith@example.com")
  private String datasetCustodian;

  @Schema(description="Collection ID", example="11111111-1111-1111-1111-111111111111")
  private String collectionId;

  @Schema(description="Collection Target ID", example="11111111-1111-1111-1111-111111111111")
  private String collectionTargetId;

  @Schema(description="Notice ID", example="11111111-1111-1111-1111-111111111111")
  private String noticeEventId;

  @Schema(description="Dataset Type")
  private DatasetType type;

  @Schema(description="Dataset Path Format")
  private DatasetPathFormat pathFormat;

  @Override
  public Dataset clone() {
    Dataset clone = (Dataset) super.clone();

    // Copy Metadata Headers
    if (this.fileMetadataHeaders != null) {
      clone.setFileMetadataHeaders(new ArrayList<>(this.fileMetadataHeaders));
    }

    return clone;
  }

  /**
   * Subtracts in place, unboxing and reboxing the Long: 1000 with size 300 leaves 700. The result
   * is not clamped, so 100 minus 300 leaves -200.
   */
  public void takeSpace(long size) {

    if (this.usableSpace != null) {
      this.usableSpace -= size;
    }

  }

  @JsonIgnore
  public boolean isDraft() {
    return this.state == DatasetState.DRAFT;
  }

  @JsonIgnore
  public boolean isFinalized() {
    return this.state == DatasetState.FINALIZED;
  }

  @JsonIgnore
  public boolean isArchived() {
    return this.state == DatasetState.ARCHIVED;
  }

  @JsonIgnore
  public boolean isHidden() {
    return this.state == DatasetState.HIDDEN;
  }

  @JsonIgnore
  public boolean isExpired() {
    return this.state == DatasetState.EXPIRED;
  }

  @JsonIgnore
  public boolean isDeleted() {
    return this.state == DatasetState.DELETED;
  }

  @JsonIgnore
  public boolean isActiveCollection() {
    return this.state == DatasetState.ACTIVE_COLLECTION;
  }

  public String getMatterId() {
    return matterId;
  }

  public void setMatterId(String matterId) {
    this.matterId = matterId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Trims on read only, so "  Upload 1 " comes back as "Upload 1". The field keeps whatever
   * setName stored, and cloneLimited, which copies the field directly, passes the untrimmed text
   * along.
   */
  public String getName() {
    return name == null ? null : name.trim();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDataRepositoryId() {
    return dataRepositoryId;
  }

  public void setDataRepositoryId(String dataRepositoryId) {
    this.dataRepositoryId = dataRepositoryId;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public DatasetState getState() {
    return state;
  }

  public void setState(DatasetState state) {
    this.state = state;
  }

  /**
   * Returns the stored list itself, not a copy, so changes made through it alter this dataset.
   */
  public List<String> getFileMetadataHeaders() {
    return fileMetadataHeaders;
  }

  public void setFileMetadataHeaders(List<String> fileMetadataHeaders) {
    this.fileMetadataHeaders = fileMetadataHeaders;
  }

  public Integer getNumber() {
    return number;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }

  public Long getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Long createdDate) {
    this.createdDate = createdDate;
  }

  public Long getFinalizedDate() {
    return finalizedDate;
  }

  public void setFinalizedDate(Long finalizedDate) {
    this.finalizedDate = finalizedDate;
  }

  public Long getLastModifiedDate() {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(Long lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  public Long getArchivedDate() {
    return archivedDate;
  }

  public void setArchivedDate(Long archivedDate) {
    this.archivedDate = archivedDate;
  }

  public Long getUsableSpace() {
    return usableSpace;
  }

  public void setUsableSpace(Long usableSpace) {
    this.usableSpace = usableSpace;
  }

  public String getDatasetCustodian() {
    return datasetCustodian;
  }

  public void setDatasetCustodian(String datasetCustodian) {
    this.datasetCustodian = datasetCustodian;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  public String getCollectionTargetId() {
    return collectionTargetId;
  }

  public void setCollectionTargetId(String collectionTargetId) {
    this.collectionTargetId = collectionTargetId;
  }

  public String getNoticeEventId() {
    return noticeEventId;
  }

  public void setNoticeEventId(String noticeEventId) {
    this.noticeEventId = noticeEventId;
  }

  public DatasetType getType() {
    return type;
  }

  public void setType(DatasetType type) {
    this.type = type;
  }

  public DatasetPathFormat getPathFormat() {
    return pathFormat;
  }

  public void setPathFormat(DatasetPathFormat pathFormat) {
    this.pathFormat = pathFormat;
  }


  /**
   * Fills only fields that are null. The name check goes through getName, so a name of only spaces
   * trims to an empty string and is kept rather than replaced. With a null id the default name
   * becomes "Data Set null". Description becomes empty and type becomes MANAGED; state is not
   * filled here.
   */
  public void setDefaults() {
    if (getName() == null) {
      setName("Data Set " + getId());
    }

    if (getDescription() == null) {
      setDescription("");
    }

    if (getType() == null) {
      setType(DatasetType.MANAGED);
    }
  }

  /**
   * Builds a fresh Dataset instead of cloning. Every field other than id, name, description,
   * matterId and the user permissions therefore keeps its declared default: state DRAFT and the
   * other fields of this class null. Name is read from the field, so it stays untrimmed.
   */
  public Dataset cloneLimited() {
    Dataset limited = new Dataset();

    limited.id = this.id;
    limited.name = this.name;
    limited.description = this.description;
    limited.matterId = this.matterId;
    limited.setUserPermissions(cloneUserPermissions());

    return limited;
  }
}
