package com.ralravia.automate.utils.models.api.schedule;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.Priority;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedule model returned by the API; the three trigger fields and the "same as trigger" flags are
 * kept side by side, and each flag pairs with the explicit ID field that follows it.
 */
public class Schedule extends UserPermissionModel implements Serializable, Cloneable {
	
	/**
	 * Marker value shared under this name; nothing in this class reads it.
	 */
	public static final String SAME_AS_TRIGGERING_DATASET = "SAME_AS_TRIGGERING_DATASET";
	
	@Schema(description = "Schedule ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Schedule Name", example = "Archive Cases Weekly")
	private String name;
	
	@Schema(description = "Schedule Description", example = "Run a weekly job to archive cases")
	private String description;
	
	@Schema(description = "Is Schedule Enabled?", example = "true")
	private Boolean enabled;
	
	@Schema(description = "Schedule Referece", example = "Internal Ref 1")
	private String reference;
	
	@Schema(description = "Schedule Created By", example = "jsmith@example.com")
	private String createdBy;
	
	@Schema(description = "Schedule Created Date (Epoch)", example = "1641034800000")
	private Long createdDate;
	
	@Schema(description = "Schedule User Identifier")
	private String lastModifiedByUserId;
	
	@Schema(description = "Schedule Last Modified By", example = "jsmith@example.com")
	private String lastModifiedBy;
	
	@Schema(description = "Schedule Last Modified Date (Epoch)", example = "1641034800000")
	private Long lastModifiedDate;
	
	@Schema(description = "Schedule Event Trigger")
	private EventTrigger eventTrigger;
	
	@Schema(description = "Schedule Recurrent Trigger")
	private RecurrentTrigger scheduleTrigger;
	
	@Schema(description = "Schedule Webhook Trigger")
	private WebhookTrigger webhookTrigger;
	
	@Schema(description = "Schedule Conditions")
	private Conditions conditions;
	
	/**
	 * Null is allowed on every Boolean flag here; only setDefaults fills a default, and only for
	 * enabled.
	 */
	@Schema(description = "Is Scheduled Job Same As Triggering Job?", example = "true")
	private Boolean sameMatterAsTriggerMatter;
	
