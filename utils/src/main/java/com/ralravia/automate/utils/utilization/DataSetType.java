package com.ralravia.automate.utils.utilization;

/**
 * The type of actively processed or monitored data set created using an {@link ActivityType}.
 */
public enum DataSetType {
	/** Data set was configured to ingest supported data sources uploaded within Legal Hold */
	MANAGED,
	
	/** Data set created during a data collection performed with Enterprise Collector Console */
	ECC,
	
	/** Data set created from a repository of files stored using Microsoft Azure. */
	AZURE_CONTAINER,
	
	/** Data set created from a repository of network storage. */
	IN_PLACE	
}
