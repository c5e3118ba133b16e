/*
 * Kinds of resource id an event is charged to: cases, workspaces, matters, projects, datasets or
 * endpoints.
 */
package com.ralravia.automate.utils.utilization.consumption;

public enum ResourceType{
	NUIX_ENGINE_CASE_ID, 
	NUIX_DISCOVER_CASE_ID,  
	RELATIVITY_WORKSPACE_ID, 
	PURVIEW_CASE_ID, 
	VAULT_MATTER_ID, 
	NUIX_AUTOMATE_LEGAL_HOLD_ID,  
	ACONEX_PROJECT_ID, 
	NUIX_AUTOMATE_DATASET_ID,
	REST_ENDPOINT
}
