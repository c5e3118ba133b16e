/*
 * Holds the criteria for selecting archived jobs: a window on the last state change date given as
 * two epoch values, a maximum result count, and sets of submitters, client IDs and matter IDs. It
 * only stores these values and applies none of them. Dates and count that are never set read as 0,
 * and sets that are never set read as null.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class JobArchiveFilter implements Serializable
{
	@Schema(description = "Last State Changed Date On or After (Epoch)", example = "1641034800000")
	private long lastStateChangedDateOnOrAfter;
	
	@Schema(description = "Last State Changed Date On or Before (Epoch)", example = "1641034800000")
	private long lastStateChangedDateOnOrBefore;
	
	/**
	 * A plain int with no bound checked here, so zero or negative values pass through unchanged to
	 * whatever reads the filter.
	 */
	@Schema(description = "Max Count", example = "50")
	private int maxCount;
	
	@Schema(description = "Submitters")
	private Set<String> submitters;
	
	@Schema(description = "Client IDs")
	private Set<String> clientIds;
	
	@Schema(description = "Matter IDs")
	private Set<String> matterIds;
	
	public void setLastStateChangedDateOnOrAfter(long lastStateChangedDateOnOrAfter)
	{
		this.lastStateChangedDateOnOrAfter = lastStateChangedDateOnOrAfter;
	}
	
	public void setLastStateChangedDateOnOrBefore(long lastStateChangedDateOnOrBefore)
	{
		this.lastStateChangedDateOnOrBefore = lastStateChangedDateOnOrBefore;
	}
	
	public long getLastStateChangedDateOnOrAfter()
	{
		return lastStateChangedDateOnOrAfter;
	}

	public long getLastStateChangedDateOnOrBefore()
	{
		return lastStateChangedDateOnOrBefore;
	}
	
	public int getMaxCount()
	{
		return maxCount;
	}
	
	public void setMaxCount(int maxCount)
	{
		this.maxCount = maxCount;
	}

	public Set<String> getSubmitters()
	{
		return submitters;
	}

	public void setSubmitters(Set<String> submitters)
	{
		this.submitters = submitters;
	}

	public Set<String> getClientIds()
	{
		return clientIds;
	}

	public void setClientIds(Set<String> clientIds)
	{
		this.clientIds = clientIds;
	}

	public Set<String> getMatterIds()
	{
		return matterIds;
	}

	public void setMatterIds(Set<String> matterIds)
	{
		this.matterIds = matterIds;
	}
}
