/*
 * Carries the editable settings of a matter as a plain bean: the same fields as Matter minus the
 * id, dataset counter, status and inherited permissions. It has no logic beyond getters and
 * setters. Each setter stores the reference it receives, so maps passed in stay shared with the
 * caller.
 */
package com.ralravia.automate.utils.models.api.client;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model:MatterSubmission
 */
public class MatterSubmission implements Serializable, Cloneable {

	@Schema(description = "Matter Name", example = "Project Lemon")
	private String name;
	
	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String clientId;

	@Schema(description = "Matter Description", example = "This matter has a description")
	private String description;

	/**
	 * Boolean wrapper, so an unset value stays null and is distinct from false; the same holds for
	 * synchronizeJobs.
	 */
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

	/**
	 * The getter and setter hand out this same map and its lists, so changes made through either
	 * side are visible to the other.
	 */
	@Schema(description = "Allowed Parameter Values", ref = "#/components/schemas/ParametersAllowedValues")
	private Map<String, List<String>> allowedParameterValues;

	/**
	 * Stored as given, including blank keys; only Matter has a step that drops them.
	 */
	@Schema(description = "Required Metadata Headers", ref = "#/components/schemas/HeadersWithRegex")
	private Map<String, String> requiredMetadataHeaders;

	/**
	 * The LinkedHashMap type keeps parameters in the order they were inserted, which a plain Map
	 * field would not promise.
	 */
	@Schema(description = "Workflow parameters", ref = "#/components/schemas/ParametersValue")
	private LinkedHashMap<String, String> workflowParameters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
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

	/**
	 * Stores the caller's map itself, so copy it first if the caller will keep modifying it.
	 */
	public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
		this.allowedParameterValues = allowedParameterValues;
	}

	public Map<String, String> getRequiredMetadataHeaders() {
		return requiredMetadataHeaders;
	}

	public void setRequiredMetadataHeaders(Map<String, String> requiredMetadataHeaders) {
		this.requiredMetadataHeaders = requiredMetadataHeaders;
	}

	/**
	 * Returns the concrete LinkedHashMap type, so callers can rely on iteration order without
	 * casting.
	 */
	public LinkedHashMap<String, String> getWorkflowParameters() {
		return workflowParameters;
	}

	public void setWorkflowParameters(LinkedHashMap<String, String> workflowParameters) {
		this.workflowParameters = workflowParameters;
	}
}
