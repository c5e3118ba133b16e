/*
 * Kinds of sub-resource id, such as worker type or custodian ids.
 */
package com.ralravia.automate.utils.utilization.consumption;

public enum ResourceSubType{
	NUIX_WORKER_TYPE, 
	CUSTODIAN_IDS,
	METHOD_REFERENCE,
	HTTP_METHOD
}
