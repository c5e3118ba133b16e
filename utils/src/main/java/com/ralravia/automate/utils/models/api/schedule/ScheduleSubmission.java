package com.ralravia.automate.utils.models.api.schedule;

import com.ralravia.automate.utils.models.api.job.ParameterSubmission;
import com.ralravia.automate.utils.models.api.job.Priority;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

/**
 * Request body for creating or updating a schedule; it has no ID, audit fields, client, library
 * ID, status or permissions, so those come from elsewhere.
 */
public class ScheduleSubmission implements Serializable, Cloneable {

	@Schema(description = "Schedule Name", example = "Archive Cases Weekly")
	private String name;
	
	@Schema(description = "Schedule Description", example = "Run a weekly job to archive cases")
	private String description;
	
	@Schema(description = "Is Schedule Enabled?", example = "true")
	private Boolean enabled;
	
	@Schema(description = "Schedule Referece", example = "Internal Ref 1")
	private String reference;
	
	@Schema(description = "Schedule Event Trigger")
	private EventTrigger eventTrigger;
	
	@Schema(description = "Schedule Recurrent Trigger")
	private RecurrentTrigger scheduleTrigger;
	
	/**
	 * Uses the submission type, which carries only the verb and signature key, not the URL, access
	 * key or response settings.
	 */
	@Schema(description = "Schedule Webhook Trigger")
	private WebhookTriggerSubmission webhookTrigger;
	
	@Schema(description = "Schedule Conditions")
	private Conditions conditions;
	
	/**
	 * As in Schedule, every flag is a nullable Boolean and nothing here gives a default.
	 */
	@Schema(description = "Is Scheduled Job Same As Triggering Job?", example = "true")
	private Boolean sameMatterAsTriggerMatter;
	
