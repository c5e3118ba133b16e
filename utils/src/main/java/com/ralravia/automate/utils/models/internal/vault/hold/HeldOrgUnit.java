/*
 * Names an org unit under hold and its hold date, kept as a nullable Long.
 */
package com.ralravia.automate.utils.models.internal.vault.hold;

import com.ralravia.automate.utils.general.FormattingUtils;

public class HeldOrgUnit {
	private String orgUnitId;
	private Long holdDate;

	public String getOrgUnitId() { return orgUnitId; }

	public void setOrgUnitId(String orgUnitId) { this.orgUnitId = orgUnitId; }

	public Long getHoldDate() { return holdDate; }

	public void setHoldDate(Long holdDate) { this.holdDate = holdDate; }

	/**
	 * Fills the same holdDate field by parsing a Zulu time string with FormattingUtils.
	 */
	public void setHoldTime(String holdTime) { this.holdDate = FormattingUtils.parseZuluDateTime(holdTime); }

	@Override
	public String toString() {
		String str = "OrgUnit{"
				+ "orgUnitId=" + orgUnitId;
		// A null date is left out, giving OrgUnit{orgUnitId=x}.
		if (holdDate != null)
			str += ",holdDate=" + holdDate;
		return str + '}';
	}
}
