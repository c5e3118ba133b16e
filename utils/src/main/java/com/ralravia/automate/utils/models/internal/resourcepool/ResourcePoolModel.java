/*
 * Holds one resource pool's settings as an API model: ID, name and description, the active flag,
 * the engine and remote engine ID sets, its type, cloud and self-registration settings, status and
 * a read-only flag, plus a CircularBufferLog of progress lines. setDefaults fills a missing name,
 * description, active flag and type. checkSettingsValid forces the self-registration flag to what
 * the type allows and reports whether it overruled an explicit value. The copy constructor builds
 * new ID sets and copies cloud settings and status through their own copy constructor and clone.
 * It shares the log and self-registration settings with the source.
 */
package com.ralravia.automate.utils.models.internal.resourcepool;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.logging.CircularBufferLog;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.resourcepool.Type;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

/**
 * The resource pool data model.
 */
public class ResourcePoolModel extends UserPermissionModel implements Serializable {
  /**
   * addLog writes each line to this class logger as well as to the pool's own buffer.
   */
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolModel.class);

  @Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
  private String id;

  @Schema(description = "Resource Pool Name", example = "Pool A")
  private String name;

  @Schema(description = "Resource Pool Description", example = "Sample description")
  private String description;

  @Schema(description = "Is Resource Pool Enabled?", example = "true")
  private Boolean active;

  @Schema(description = "Engine IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
  private Set<String> engineIds;

  @Schema(description = "Remote Engine IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
  private Set<String> remoteEngineIds;

  @Schema(description = "Resource Pool Type")
  private Type type;

  @Schema(description = "Resource Pool Cloud Settings")
  private CloudResourcePoolSettings cloudSettings;

  @Schema(description = "Resource Pool Status")
  private Status status;

  @Schema(description = "Resource Pool Reference ID", example = "11111111-1111-1111-1111-111111111111")
  private String referenceId;

  @Schema(description = "Is Engine Self-Registration Enabled?", example = "true")
  private Boolean autoRegistrationEnabled;

  @Schema(description = "Self-Registration Engine Settings")
  private AutoRegistrationSettings autoRegistrationSettings;

  private boolean readOnly;

  /**
   * Created by the no-argument constructor; the copy constructor reuses the source's instance
   * rather than making a new one.
   */
  private CircularBufferLog log;

  public CircularBufferLog getLog() {
    return log;
  }

  public void clearLog() {
    // Because copies share the buffer, clearing it here also empties the log seen through the
    // source or any copy.
    this.log.clear();
  }

  public void addLog(String logLine) {
    LOGGER.info(logLine);
    this.log.addLog(logLine);
  }

  public boolean isCloud() {
    // Only AWS and AZURE count as cloud; LOCAL and KUBERNETES give false.
    return this.type.equals(Type.AWS) || this.type.equals(Type.AZURE);
  }

  public ResourcePoolModel() {
    this.log = new CircularBufferLog();
  }

  public ResourcePoolModel(ResourcePoolModel copy) {
    this.id = copy.id;
    this.name = copy.name;
    this.description = copy.description;

    // A null source set becomes an empty set, never null, and because the set is new, later edits
    // to either pool's set leave the other untouched.
    this.engineIds = new HashSet<>();
    if (copy.engineIds != null) {
      engineIds.addAll(copy.engineIds);
    }

    this.remoteEngineIds = new HashSet<>();
    if (copy.remoteEngineIds != null) {
      remoteEngineIds.addAll(copy.remoteEngineIds);
    }

    this.type = copy.type;
    this.active = copy.active;

    if (copy.cloudSettings != null) {
      this.cloudSettings = new CloudResourcePoolSettings(copy.cloudSettings);
    }

    // Same log object as the source, so lines added through either pool appear in both.
    this.log = copy.log;

    if (copy.status != null) {
      this.status = copy.status.clone();
    }

    this.autoRegistrationEnabled = copy.autoRegistrationEnabled;
    // The settings object is shared, so changes made through one pool show up in the other.
    this.autoRegistrationSettings = copy.autoRegistrationSettings;

    this.readOnly = copy.readOnly;
  }

  public CloudResourcePoolSettings getCloudSettings() {
    return cloudSettings;
  }

  public void setCloudSettings(CloudResourcePoolSettings cloudSettings) {
    this.cloudSettings = cloudSettings;
  }

  public Set<String> getEngineIds() {
    return engineIds;
  }

  public void setEngineIds(Set<String> engineIds) {
    this.engineIds = engineIds;
  }

  public Set<String> getRemoteEngineIds() {
    return remoteEngineIds;
  }

  public void setRemoteEngineIds(Set<String> remoteEngineIds) {
    this.remoteEngineIds = remoteEngineIds;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getReferenceId() {
    return referenceId;
  }

  public void setReferenceId(String referenceId) {
    this.referenceId = referenceId;
  }

  public Boolean getAutoRegistrationEnabled() {
    return autoRegistrationEnabled;
  }

  public void setAutoRegistrationEnabled(Boolean autoRegistrationEnabled) {
    this.autoRegistrationEnabled = autoRegistrationEnabled;
  }

  public AutoRegistrationSettings getAutoRegistrationSettings() {
    return autoRegistrationSettings;
  }

  public void setAutoRegistrationSettings(AutoRegistrationSettings autoRegistrationSettings) {
    this.autoRegistrationSettings = autoRegistrationSettings;
  }

  @Override
  public String toString() {
    // Name and type are joined as they are; a pool with no name prints the text null in place of
    // the name.
    return "Resource Pool " + this.name + " (" + this.type + ")";
  }

  public Status getStatus() {
    // Lazily creates an empty Status so callers never get null, which means this getter can change
    // the object.
    if (status == null) {
      this.status = new Status();
    }
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public void setDefaults() {
    if (this.getName() == null) {
      // Name is derived from the ID, so ID abc gives Resource Pool abc, and a null ID gives
      // Resource Pool null.
      this.setName("Resource Pool " + this.getId());
    }

    if (this.getDescription() == null) {
      this.setDescription("");
    }

    if (this.getActive() == null) {
      this.setActive(false);
    }

    if (this.getType() == null) {
      this.setType(Type.LOCAL);
    }
  }

  /**
   * Adjusts the self-registration setting to match the resource pool type.
   * @return valid
   */
  public boolean checkSettingsValid() {
    // Stays true unless an explicitly set flag had to be overruled; for example, AWS with true is
    // turned off and returns false, while AWS with null is left alone and returns true.
    boolean selfRegistrationSettingsValid = true;

    switch (this.type) {
      case AWS:
      case AZURE:
        if (Boolean.TRUE.equals(this.autoRegistrationEnabled)) {
          this.setAutoRegistrationEnabled(false);
          selfRegistrationSettingsValid = false;
        }
        break;
      case LOCAL:
        // LOCAL pools keep whatever flag they have, including null.
        break;
      case KUBERNETES:
        // KUBERNETES always ends with the flag on: false becomes true and returns false, null
        // becomes true and returns true, true is left as is.
        if (!Boolean.TRUE.equals(this.autoRegistrationEnabled)) {
          // A setting left out is filled in; only an explicit false is invalid.
          selfRegistrationSettingsValid = this.autoRegistrationEnabled == null;
          this.setAutoRegistrationEnabled(true);
        }
        break;
      default:
        throw new NotImplementedException("Resource Pool type " + this.type + " is not supported");
    }

    return selfRegistrationSettingsValid;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
}
