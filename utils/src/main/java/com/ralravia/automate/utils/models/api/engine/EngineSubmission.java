/*
 * Holds the values a caller supplies to define an engine: name, server, licence source, execution
 * profile, target and minimum worker counts, and priority. It carries only the settings Engine
 * shares, with no ID, status, error, versions or job progress, which Engine keeps as runtime
 * state. Each getter returns its field as stored, with no defaults or checks. This class, unlike
 * Engine, does not fall back to the target count when no minimum is given.
 */
package com.ralravia.automate.utils.models.api.engine;

import com.ralravia.automate.utils.models.api.job.Priority;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class EngineSubmission implements Serializable
{
	@Schema(description = "Engine Name", example = "Processing Engine A")
	private String name;
	
	@Schema(description = "Server ID", example = "11111111-1111-1111-1111-111111111111")
	private String serverId;
	
	@Schema(description = "Nuix License Source ID", example = "11111111-1111-1111-1111-111111111111")
	private String nuixLicenceSourceId;
	
	@Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String executionProfileId;
	
	/**
	 * May be null, and nothing here checks it against the minimum or for a value of zero or below.
	 */
	@Schema(description = "Engine Target Workers Count", example = "4")
	private Integer targetNuixWorkers;
	
	/**
	 * When unset this stays null here. An Engine holding the same values would report the target
	 * count from getMinNuixWorkers, for example 4 when the target is 4.
	 */
	@Schema(description = "Engine Minimum Workers Count", example = "2")
	private Integer minNuixWorkers;
	
	/**
	 * May be null, since no default priority is applied in this class.
	 */
	@Schema(description = "Engine Priority")
	private Priority priority;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getServerId()
	{
		return serverId;
	}
	
	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}
	
	public String getNuixLicenceSourceId()
	{
		return nuixLicenceSourceId;
	}
	
	public void setNuixLicenceSourceId(String nuixLicenceSourceId)
	{
		this.nuixLicenceSourceId = nuixLicenceSourceId;
	}
	
	public String getExecutionProfileId()
	{
		return executionProfileId;
	}
	
	public void setExecutionProfileId(String executionProfileId)
	{
		this.executionProfileId = executionProfileId;
	}
	
	public Integer getTargetNuixWorkers()
	{
		return targetNuixWorkers;
	}
	
	public void setTargetNuixWorkers(Integer targetNuixWorkers)
	{
		this.targetNuixWorkers = targetNuixWorkers;
	}
	
	public Integer getMinNuixWorkers()
	{
		return minNuixWorkers;
	}
	
	public void setMinNuixWorkers(Integer minNuixWorkers)
	{
		this.minNuixWorkers = minNuixWorkers;
	}
	
	public Priority getPriority()
	{
		return priority;
	}
	
	public void setPriority(Priority priority)
	{
		this.priority = priority;
	}
}
