/*
 * Carries the reporting view of one job: identifiers for the job, matter, resource pool, server
 * and engine, and the version strings of the components that ran it. It also holds the job's
 * priority, its submitter, its submit, start and end times as epoch milliseconds, its workflow id,
 * execution state and completion percentage, and flags for errors, warnings and confidentiality.
 * Values go in through the setters and come back unchanged, except that the three get...Date
 * methods derive ISO-8601 text from the epoch fields each time they are called.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import com.ralravia.automate.utils.utilization.Priority;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JobUtilizationModel implements Serializable {

  private String jobId;
  private String jobName;
  private String matterId;
  private String resourcePoolId;
  private String serverId;
  private String engineId;
  /**
   * Each version string is stored and returned as given; nothing here compares or parses them.
   */
  private String jobSchedulerVersion;
  private String jobEngineServerVersion;
  private String jobEngineWorkflowVersion;
  private String jobEngineNuixVersion;
  private Priority jobPriority;
  private String jobSubmittedBy;
  /**
   * The submitted, start and end epochs are milliseconds since the Unix epoch, as DateTime
   * expects. They stay null until set, and the matching date getters turn that null into a null
   * result.
   */
  private Long jobSubmittedEpoch;
  private Long jobStartEpoch;
  private Long jobEndEpoch;
  private String libraryWorkflowId;
  private ExecutionState jobExecutionState;
  /**
   * A primitive double, so it reads 0.0 until set and cannot be null, unlike the object-typed
   * fields around it.
   */
  private double jobPercentageComplete;
  /**
   * These flags are Boolean objects, so each can be true, false or null when never set; callers
   * that unbox them into a boolean must handle null first.
   */
  private Boolean jobIsConfidential;
  private Boolean jobHasErrors;
  private Boolean jobHasWarnings;

  public String getJobSchedulerVersion() {
    return jobSchedulerVersion;
  }

  public void setJobSchedulerVersion(String jobSchedulerVersion) {
    this.jobSchedulerVersion = jobSchedulerVersion;
  }

  public String getJobEngineServerVersion() {
    return jobEngineServerVersion;
  }

  public void setJobEngineServerVersion(String jobEngineServerVersion) {
    this.jobEngineServerVersion = jobEngineServerVersion;
  }

  public String getJobEngineWorkflowVersion() {
    return jobEngineWorkflowVersion;
  }

  public void setJobEngineWorkflowVersion(String jobEngineWorkflowVersion) {
    this.jobEngineWorkflowVersion = jobEngineWorkflowVersion;
  }

  public String getJobEngineNuixVersion() {
    return jobEngineNuixVersion;
  }

  public void setJobEngineNuixVersion(String jobEngineNuixVersion) {
    this.jobEngineNuixVersion = jobEngineNuixVersion;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public String getMatterId() {
    return matterId;
  }

  public void setMatterId(String matterId) {
    this.matterId = matterId;
  }

  public String getEngineId() {
    return engineId;
  }

  public void setEngineId(String engineId) {
    this.engineId = engineId;
  }

  public String getResourcePoolId() {
    return resourcePoolId;
  }

  public void setResourcePoolId(String resourcePoolId) {
    this.resourcePoolId = resourcePoolId;
  }

  public Priority getJobPriority() {
    return jobPriority;
  }

  public void setJobPriority(Priority jobPriority) {
    this.jobPriority = jobPriority;
  }

  public String getJobSubmittedBy() {
    return jobSubmittedBy;
  }

  public void setJobSubmittedBy(String jobSubmittedBy) {
    this.jobSubmittedBy = jobSubmittedBy;
  }

  public Long getJobSubmittedEpoch() {
    return jobSubmittedEpoch;
  }

  public void setJobSubmittedEpoch(Long jobSubmittedEpoch) {
    this.jobSubmittedEpoch = jobSubmittedEpoch;
  }

  public Long getJobStartEpoch() {
    return jobStartEpoch;
  }

  public void setJobStartEpoch(Long jobStartEpoch) {
    this.jobStartEpoch = jobStartEpoch;
  }

  public Long getJobEndEpoch() {
    return jobEndEpoch;
  }

  public void setJobEndEpoch(Long jobEndEpoch) {
    this.jobEndEpoch = jobEndEpoch;
  }

  public String getLibraryWorkflowId() {
    return libraryWorkflowId;
  }

  public void setLibraryWorkflowId(String libraryWorkflowId) {
    this.libraryWorkflowId = libraryWorkflowId;
  }

  public ExecutionState getJobExecutionState() {
    return jobExecutionState;
  }

  public void setJobExecutionState(ExecutionState jobExecutionState) {
    this.jobExecutionState = jobExecutionState;
  }

  public double getJobPercentageComplete() {
    return jobPercentageComplete;
  }

  public void setJobPercentageComplete(double jobPercentageComplete) {
    this.jobPercentageComplete = jobPercentageComplete;
  }

  public Boolean getJobIsConfidential() {
    return jobIsConfidential;
  }

  public void setJobIsConfidential(Boolean jobIsConfidential) {
    this.jobIsConfidential = jobIsConfidential;
  }

  public Boolean getJobHasErrors() {
    return jobHasErrors;
  }

  public void setJobHasErrors(Boolean jobHasErrors) {
    this.jobHasErrors = jobHasErrors;
  }

  public Boolean getJobHasWarnings() {
    return jobHasWarnings;
  }

  public void setJobHasWarnings(Boolean jobHasWarnings) {
    this.jobHasWarnings = jobHasWarnings;
  }

  /**
   * Returns null when the submit epoch is unset. Otherwise it formats the epoch as ISO-8601 text
   * in the JVM default time zone, so the offset in the string depends on the machine running it.
   */
  public String getJobSubmittedDate() {
    if (jobSubmittedEpoch == null){
      return null;
    }else {
      return new DateTime(jobSubmittedEpoch).withZone(DateTimeZone.getDefault()).toString();
    }
  }

  /**
   * Applies the same conversion as getJobSubmittedDate to the start epoch.
   */
  public String getJobStartDate() {
    if (jobStartEpoch == null){
      return null;
    }else {
      return new DateTime(jobStartEpoch).withZone(DateTimeZone.getDefault()).toString();
    }
  }

  /**
   * Applies the same conversion to the end epoch; a job with no end epoch yields null here.
   */
  public String getJobEndDate() {
    if (jobEndEpoch == null){
      return null;
    }else {
      return new DateTime(jobEndEpoch).withZone(DateTimeZone.getDefault()).toString();
    }
  }

  public String getServerId() {
    return serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }
}
