/*
 * Serializable holder for a scheduled event: a type string, the identifier and name of a legal
 * hold, and the custodians attached to it, all exposed through plain getters and setters.
 */
package com.ralravia.automate.utils.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScheduleEvent implements Serializable
{
	private String type;
	private String legalHoldId;
	private String legalHoldName;
	private List<LegalHoldCustodian> custodians;

	public ScheduleEvent()
	{
	}

	public ScheduleEvent(String type, String legalHoldId, String legalHoldName)
	{
		this.type = type;
		this.legalHoldId = legalHoldId;
		this.legalHoldName = legalHoldName;
		this.custodians = new ArrayList<>();
	}

	/**
	 * Only the three-argument constructor creates the custodians list. This one and the no-arg
	 * constructor leave it null, so callers must check for null or call setCustodians before
	 * adding.
	 */
	public ScheduleEvent(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLegalHoldId()
	{
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId)
	{
		this.legalHoldId = legalHoldId;
	}

	public String getLegalHoldName()
	{
		return legalHoldName;
	}

	public void setLegalHoldName(String legalHoldName)
	{
		this.legalHoldName = legalHoldName;
	}

	public List<LegalHoldCustodian> getCustodians()
	{
		return custodians;
	}

	public void setCustodians(List<LegalHoldCustodian> custodians)
	{
		this.custodians = custodians;
	}
}
