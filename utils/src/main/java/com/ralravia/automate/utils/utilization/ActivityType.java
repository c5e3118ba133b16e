package com.ralravia.automate.utils.utilization;

/**
 * Categories of activity performed by users.
 */
public enum ActivityType {
	/** Workflow design time on matter */
	WORKFLOW_DESIGN,
	
	/** Time submitting administrative requests for data set, collection, hold or workflow on matter */
	ADMINISTRATION,
	
	/** Time configuring data set on matter */
	JOB_SETUP,
	
	/** Time configuring workflow options on matter */
 	JOB_UPDATE,
	
	/** Time monitoring job progress on matter */
	JOB_MONITORING,
	
	/** Time spent uploading derivative data on matter */
	DATA_UPLOAD,
	
	/** Time spent collecting endpoints on matter */
	DATA_COLLECTION,
	
	/** Time spent setting up in place collections on matter */
	COLLECTION_SETUP,
	
	/** Time spent uploading sources to Legal Hold on matter */
	LEGAL_HOLD_UPLOAD,
	
	/**  Time spent setting up Legal Hold on matter */
	LEGAL_HOLD_SETUP,
	
	/** Time spent issuing notices in Legal Hold on matter */
	LEGAL_HOLD_ISSUED,
	
	/** Count of notices issued in Legal Hold on matter */
	LEGAL_HOLD_NOTICE_SENT,
	
	/** Count of custodian notice responses in Legal Hold on matter */
	LEGAL_HOLD_NOTICE_RESPONDED

}
