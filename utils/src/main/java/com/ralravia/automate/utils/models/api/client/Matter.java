/*
 * Holds a matter's settings on top of the user permissions it inherits, and makes two kinds of
 * copy. clone() deep-copies the three map fields so that edits to the copy's maps or value lists
 * do not reach the original. cloneLimited() builds a fresh Matter with only identity, description,
 * enabled flag, client and permissions. normalizeRequiredMetadataHeaders() and setDefaults() fix
 * up data in place, and getStatus() creates an empty Status on first read so callers never get
 * null from it.
 */
package com.ralravia.automate.utils.models.api.client;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Model:Matter
 */
public class Matter extends UserPermissionModel implements Serializable, Cloneable {

	@Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Matter Name", example = "Project Orange")
	private String name;
	
	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String clientId;

	@Schema(description = "Matter Description", example = "This matter has a description")
	private String description;

	@Schema(description = "Is Matter Enabled?", example = "true")
	private Boolean enabled;
	
	@Schema(description = "Default Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultResourcePoolId;
	
	@Schema(description = "Default Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultExecutionProfileId;
	
	@Schema(description = "Reference", example = "Internal reference")
	private String reference;
	
	@Schema(description = "Are Jobs Synchronized on Matter?", example = "false")
	private Boolean synchronizeJobs;
	
	@Schema(description = "Allowed Parameter Values", ref = "#/components/schemas/ParametersAllowedValues")
	private Map<String, List<String>> allowedParameterValues;
	
	@Schema(description = "Required Metadata Headers", ref = "#/components/schemas/HeadersWithRegex")
	private Map<String, String> requiredMetadataHeaders;
	
	@Schema(description = "Lifetime Datasets Count", example = "5")
	private int datasetCounter;

	@Schema(description = "Workflow parameters", ref = "#/components/schemas/ParametersValue")
	private LinkedHashMap<String, String> workflowParameters;

	@Schema(description = "Matter Status")
    private Status status;
	
	/**
	 * Every field first comes from super.clone(); the three maps below are then replaced so the
	 * copy shares none of them with this object.
	 */
	@Override
	public Matter clone() {
		Matter clonedObject = (Matter)super.clone();

		// The copy always gets a TreeMap, even when the source is null or another map type. A null
		// field therefore becomes an empty map, and keys come out sorted, so keys "b","a" iterate
		// as a, b. A TreeMap also rejects null keys.
		clonedObject.allowedParameterValues = new TreeMap<String, List<String>>();
		if(allowedParameterValues != null) {
			for(String allowedParameterName : allowedParameterValues.keySet()) {
				List<String> allowedValues = allowedParameterValues.get(allowedParameterName);
				// Each value list goes into a new ArrayList, so every list in the source must be
				// non-null for addAll to succeed.
				List<String> clonedAllowedValues = new ArrayList<String>();
				clonedAllowedValues.addAll(allowedValues);
				clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
			}
		}
		
		// Unlike the other two maps, a null headers map is left as super.clone() set it rather
		// than turned into an empty one.
		if(requiredMetadataHeaders != null) clonedObject.requiredMetadataHeaders = new HashMap<String, String>(requiredMetadataHeaders);
		
		// Starts empty and is swapped for an insertion-ordered copy when the source is non-null,
		// so the clone never holds null here.
		clonedObject.workflowParameters = new LinkedHashMap<>();
		if(workflowParameters != null) clonedObject.workflowParameters = new LinkedHashMap<>(workflowParameters);
		
		return clonedObject;
	}

	/**
	 * Rebuilds the headers into a new HashMap that keeps only entries whose key is not blank after
	 * trimming, storing the untrimmed key. For example {"  ": "x", " Dept": "y"} becomes {" Dept":
	 * "y"}. A null map becomes an empty one.
	 */
	public void normalizeRequiredMetadataHeaders() {
		Map<String, String> normalizedMap = new HashMap<>();
		
		if(requiredMetadataHeaders != null) {
			for(String key : requiredMetadataHeaders.keySet()) {
				if(key.trim().length() > 0) {
					normalizedMap.put(key, requiredMetadataHeaders.get(key));
				}
			}
		}
		
		setRequiredMetadataHeaders(normalizedMap);
	}
	
	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDefaultResourcePoolId() {
		return defaultResourcePoolId;
	}

	public void setDefaultResourcePoolId(String defaultResourcePoolId) {
		this.defaultResourcePoolId = defaultResourcePoolId;
	}

	public String getDefaultExecutionProfileId() {
		return defaultExecutionProfileId;
	}

	public void setDefaultExecutionProfileId(String defaultExecutionProfileId) {
		this.defaultExecutionProfileId = defaultExecutionProfileId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
	
	public Boolean getSynchronizeJobs() {
		return synchronizeJobs;
	}

	public void setSynchronizeJobs(Boolean synchronizeJobs) {
		this.synchronizeJobs = synchronizeJobs;
	}

	public Map<String, List<String>> getAllowedParameterValues() {
		return allowedParameterValues;
	}

	public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
		this.allowedParameterValues = allowedParameterValues;
	}
	
	public int getDatasetCounter() {
		return datasetCounter;
	}

	public void setDatasetCounter(int datasetCounter) {
		this.datasetCounter = datasetCounter;
	}
	
	public Map<String, String> getRequiredMetadataHeaders() {
		return requiredMetadataHeaders;
	}

	public void setRequiredMetadataHeaders(Map<String, String> requiredMetadataHeaders) {
		this.requiredMetadataHeaders = requiredMetadataHeaders;
	}

	public LinkedHashMap<String, String> getWorkflowParameters() {
		return workflowParameters;
	}

	public void setWorkflowParameters(LinkedHashMap<String, String> workflowParameters) {
		this.workflowParameters = workflowParameters;
	}
	
	/**
	 * Lazily creates an empty Status, so this getter may change the object and never returns null;
	 * setStatus(null) only lasts until the next read.
	 */
	public Status getStatus() {
		if (status == null) status = new Status();
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Fills only fields that are null. The name is built from the id, so id "abc" gives "Matter
	 * abc" and a null id gives "Matter null"; set the id before calling this.
	 */
	public void setDefaults() {
		if(getName() == null) setName("Matter " + getId());
		if(getDescription() == null) setDescription("");
		if(getEnabled() == null) setEnabled(false);
	}

	/**
	 * Builds a new Matter instead of cloning, so only the five fields copied here and the
	 * permissions carry over. Every other field keeps its default: null maps, a dataset counter of
	 * 0, and a status created on the first getStatus call.
	 */
	public Matter cloneLimited() {
		Matter limited = new Matter();
		limited.id = this.id;
		limited.name = this.name;
		limited.description = this.description;
		limited.enabled = this.enabled;
		limited.clientId = this.clientId;
		limited.setUserPermissions(this.cloneUserPermissions());
		return limited;
	}
}
