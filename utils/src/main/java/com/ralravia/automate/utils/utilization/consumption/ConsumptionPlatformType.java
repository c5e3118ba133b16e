/*
 * Lists the platforms a consumption event can be recorded against.
 */
package com.ralravia.automate.utils.utilization.consumption;

public enum ConsumptionPlatformType{
	NUIX_ENGINE, 
	NUIX_DISCOVER,
	NUIX_NLP,
	NUIX_RAMPIVA,
	NUIX_AUTOMATE,
	RELATIVITY_REVIEW,
	MICROSOFT_PURVIEW,
	GOOGLE_VAULT,
	ORACLE_ACONEX
}
