package com.ralravia.automate.utils.workflow;

import java.io.Serializable;
import java.util.Map;

/**
 * A custodian of a legal hold as handed to the job a legal hold event triggers.
 */
public class LegalHoldCustodian implements Serializable
{
	private String userId;
	private String name;
	private String email;
	private String status;
	/**
	 * Both hold dates are boxed Longs that stay null until set, so check them before unboxing.
	 */
	private Long holdIssuedDate;
	private Long holdReleasedDate;
	private String platform;
	private String platformId;
	/**
	 * The getter returns this same map, so any change made through it reaches the custodian.
	 */
	private Map<String, Object> attributes;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public Long getHoldIssuedDate()
	{
		return holdIssuedDate;
	}

	public void setHoldIssuedDate(Long holdIssuedDate)
	{
		this.holdIssuedDate = holdIssuedDate;
	}

	public Long getHoldReleasedDate()
	{
		return holdReleasedDate;
	}

	public void setHoldReleasedDate(Long holdReleasedDate)
	{
		this.holdReleasedDate = holdReleasedDate;
	}

	public String getPlatform()
	{
		return platform;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public String getPlatformId()
	{
		return platformId;
	}

	public void setPlatformId(String platformId)
	{
		this.platformId = platformId;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes)
	{
		this.attributes = attributes;
	}
}
