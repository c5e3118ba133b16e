/*
 * Groups the NuixCaseStat rows for one case under its id; the list reference is stored and
 * returned as given, with no copy and no check that each row's nuixCaseId matches.
 */
package com.ralravia.automate.utils.utilization;

import java.util.List;

public class NuixCaseStats  {
	private String nuixCaseId;
	private List<NuixCaseStat> nuixCaseStats;
	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	public List<NuixCaseStat> getNuixCaseStats() {
		return nuixCaseStats;
	}
	public void setNuixCaseStats(List<NuixCaseStat> nuixCaseStats) {
		this.nuixCaseStats = nuixCaseStats;
	}

}
