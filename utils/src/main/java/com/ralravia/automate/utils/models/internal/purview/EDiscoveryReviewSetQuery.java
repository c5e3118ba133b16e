package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An EDiscovery Review Set object which identifies a criteria for selecting specific items from a search and adding them to a review set.
 */
public class EDiscoveryReviewSetQuery extends EDiscoveryObject
{
    /**
     * Review Set Query content query.
     */
    @Schema(description = "Review Set Query Query", example = "created=2022-07-05..2022-08-05")
    private String contentQuery;

    /**
     * @return the contentQuery
     */
    public String getContentQuery()
    {
        // This is the only field added to EDiscoveryObject. The inherited equals ignores it, so
        // queries that differ only in their query text compare equal.
        return contentQuery;
    }

	/**
	 * @param contentQuery the contentQuery to set
	 */
	public void setContentQuery(String contentQuery) {
		this.contentQuery = contentQuery;
	}
}
