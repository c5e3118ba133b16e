/*
 * Holds an item together with the engine ID, job ID and status of a job run on it. Subclasses
 * decide the file name reported for the item.
 */
package com.ralravia.automate.workflow.core.execution.options.veritone;

import com.ralravia.automate.utils.models.internal.veritone.JobStatus;

import nuix.Item;

public abstract class ItemVeritoneJob {
  protected Item item;
  /**
   * The engine ID, job ID and status stay null until their setters are called, because the
   * constructor sets only the item.
   */
  protected String engineId;
  protected String jobId;
  protected JobStatus jobStatus;

  public ItemVeritoneJob(Item item) {
    this.item = item;
  }

  /**
   * Each concrete job type supplies the file name for its item.
   */
  public abstract String getFileName();


    /* *************************************
    *  GETTERS
    ************************************** */

  public Item getItem() {
    return item;
  }

  public String getEngineId() {
    return engineId;
  }

  public String getJobId() {
    return jobId;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }


    /* *************************************
    *  SETTERS
    ************************************** */

  public void setItem(Item item) {
    this.item = item;
  }

  public void setEngineId(String engineId) {
    this.engineId = engineId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public void setJobStatus(JobStatus jobStatus) {
    this.jobStatus = jobStatus;
  }
}
