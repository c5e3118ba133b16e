/*
 * Top-level category of a consumption event, from data loaded to API calls.
 */
package com.ralravia.automate.utils.utilization.consumption;

public enum ConsumptionType{
	DATA_LOADED, 
	DATA_REMOVED,
	DATA_EXPORTED,
	DATA_PROCESESD, 
	WORKER_USED, 
	CUSTODIAN_USED,  
	CUSTODIAN_UNDER_HOLD, 
	DATA_COLLECTED, 
	DATA_UPLOADED, 
	SCRIPTING_API, 
	REST_API
}
