/*
 * Serializable request body for lock calls to the graph service, carrying the case id, the job id
 * and an execution state.
 */
package com.ralravia.automate.workflow.core.utils.memgraph;

import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.Serializable;

public class MemgraphJobInfo implements Serializable {

  private String caseId;
  private String jobId;
  private ExecutionState executionState;
  
  public String getCaseId() {
    return caseId;
  }
  public void setCaseId(String caseId) {
    this.caseId = caseId;
  }
  public String getJobId() {
    return jobId;
  }
  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
  public ExecutionState getExecutionState() {
    return executionState;
  }
  public void setExecutionState(ExecutionState executionState) {
    this.executionState = executionState;
  }
  
  @Override
  public String toString() {
    // Fields that were never set print as null, as the case id does in the release log.
    return "Job "+jobId+", Case "+caseId+", "+executionState;
  }
  
}
