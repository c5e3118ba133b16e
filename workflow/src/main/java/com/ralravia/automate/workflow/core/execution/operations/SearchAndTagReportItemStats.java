/*
 * A mutable record of one search's report figures: hit, family, top-level and descendant counts
 * and sizes, their exclusive counterparts, the keyword, the query, a custodian, and three Boolean
 * flags that start false.
 */
package com.ralravia.automate.workflow.core.execution.operations;

/**Item count and size statistics of a search, used for reporting.
 * 
 */
public class SearchAndTagReportItemStats {
	public long hitsCount;
	public long familyCount;
	public long topLevelCount;
	public long descendantsCount;
	public long hitsSize;
	public long familySize;
	public long descendantsSize;
	
	public long exclusiveHitsCount;
	public long exclusiveFamilyCount;
	public long exclusiveTopLevelCount;
	public long exclusiveHitsSize;
	public long exclusiveFamilySize;
	
	public String keyword = "";
	public String searchQuery = "";

	public Boolean invalidQuery = false;
	public Boolean invalidTag = false;
	public Boolean additionalTextAfterQuery = false;

	public String custodian = "";
}
