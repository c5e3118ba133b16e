/*
 * Defines a fixed set of thirteen named component constants, with no fields or methods.
 */
package com.ralravia.automate.utils.general;

public enum SchedulerComponent
{
	SCHEDULER,
	ODATA_SERVER,
	ENGINE_SERVER,
	API_CLIENT,	
	ENGINE,
	NUIX_LOG,
	NUIX_DERBY_LOG,
	NUIX_STD_ERR_LOG,
	NUIX_STD_OUT_LOG,	
	OTHER,
	PROXY,
	OPENAPI_EXPORT,
	FILE_SERVER
}
