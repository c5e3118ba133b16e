/*
 * Lists the external products the licence code can name, with UNKNOWN as a separate constant.
 */
package com.ralravia.automate.utils.licence;

public enum ThirdPartyProduct
{
	NUIX_ENGINE,
	NUIX_NLP,
	NUIX_DISCOVER,
	RELATIVITY_REVIEW,
	RELATIVITY_PROCESSING,
	BRAINSPACE,
	MICROSOFT_PURVIEW,
	GOOGLE_VAULT,
	UNKNOWN
}
