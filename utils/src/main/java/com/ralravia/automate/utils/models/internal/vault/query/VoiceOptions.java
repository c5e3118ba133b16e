package com.ralravia.automate.utils.models.internal.vault.query;

import com.ralravia.automate.utils.models.internal.vault.VoiceCoveredData;

import java.util.List;

/**
 * <p>
 * Voice specific options
 * </p>
 */
public class VoiceOptions
{
	/**
	 * <p>
	 * Data types covered by this Matter for this search method
	 * </p>
	 */
	private List<VoiceCoveredData> coveredData;

	/**
	 * Returns the live list, which is null until set.
	 */
	public List<VoiceCoveredData> getCoveredData()
	{
		return coveredData;
	}

	public void setCoveredData(List<VoiceCoveredData> coveredData)
	{
		this.coveredData = coveredData;
	}
}
