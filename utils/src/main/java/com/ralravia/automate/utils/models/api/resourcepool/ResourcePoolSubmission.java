/*
 * Holds the fields a client sends to create or change a resource pool: name, description, active
 * flag, engine ID sets, type, cloud settings, a reference ID and self-registration settings.
 * Unlike ResourcePool it carries no ID, status, log or permissions, and its cloud and registration
 * parts use the submission types. Each accessor stores or returns the given object directly, so
 * sets passed to the setters stay shared with the caller.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class ResourcePoolSubmission implements Serializable
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolSubmission.class);

	@Schema(description = "Resource Pool Name", example = "Pool A")
	private String name;
	@Schema(description = "Resource Pool Description", example = "Sample description")
	private String description;
	@Schema(description = "Is Resource Pool Enabled?", example = "true")
	private Boolean active;
	@Schema(description = "Engine IDs", example =
			"[\"11111111-1111-1111-1111-111111111111\","
					+ "\"22222222-2222-2222-2222-222222222222\"]")
	private Set<String> engineIds;

	@Schema(description = "Remote Engine IDs", example =
			"[\"11111111-1111-1111-1111-111111111111\","
					+ "\"22222222-2222-2222-2222-222222222222\"]")
	private Set<String> remoteEngineIds;

	@Schema(description = "Resource Pool Type")
	private Type type;
	@Schema(description = "Resource Pool Cloud Settings")
	private CloudResourcePoolSettingsSubmission cloudSettings;

	/**
	 * A free-form reference ID; the submission has no pool id field of its own, so this is the
	 * only ID it carries besides the engine IDs.
	 */
	@Schema(description = "Resource Pool Reference ID", example = "11111111-1111-1111-1111-111111111111")
	private String referenceId;

	@Schema(description = "Is Engine Self-Registration Enabled?", example = "true")
	private Boolean autoRegistrationEnabled;

	/**
	 * Self-registration values in submission form; getMinNuixWorkers on it falls back to the
	 * target count.
	 */
	@Schema(description = "Resource Pool Cloud Settings")
	private SelfRegistrationSubmissionSettings selfRegistrationSettings;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	/**
	 * Returns the stored set itself, which may be null when the client sent none.
	 */
	public Set<String> getEngineIds()
	{
		return engineIds;
	}

	public void setEngineIds(Set<String> engineIds)
	{
		this.engineIds = engineIds;
	}

	public Set<String> getRemoteEngineIds()
	{
		return remoteEngineIds;
	}

	public void setRemoteEngineIds(Set<String> remoteEngineIds)
	{
		this.remoteEngineIds = remoteEngineIds;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public CloudResourcePoolSettingsSubmission getCloudSettings()
	{
		return cloudSettings;
	}

	public void setCloudSettings(CloudResourcePoolSettingsSubmission cloudSettings)
	{
		this.cloudSettings = cloudSettings;
	}

	public String getReferenceId()
	{
		return referenceId;
	}

	public void setReferenceId(String referenceId)
	{
		this.referenceId = referenceId;
	}

	/**
	 * This flag is kept separate from selfRegistrationSettings; nothing here checks that settings
	 * are present when the flag is true.
	 */
	public Boolean getAutoRegistrationEnabled() {
		return autoRegistrationEnabled;
	}

	public void setAutoRegistrationEnabled(final Boolean autoRegistrationEnabled) {
		this.autoRegistrationEnabled = autoRegistrationEnabled;
	}

	public SelfRegistrationSubmissionSettings getSelfRegistrationSettings() {
		return selfRegistrationSettings;
	}

	public void setSelfRegistrationSettings(final SelfRegistrationSubmissionSettings selfRegistrationSettings) {
		this.selfRegistrationSettings = selfRegistrationSettings;
	}
}
