package com.ralravia.automate.utils.models.internal.vault.hold;

/**
 * Search terms and time range of the held data; any of them may be null.
 */
public class HeldGroupsQuery {
	/**
	 * Times stay as text. Nothing here checks that they parse or that the start comes before the
	 * end.
	 */
	private String terms;
	private String startTime;
	private String endTime;

	public String getTerms() { return terms; }

	public void setTerms(String terms) { this.terms = terms; }

	public String getStartTime() { return startTime; }

	public void setStartTime(String startTime) { this.startTime = startTime; }

	public String getEndTime() { return endTime; }

	public void setEndTime(String endTime) { this.endTime = endTime; }

	@Override
	public String toString() {
		return "HeldGroupsQuery{"
				+ "terms=" + terms
				+ ",startTime=" + startTime
				+ ",endTime=" + endTime + '}';
	}
}
