package com.ralravia.automate.utils.models.internal.vault.query;

/**
 * <p>
 * Organizational unit to search
 * </p>
 */
public class OrgUnitInfo
{
	/**
	 * <p>
	 * The ID of the organizational unit
	 * </p>
	 */
	private String orgUnitId;

	public String getOrgUnitId()
	{
		return orgUnitId;
	}

	public void setOrgUnitId(String orgUnitId)
	{
		this.orgUnitId = orgUnitId;
	}

	@Override
	public String toString()
	{
		// Unlike the list types, this prints the id itself. An unset id prints as "null".
		return "OrgUnitInfo{" +
			"orgUnitId=" + orgUnitId +
			"}";
	}
}
