/*
 * Describes one batch of a job for utilization reporting: its identifiers, its type, its start,
 * end and next-event times as epoch numbers, and the license worker count and type it ran with.
 * The epoch fields are stored raw, and the three get...Date methods derive readable timestamps
 * from them on each call, so only the epochs need to be set.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Unknown JSON properties are skipped on deserialization, so input carrying extra fields still
 * binds to this model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchUtilizationModel implements Serializable{

  private String batchId;
  private BatchType batchType;
  private String jobId;
  private String clientId;
  private String matterId;
  private String caseId;
  /**
   * Epoch values are handed to Joda's DateTime, which reads them as milliseconds since the Unix
   * epoch.
   */
  private Long batchStartEpoch;
  private Long batchEndEpoch;
  private Long batchNextEventEpoch;
  private Integer licenseWorkersCount;
  private String licenseType;
  private String nuixVersion;

  /**
   * Each constant is written to and read from JSON by its quoted label; for example LEGAL_EXPORT
   * appears as "Legal Export". Renaming a constant leaves the JSON unchanged, but changing a label
   * changes it.
   */
  public static enum BatchType {
    @JsonProperty("Load")
    LOAD,
    @JsonProperty("Reload")
    RELOAD,
    @JsonProperty("Legal Export")
    LEGAL_EXPORT,
    @JsonProperty("Discover Export")
    DISCOVER_EXPORT,
    @JsonProperty("Relativity Export")
    RELATIVITY_EXPORT,
    @JsonProperty("Native Export")
    NATIVE_EXPORT,
    @JsonProperty("Other Export")
    OTHER_EXPORT,
    @JsonProperty("OCR")
    OCR,
    @JsonProperty("Image")
    IMAGE,
    @JsonProperty("Other Non-Worker")
    OTHER_NON_WORKER
  }

  public String getNuixVersion() {
    return nuixVersion;
  }

  public void setNuixVersion(String nuixVersion) {
    this.nuixVersion = nuixVersion;
  }

  public Integer getLicenseWorkersCount(){
    return licenseWorkersCount;
  }

  public void setLicenseWorkersCount(Integer licenseWorkersCount){
    this.licenseWorkersCount = licenseWorkersCount;
  }

  public String getLicenseType(){
    return licenseType;
  }

  public void setLicenseType(String licenseType){
    this.licenseType = licenseType;
  }

  public String getBatchId() {
    return batchId;
  }

  public void setBatchId(String batchId) {
    this.batchId = batchId;
  }

  public BatchType getBatchType() {
    return batchType;
  }

  public void setBatchType(BatchType batchType) {
    this.batchType = batchType;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getCaseId() {
    return caseId;
  }

  public void setCaseId(String caseId) {
    this.caseId = caseId;
  }

  public Long getBatchStartEpoch() {
    return batchStartEpoch;
  }

  public void setBatchStartEpoch(Long batchStartEpoch) {
    this.batchStartEpoch = batchStartEpoch;
  }

  public Long getBatchEndEpoch() {
    return batchEndEpoch;
  }

  public void setBatchEndEpoch(Long batchEndEpoch) {
    this.batchEndEpoch = batchEndEpoch;
  }

  /**
   * Returns null when no start epoch is set. Otherwise it converts the epoch to a DateTime in the
   * JVM default time zone and returns its ISO-8601 text, so the same epoch prints with a different
   * offset on machines set to different zones.
   */
  public String getBatchStartDate(){
    if (batchStartEpoch == null){
      return null;
    }else {
      return new DateTime(batchStartEpoch).withZone(DateTimeZone.getDefault()).toString();
    }
  }

  public String getBatchEndDate(){
    if (batchEndEpoch == null){
      return null;
    }else {
      return new DateTime(batchEndEpoch).withZone(DateTimeZone.getDefault()).toString();
    }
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

  public Long getBatchNextEventEpoch() {
    return batchNextEventEpoch;
  }

  public void setBatchNextEventEpoch(Long batchNextEventEpoch) {
    this.batchNextEventEpoch = batchNextEventEpoch;
  }

  /**
   * Uses the same null check and default-zone ISO-8601 conversion as the start and end date
   * getters.
   */
  public String getBatchNextEventDate(){
    if (batchNextEventEpoch == null){
      return null;
    }else {
      return new DateTime(batchNextEventEpoch).withZone(DateTimeZone.getDefault()).toString();
    }
  }
}
