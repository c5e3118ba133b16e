package com.ralravia.automate.workflow.core.execution.operations;

/**
 * Operations that run a processing job identified by a GUID.
 */
public interface WorkerBasedOperation {
	
	/**
	 * Returns the GUID identifying this operation's processing job.
	 */
	public String getProcessingJobGuid();	

}
