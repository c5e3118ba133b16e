/*
 * Holds the voice data types a hold covers. The list starts null, and the setter keeps the
 * caller's list rather than a copy.
 */
package com.ralravia.automate.utils.models.internal.vault.hold;

import com.ralravia.automate.utils.models.internal.vault.VoiceCoveredData;

import java.util.List;

public class HeldVoiceQuery {
	private List<VoiceCoveredData> coveredData;

	public HeldVoiceQuery() {}

	public List<VoiceCoveredData> getCoveredData() { return coveredData; }

	public void setCoveredData(List<VoiceCoveredData> coveredData) { this.coveredData = coveredData; }

	@Override
	public String toString() {
		String str = "HeldVoiceQuery{";
		// Only the list size is printed, e.g. HeldVoiceQuery{coveredData=[2]}. A null list gives
		// HeldVoiceQuery{}.
		if (coveredData != null)
			str += "coveredData=[" + coveredData.size() + "]";
		return str + '}';
	}
}