	@Schema(description = "Scheduled Job Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String matterId;
	
	@Schema(description = "Scheduled Job Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String clientId;
	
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
	
	@Schema(description = "Scheduled Workflow Library ID", example = "11111111-1111-1111-1111-111111111111")
	private String libraryId;
	
	/**
	 * May be null; use getNonNullSessionParameters when a list is required.
	 */
	@Schema(description = "Scheduled Job Parameters")
	private List<Parameter> sessionParameters;
	
	@Schema(description = "Schedule Status")
	private Status status;

	/**
	 * Deep copy applies only to the webhook trigger and session parameters; every other reference,
	 * including the event and recurrent triggers, conditions and status, is shared with the
	 * source.
	 */
	@Override
	public Schedule clone() {
		// The cast relies on the inherited clone returning a field-by-field copy of this Schedule.
		Schedule clonedObject = (Schedule) super.clone();

		if ( webhookTrigger != null ) {
			// Goes through the setter so the copy holds its own trigger and header list;
			// WebhookTrigger.clone may return null, which would leave the copy without a webhook
			// trigger.
			clonedObject.setWebhookTrigger(webhookTrigger.clone());
		}

		if ( sessionParameters != null ) {
			// A fresh list, so adding or removing parameters on the copy leaves the source list
			// untouched; a null source list stays null.
			clonedObject.sessionParameters = new ArrayList<Parameter>();
			for ( Parameter parameterModel : sessionParameters ) {
				// Each parameter is cloned too, so editing a parameter on the copy does not change
				// the source.
				clonedObject.sessionParameters.add(parameterModel.clone());
			}
		}

		return clonedObject;
	}
	
	/**
	 * Returns the ID for the schedule.
	 * 
	 * @return ID for the schedule.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the ID for the schedule.
	 * 
	 * @param id
	 *            ID for the schedule.
	 */
	public void setId(String id) {
		this.id = id;
	}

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
	public Boolean getEnabled() {
		return enabled;
	}

	/**
	 * Sets the enabled status for the schedule.
	 * 
	 * @param enabled
	 *            enabled status for the schedule.
	 */
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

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
	 * Returns the createdBy for the schedule.
	 * 
	 * @return createdBy for the schedule.
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the createdBy for the schedule.
	 * 
	 * @param createdBy
	 *            createdBy for the schedule.
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Returns the created date / time for the schedule expressed as Epoch.
	 * 
	 * @return createdDate for the schedule.
	 */
	public Long getCreatedDate() {
		return createdDate;
	}

	/**
	 * Sets the created date / time for the schedule expressed as Epoch.
	 * 
	 * @param createdDate
	 *            createdDate the schedule.
	 */
	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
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
	 * Returns the scheduled trigger for the schedule.
	 * 
	 * @return scheduled trigger for the schedule.
	 */
	public RecurrentTrigger getScheduleTrigger() {
		return scheduleTrigger;
	}

	/**
	 * Stored in scheduleTrigger, the field the API schema names "Schedule Recurrent Trigger".
	 */
	public void setScheduleTrigger(RecurrentTrigger recurrentTrigger) {
		this.scheduleTrigger = recurrentTrigger;
	}

	public WebhookTrigger getWebhookTrigger() {
		return webhookTrigger;
	}

	/**
	 * Keeps the given instance as is; no copy is made.
	 */
	public void setWebhookTrigger(WebhookTrigger webhookTrigger) {
		this.webhookTrigger = webhookTrigger;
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
	 * Returns the clientId for the schedule.
	 * 
	 * @return clientId for the schedule.
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Sets the clientId for the schedule.
	 * 
	 * @param clientId
	 *            clientId for the schedule.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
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
	 * Returns the libraryId for the schedule.
	 * 
	 * @return libraryId for the schedule.
	 */
	public String getLibraryId() {
		return libraryId;
	}

	/**
	 * Sets the libraryId for the schedule.
	 * 
	 * @param libraryId
	 *            libraryId for the schedule.
	 */
	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	/**
	 * Returns the sessionParameters for the schedule.
	 * 
	 * @return sessionParameters for the schedule.
	 */
	public List<Parameter> getSessionParameters() {
		return sessionParameters;
	}
	
	/**
	 * Returns the sessionParameters for the schedule, or an empty list if sessionParameters parameter is null
	 *
	 * @return - sessionParameters for the schedule, or an empty list - if sessionParameters parameter is null
	 */
	public List<Parameter> getNonNullSessionParameters() {
		if (sessionParameters == null) {
			return new ArrayList<>();
		}
		return sessionParameters;
	}

	/**
	 * Sets the sessionParameters for the schedule.
	 * 
	 * @param sessionParameters
	 *            sessionParameters for the schedule.
	 */
	public void setSessionParameters(List<Parameter> sessionParameters) {
		this.sessionParameters = sessionParameters;
	}

	/**
	 * Returns the lastModifiedByUserId for the schedule.
	 * 
	 * @return lastModifiedByUserId for the schedule.
	 */
	public String getLastModifiedByUserId() {
		return lastModifiedByUserId;
	}

	/**
	 * Sets the lastModifiedByUserId for the schedule.
	 * 
	 * @param lastModifiedByUserId
	 *            lastModifiedByUserId for the schedule.
	 */
	public void setLastModifiedByUserId(String lastModifiedByUserId) {
		this.lastModifiedByUserId = lastModifiedByUserId;
	}

	/**
	 * Returns the last modified by username for the schedule.
	 * 
	 * @return last modified by username for the schedule.
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/**
	 * Sets the last modified by username for the schedule.
	 * 
	 * @param lastModifiedBy
	 *            last modified by username for the schedule.
	 */
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	/**
	 * Returns the last modified date / time for the schedule expressed as Epoch.
	 * 
	 * @return lastModifiedDate for the schedule.
	 */
	public Long getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * Sets the last modified date / time for the schedule expressed as Epoch.
	 * 
	 * @param lastModifiedDate
	 *            last modified date / time for the schedule expressed as Epoch.
	 */
	public void setLastModifiedDate(Long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	
	/**
	 * Debug label such as "schedule Archive Cases Weekly (<short id>)"; any exception from
	 * UidUtils.getShortId falls back to "(N/A)", so this method never throws from the ID.
	 */
	@Override
	public String toString() {
		try {
			return "schedule " + this.getName() + " (" + UidUtils.getShortId(this.id) + ")";
		}
		catch (Exception e) {
			return "schedule " + this.getName() + " (N/A)";
		}
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Fills only null fields and leaves values already set alone, so calling it again changes
	 * nothing.
	 */
	public void setDefaults() {
		if(this.getName() == null) {
			// Uses the current ID, so call after the ID is set; a null ID gives the name "Schedule
			// null".
			this.setName("Schedule " + this.getId());
		}

		if(this.getDescription() == null) {
			this.setDescription("");
		}

		if(this.getConditions() == null) {
			this.setConditions(new Conditions());
		}

		if ( this.getEnabled() == null ) {
			this.setEnabled(false);
		}

		// Ensures the list exists, so the loop below always has a non-null list and later callers
		// can add to it.
		if ( this.getSessionParameters() == null ) {
			this.setSessionParameters(new ArrayList<Parameter>());
		}

		// Parameters are edited in place; null descriptions and friendly names become empty
		// strings.
		for ( Parameter parameter : this.getNonNullSessionParameters() ) {
			if ( parameter.getDescription() == null ) {
				parameter.setDescription("");
			}

			if ( parameter.getFriendlyName() == null ) {
				parameter.setFriendlyName("");
			}
		}
	}

	/**
	 * Builds a reduced copy: reference, createdBy and the created and modified fields, conditions,
	 * session parameters and the workflow template flag are left null.
	 */
	public Schedule cloneLimited() {
		Schedule clone = new Schedule();
		clone.id = this.id;
		clone.name = this.name;
		clone.description = this.description;
		clone.enabled = this.enabled;
		clone.clientId = this.clientId;
		clone.matterId = this.matterId;
		clone.libraryWorkflowId = this.libraryWorkflowId;
		clone.libraryId = this.libraryId;
		// Permissions are copied through cloneUserPermissions rather than shared.
		clone.setUserPermissions(this.cloneUserPermissions());

		// Status is copied in its reduced form only when present; otherwise the copy's status
		// stays null.
		if(this.status != null)
			clone.setStatus(this.status.cloneLimited());

		clone.executionProfileId = this.executionProfileId;
		clone.resourcePoolId = this.resourcePoolId;
		clone.priority = this.priority;
		// The three triggers are shared with the source, not copied, so changing one affects both
		// schedules.
		clone.eventTrigger = this.eventTrigger;
		clone.scheduleTrigger = this.scheduleTrigger;
		clone.webhookTrigger = this.webhookTrigger;
		clone.sameMatterAsTriggerMatter = this.sameMatterAsTriggerMatter;
		clone.sameExecutionProfileAsTriggerMatter = this.sameExecutionProfileAsTriggerMatter;
		clone.samePriorityAsTriggerMatter = this.samePriorityAsTriggerMatter;
		clone.sameResourcePoolIdAsTriggerMatter = this.sameResourcePoolIdAsTriggerMatter;

		return clone;
	}
}