	@Schema(description = "Scheduled Job Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String matterId;

	@Schema(description = "Is Execution Profile Same As Triggering Job?", example = "true")
	private Boolean sameExecutionProfileAsTriggerMatter;

	@Schema(description = "Scheduled Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String executionProfileId;

	@Schema(description = "Is Resource Pool Same As Triggering Job?", example = "true")
	private Boolean sameResourcePoolIdAsTriggerMatter;

	@Schema(description = "Scheduled Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String resourcePoolId;

	@Schema(description = "Is Priority Same As Triggering Job?", example = "true")
	private Boolean samePriorityAsTriggerMatter;

	@Schema(description = "Scheduled Priority")
	private Priority priority;

	@Schema(description = "Is Workflow Same As Triggering Job?", example = "true")
	private Boolean sameWorkflowTemplateAsTriggerMatter;
	
	@Schema(description = "Scheduled Workflow ID", example = "11111111-1111-1111-1111-111111111111")
	private String libraryWorkflowId;

	/**
	 * Holds submission parameters, not Parameter models; may be null.
	 */
	@Schema(description = "Scheduled Job Parameters")
	private List<ParameterSubmission> sessionParameters;

	/**
	 * Returns the name for the schedule.
	 *
	 * @return name for the schedule.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name for the schedule.
	 *
	 * @param name
	 *            name for the schedule.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the description for the schedule.
	 *
	 * @return description for the schedule.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description for the schedule.
	 *
	 * @param description
	 *            description for the schedule.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the enabled status for the schedule.
	 *
	 * @return enabled status for the schedule.
	 */
	public Boolean getEnabled() { return enabled; }

	/**
	 * Sets the enabled status for the schedule.
	 *
	 * @param enabled
	 *            enabled status for the schedule.
	 */
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	/**
	 * Returns the reference for the schedule.
	 *
	 * @return reference for the schedule.
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * Sets the reference for the schedule.
	 *
	 * @param reference
	 *            reference for the schedule.
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * Returns the eventTrigger for the schedule.
	 *
	 * @return eventTrigger for the schedule.
	 */
	public EventTrigger getEventTrigger() {
		return eventTrigger;
	}

	/**
	 * Sets the eventTrigger for the schedule.
	 *
	 * @param eventTrigger
	 *            eventTrigger for the schedule.
	 */
	public void setEventTrigger(EventTrigger eventTrigger) {
		this.eventTrigger = eventTrigger;
	}

	/**
	 * Returns the scheduleTrigger for the schedule.
	 *
	 * @return scheduleTrigger for the schedule.
	 */
	public RecurrentTrigger getScheduleTrigger() {
		return scheduleTrigger;
	}

	/**
	 * Sets the scheduleTrigger for the schedule.
	 *
	 * @param scheduleTrigger
	 *            scheduleTrigger for the schedule.
	 */
	public void setScheduleTrigger(RecurrentTrigger scheduleTrigger) {
		this.scheduleTrigger = scheduleTrigger;
	}

	public WebhookTriggerSubmission getWebhookTrigger() {
		return webhookTrigger;
	}

	public void setWebhookTrigger(WebhookTriggerSubmission webhookTrigger) {
		this.webhookTrigger = webhookTrigger;
	}

	/**
	 * Returns the conditions for the schedule.
	 *
	 * @return conditions for the schedule.
	 */
	public Conditions getConditions() {
		return conditions;
	}

	/**
	 * Sets the conditions for the schedule.
	 *
	 * @param conditions
	 *            conditions for the schedule.
	 */
	public void setConditions(Conditions conditions) {
		this.conditions = conditions;
	}

	/**
	 * Returns the sameMatterAsTriggerMatter for the schedule.
	 *
	 * @return sameMatterAsTriggerMatter for the schedule.
	 */
	public Boolean getSameMatterAsTriggerMatter() {
		return sameMatterAsTriggerMatter;
	}

	/**
	 * Sets the sameMatterAsTriggerMatter for the schedule.
	 *
	 * @param sameMatterAsTriggerMatter
	 *            sameMatterAsTriggerMatter for the schedule.
	 */
	public void setSameMatterAsTriggerMatter(Boolean sameMatterAsTriggerMatter) {
		this.sameMatterAsTriggerMatter = sameMatterAsTriggerMatter;
	}

	/**
	 * Returns the matterId for the schedule.
	 *
	 * @return matterId for the schedule.
	 */
	public String getMatterId() {
		return matterId;
	}

	/**
	 * Sets the matterId for the schedule.
	 *
	 * @param matterId
	 *            matterId for the schedule.
	 */
	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	/**
	 * Returns the sameExecutionProfileAsTriggerMatter for the schedule.
	 *
	 * @return sameExecutionProfileAsTriggerMatter for the schedule.
	 */
	public Boolean getSameExecutionProfileAsTriggerMatter() {
		return sameExecutionProfileAsTriggerMatter;
	}

	/**
	 * Sets the sameExecutionProfileAsTriggerMatter for the schedule.
	 *
	 * @param sameExecutionProfileAsTriggerMatter
	 *            sameExecutionProfileAsTriggerMatter for the schedule.
	 */
	public void setSameExecutionProfileAsTriggerMatter(Boolean sameExecutionProfileAsTriggerMatter) {
		this.sameExecutionProfileAsTriggerMatter = sameExecutionProfileAsTriggerMatter;
	}

	/**
	 * Returns the executionProfileId for the schedule.
	 *
	 * @return executionProfileId for the schedule.
	 */
	public String getExecutionProfileId() {
		return executionProfileId;
	}

	/**
	 * Sets the executionProfileId for the schedule.
	 *
	 * @param executionProfileId
	 *            executionProfileId for the schedule.
	 */
	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}

	/**
	 * Returns the sameResourcePoolIdAsTriggerMatter for the schedule.
	 *
	 * @return sameResourcePoolIdAsTriggerMatter for the schedule.
	 */
	public Boolean getSameResourcePoolIdAsTriggerMatter() {
		return sameResourcePoolIdAsTriggerMatter;
	}

	/**
	 * Sets the sameResourcePoolIdAsTriggerMatter for the schedule.
	 *
	 * @param sameResourcePoolIdAsTriggerMatter
	 *            sameResourcePoolIdAsTriggerMatter for the schedule.
	 */
	public void setSameResourcePoolIdAsTriggerMatter(Boolean sameResourcePoolIdAsTriggerMatter) {
		this.sameResourcePoolIdAsTriggerMatter = sameResourcePoolIdAsTriggerMatter;
	}

	/**
	 * Returns the resourcePoolId for the schedule.
	 *
	 * @return resourcePoolId for the schedule.
	 */
	public String getResourcePoolId() {
		return resourcePoolId;
	}

	/**
	 * Sets the resourcePoolId for the schedule.
	 *
	 * @param resourcePoolId
	 *            resourcePoolId for the schedule.
	 */
	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	/**
	 * Returns the samePriorityAsTriggerMatter for the schedule.
	 *
	 * @return samePriorityAsTriggerMatter for the schedule.
	 */
	public Boolean getSamePriorityAsTriggerMatter() {
		return samePriorityAsTriggerMatter;
	}

	/**
	 * Sets the samePriorityAsTriggerMatter for the schedule.
	 *
	 * @param samePriorityAsTriggerMatter
	 *            samePriorityAsTriggerMatter for the schedule.
	 */
	public void setSamePriorityAsTriggerMatter(Boolean samePriorityAsTriggerMatter) {
		this.samePriorityAsTriggerMatter = samePriorityAsTriggerMatter;
	}

	/**
	 * Returns the priority for the schedule.
	 *
	 * @return priority for the schedule.
	 */
	public Priority getPriority() {
		return priority;
	}

	/**
	 * Sets the priority for the schedule.
	 *
	 * @param priority
	 *            priority for the schedule.
	 */
	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	/**
	 * Returns the sameWorkflowTemplateAsTriggerMatter for the schedule.
	 *
	 * @return sameWorkflowTemplateAsTriggerMatter for the schedule.
	 */
	public Boolean getSameWorkflowTemplateAsTriggerMatter() {
		return sameWorkflowTemplateAsTriggerMatter;
	}

	/**
	 * Sets the sameWorkflowTemplateAsTriggerMatter for the schedule.
	 *
	 * @param sameWorkflowTemplateAsTriggerMatter
	 *            sameWorkflowTemplateAsTriggerMatter for the schedule.
	 */
	public void setSameWorkflowTemplateAsTriggerMatter(Boolean sameWorkflowTemplateAsTriggerMatter) {
		this.sameWorkflowTemplateAsTriggerMatter = sameWorkflowTemplateAsTriggerMatter;
	}

	/**
	 * Returns the libraryWorkflowId for the schedule.
	 *
	 * @return libraryWorkflowId for the schedule.
	 */
	public String getLibraryWorkflowId() {
		return libraryWorkflowId;
	}

	/**
	 * Sets the libraryWorkflowId for the schedule.
	 *
	 * @param libraryWorkflowId
	 *            libraryWorkflowId for the schedule.
	 */
	public void setLibraryWorkflowId(String libraryWorkflowId) {
		this.libraryWorkflowId = libraryWorkflowId;
	}

	/**
	 * Returns the sessionParameters for the schedule.
	 * 
	 * @return sessionParameters for the schedule.
	 */
	public List<ParameterSubmission> getSessionParameters() {
		return sessionParameters;
	}

	/**
	 * Sets the sessionParameters for the schedule.
	 * 
	 * @param sessionParameters
	 *            sessionParameters for the schedule.
	 */
	public void setSessionParameters(List<ParameterSubmission> sessionParameters) {
		this.sessionParameters = sessionParameters;
	}
}
