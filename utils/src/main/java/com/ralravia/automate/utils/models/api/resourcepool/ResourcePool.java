/*
 * Represents a resource pool as the API shows it, built either empty or from a ResourcePoolModel,
 * with permissions inherited from UserPermissionModel. The model constructor copies identity,
 * engine ID sets, type, cloud and self-registration settings and status. cloneLimited instead
 * gives a reduced copy without engines, cloud or registration settings. Each pool keeps a
 * CircularBufferLog that collects event lines through addLog, which also sends each line to the
 * class logger. removeSecrets strips secret values from the registration settings.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.TimestampedString;
import com.ralravia.automate.utils.logging.CircularBufferLog;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.resourcepool.AutoRegistrationSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * API representation of a Resource Pool.
 * @see ResourcePoolModel
 * @see Type Type of the Resource Pool.
 */
public class ResourcePool extends UserPermissionModel implements Serializable
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePool.class);

	@Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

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
	private CloudResourcePoolSettings cloudSettings;

	@Schema(description = "Resource Pool Status")
	private Status status;

	@Schema(description = "Is Engine Self-Registration Enabled?", example = "true")
	private Boolean autoRegistrationEnabled;

	@Schema(description = "Self-Registration Engine Settings")
	private AutoRegistrationSettings autoRegistrationSettings;

	/**
	 * Bounded event log for this pool; the no-arg constructor creates an empty one, while the
	 * model constructor takes whatever the model's getLog returns instead of creating one.
	 */
	private CircularBufferLog log;

	@Schema(description = "Resource Pool Log")
	public List<TimestampedString> getLog()
	{
		return log.getLog();
	}

	public void clearLog()
	{
		log.clear();
	}

	/**
	 * Each line goes both to the class logger at info level and to this pool's buffer, so it
	 * appears in the server logs and in getLog.
	 */
	public void addLog(final String logLine)
	{
		LOGGER.info(logLine);
		log.addLog(logLine);
	}

	/**
	 * Needs type to be set, since equals is called on it; only AWS and AZURE count as cloud, so
	 * LOCAL and KUBERNETES return false.
	 */
	public boolean isCloud() {
		return type.equals(Type.AWS) || type.equals(Type.AZURE);
	}

	public ResourcePool()
	{
		log = new CircularBufferLog();
	}

	public ResourcePool(final ResourcePoolModel copy)
	{
		this.id = copy.getId();
		this.name = copy.getName();
		this.description = copy.getDescription();

		// Engine ID sets are always new non-null sets here, left empty when the model has none, so
		// later edits to them do not change the model's collections.
		this.engineIds = new HashSet<>();
		if (copy.getEngineIds() != null)
		{
			this.engineIds.addAll(copy.getEngineIds());
		}

		this.remoteEngineIds = new HashSet<>();
		if (copy.getRemoteEngineIds() != null)
		{
			this.remoteEngineIds.addAll(copy.getRemoteEngineIds());
		}

		this.type = copy.getType();
		this.active = copy.getActive();

		if (copy.getCloudSettings() != null)
		{
			this.cloudSettings = new CloudResourcePoolSettings(copy.getCloudSettings());
		}

		this.autoRegistrationEnabled = copy.getAutoRegistrationEnabled();

		// Registration settings are copied only when the flag is exactly TRUE; a null or false
		// flag leaves them null even if the model holds some.
		if(Boolean.TRUE.equals(autoRegistrationEnabled))
		{

			if (copy.getAutoRegistrationSettings() != null)
			{
				this.autoRegistrationSettings = new AutoRegistrationSettings(copy.getAutoRegistrationSettings());
			}
		}

		this.log = copy.getLog();

		// Status is taken via clone() when present; otherwise it stays null until getStatus
		// creates a default one.
		if (copy.getStatus() != null)
		{
			this.status = copy.getStatus().clone();
		}
	}

	/**
	 * Delegates to the registration settings; when there are none, there is nothing to strip.
	 */
	public void removeSecrets()
	{
		if (autoRegistrationSettings != null)
		{
			autoRegistrationSettings.removeSecrets();
		}
	}

	public CloudResourcePoolSettings getCloudSettings()
	{
		return cloudSettings;
	}

	public void setCloudSettings(CloudResourcePoolSettings cloudSettings)
	{
		this.cloudSettings = cloudSettings;
	}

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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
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

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "Resource Pool " + name + " (" + type + ")";
	}

	public Boolean getAutoRegistrationEnabled() {
		return autoRegistrationEnabled;
	}

	public void setAutoRegistrationEnabled(final Boolean autoRegistrationEnabled) {
		this.autoRegistrationEnabled = autoRegistrationEnabled;
	}

	/**
	 * This getter and setter read and write the autoRegistrationSettings field under the
	 * selfRegistration name.
	 */
	public AutoRegistrationSettings getSelfRegistrationSettings() {
		return autoRegistrationSettings;
	}

	public void setSelfRegistrationSettings(final AutoRegistrationSettings autoRegistrationSettings) {
		this.autoRegistrationSettings = autoRegistrationSettings;
	}

	/**
	 * Creates a default Status on first access so callers never receive null; the created object
	 * is kept and returned on later calls.
	 */
	public Status getStatus() {
		if (status == null)
		{
			status = new Status();
		}
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Builds a reduced copy that keeps identity, active flag, type, user permissions and a limited
	 * status. Cloud and registration settings stay null, the log is a new empty one, and both
	 * engine sets are empty.
	 */
	public ResourcePool cloneLimited() {
		ResourcePool limited = new ResourcePool();
		limited.id = this.id;
		limited.name = this.name;
		limited.description = this.description;
		limited.active = this.active;
		limited.setUserPermissions(cloneUserPermissions());
		if (this.status != null)
		{
			limited.setStatus(this.status.cloneLimited());
		}
		limited.type = this.type;
		limited.engineIds = new HashSet<>();
		limited.remoteEngineIds = new HashSet<>();

		return limited;
	}
}
