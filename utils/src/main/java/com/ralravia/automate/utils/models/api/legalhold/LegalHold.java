/*
 * Models a legal hold as a bean of identifiers, notice and trigger configurations, audit dates and
 * user data, plus a Status and a task state that track background work. Permission checks read the
 * user permission set inherited from UserPermissionModel. The task helpers change taskState, state
 * and status together, so callers use setTaskError, setTaskDone and updateTaskState rather than
 * setting those fields one by one. The submission constructor copies the user-supplied fields, and
 * callers set ids, dates and audit fields afterwards. cloneLimited builds a reduced copy, and
 * normalize and setDefaults fill missing values.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmailCounter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LegalHold extends UserPermissionModel {
	
	// User Permissions by Legal Hold State
	public static final Set<LegalHoldState> manageStates = new HashSet<LegalHoldState>(Arrays.asList(LegalHoldState.DRAFT, LegalHoldState.ACTIVE, LegalHoldState.RELEASED));
	/**
	 * replyStates leaves out DRAFT and editableStates leaves out RELEASED; these public static
	 * HashSets are shared by every instance, so any change made to them alters the rules for all
	 * holds.
	 */
	public static final Set<LegalHoldState> replyStates = new HashSet<LegalHoldState>(Arrays.asList(LegalHoldState.ACTIVE, LegalHoldState.RELEASED));
	public static final Set<LegalHoldState> editableStates = new HashSet<LegalHoldState>(Arrays.asList(LegalHoldState.DRAFT, LegalHoldState.ACTIVE));
	
	@Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

	@Schema(description = "Legal Hold Name", example = "Globex Legal Hold")
    private String name;

	@Schema(description = "Legal Hold Description", example = "Sample description")
	private String description;

	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;
	
	@Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String matterId;
	
	@Schema(description = "Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
	private String dataRepositoryId;
	
	@Schema(description = "SMTP Service ID", example = "11111111-1111-1111-1111-111111111111")
	private String smtpServerId;
	
	@Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String executionProfileId;

	@Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String resourcePoolId;

	/**
	 * Left null unless set; nothing in this class substitutes a default such as MEDIUM.
	 */
	@Schema(description = "Priority")
	private Priority priority;
	
	@Schema(description = "Survey Notices Trigger")
	private SurveyNoticesTrigger surveyNoticesTrigger;
	
	@Schema(description = "Automate URL", example = "https://scheduler.example")
	private String schedulerUrl;
	
	/**
	 * Boxed Boolean, like silent and triggerJobs, so it may be null when it was never supplied;
	 * unboxing it directly would throw a NullPointerException.
	 */
	@Schema(description = "Enable login links", example = "true")
	private Boolean enableLoginLinks;
	
	/**
	 * Epoch milliseconds, as the schema example shows; neither constructor sets it, and neither
	 * constructor sets the other date or audit fields.
	 */
	@Schema(description = "Legal Hold Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;
	
	@Schema(description = "Legal Hold Last Changed (Epoch)", example = "1641034800000")
    private Long lastChangedDate;
    
	@Schema(description = "Legal Hold Start Date (Epoch)", example = "1641034800000")
    private Long startDate;
    
    @Schema(description = "Legal Hold End Date (Epoch)", example = "1641034800000")
    private Long endDate;
    
    @Schema(description = "Legal Hold Submitted By", example = "jsmith@example.com")
    private String createdBy;

    @Schema(description = "Legal Hold Submitted By User ID", example = "11111111-1111-1111-1111-111111111111")
    private String createdByUserId;
    
    @Schema(description = "Legal Hold Last Changed By", example = "jsmith@example.com")
    private String lastChangedBy;
    
    @Schema(description = "Legal Hold Last Changed By User ID", example = "11111111-1111-1111-1111-111111111111")
    private String lastChangedByUserId;
    
    @Schema(description = "Legal Hold Status")
	private Status status;
    
    @Schema(description = "Legal Hold State")
	private LegalHoldState state;
    
    @Schema(description = "Legal Hold Task State")
	private LegalHoldTaskState taskState;
	
    /**
     * Primitive int, so it starts at 0; updateTaskState resets it to 0, while setTaskState leaves
     * it as it was.
     */
    @Schema(description = "Legal Hold State Percent Progress")
	private int taskPercentProgress;
    
    @Schema(description = "Legal Hold Administrator IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> administratorIds;
	
	@Schema(description = "Silent Legal Hold")
	private Boolean silent;

	@Schema(description = "Recurring Notice Configuration")
    private NoticeConfiguration recurringNoticeConfiguration;
	
	@Schema(description = "Hold Notice Configuration")
    private NoticeConfiguration holdNoticeConfiguration;
    
	@Schema(description = "Relase Notice Configuration")
    private NoticeConfiguration releaseNoticeConfiguration;
	
	@Schema(description = "Survey Notice Configurations")
	private LinkedHashMap<String, NoticeConfiguration> surveyNoticeConfigurations;
	
	@Schema(description = "Parameters")
	private Map<String, Parameter> parameters;
	
	@Schema(description = "Enable Job Triggers")
	private Boolean triggerJobs;
	
	@Schema(description = "Trigger Configurations")
	private LinkedHashMap<String, TriggerConfiguration> triggerConfigurations;
	
	/**
	 * Primitive long, so it reads 0 until set.
	 */
	@Schema(description = "Consumption Tracking Epoch")
	private long lastConsumptionTrackingEpoch;
	
	/**
	 * Primitive boolean, so it starts false; getCommandInProgress and setCommandInProgress expose
	 * it.
	 */
	private boolean commandInProgress;
	private SmtpEmailCounter emailCounter;
	
    /**
     * Guarantees a non-null Status and a DONE task state; every other field, including state,
     * stays null or zero.
     */
    public LegalHold() {
    	status = new Status();
        taskState = LegalHoldTaskState.DONE;
    }
    
    /**
     * Copies the user-editable fields from the submission. It does not call the no-argument
     * constructor, so status and taskState stay null here; getStatus later creates a Status when
     * asked. The id, dates, audit fields and state are left for the caller to set.
     */
    public LegalHold(LegalHoldSubmission legalHoldSubmission) {
    	this.name = legalHoldSubmission.getName();
    	this.description = legalHoldSubmission.getDescription();
    	this.clientId = legalHoldSubmission.getClientId();
    	this.matterId = legalHoldSubmission.getMatterId();
    	this.executionProfileId = legalHoldSubmission.getExecutionProfileId();
		this.resourcePoolId = legalHoldSubmission.getResourcePoolId();
		this.priority = legalHoldSubmission.getPriority();
    	this.dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
    	this.smtpServerId = legalHoldSubmission.getSmtpServerId();
    	this.surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
    	this.schedulerUrl = legalHoldSubmission.getSchedulerUrl();
    	this.enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
    	this.administratorIds = legalHoldSubmission.getAdministratorIds();
        this.silent = legalHoldSubmission.getSilent();
        this.holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
        this.recurringNoticeConfiguration = legalHoldSubmission.getRecurringNoticeConfiguration();
        this.releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
        this.surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
        this.parameters = legalHoldSubmission.getParameters();
        this.triggerJobs = legalHoldSubmission.getTriggerJobs();
        this.triggerConfigurations = legalHoldSubmission.getTriggerConfigurations();
	}
    
	/**
	 * Casts the result of the superclass clone to LegalHold; that superclass method decides how
	 * deep the copy goes.
	 */
	@Override
    public LegalHold clone() {
        return (LegalHold)super.clone();
    }
    
    /**
     * True when the user holds VIEW, MANAGE or RESPOND; a null permission set gives false, not an
     * exception.
     */
    @JsonIgnore
    public boolean canView() {
    	if(getUserPermissions() != null) {
    		return getUserPermissions().contains(Permission.VIEW) || 
    			   getUserPermissions().contains(Permission.MANAGE) || 
    			   getUserPermissions().contains(Permission.RESPOND);
    	}
    	return false;
    }
    
    /**
     * Like canView, except that RESPOND alone is not enough: a user with only RESPOND gets false,
     * while VIEW or MANAGE gives true.
     */
    @JsonIgnore
	public boolean canViewSensitive() {
		if(getUserPermissions() != null) {
			return getUserPermissions().contains(Permission.VIEW) ||
				   getUserPermissions().contains(Permission.MANAGE);
		}
		return false;
	}

	/**
	 * Marks both the task and the hold itself as ERROR and records the message on the status.
	 * Going through getStatus creates a missing Status first, so this does not throw on a null
	 * status.
	 */
	@JsonIgnore
	public void setTaskError(String error) {
		this.setTaskState(LegalHoldTaskState.ERROR);
		this.setState(LegalHoldState.ERROR);
		this.getStatus().setError(error);
	}
	
	/**
	 * Sets the task to DONE and resets the status only when its code is ERROR, so any other status
	 * is kept. It does not move state back out of ERROR; the caller must set state separately.
	 */
	@JsonIgnore
	public void setTaskDone() {
		this.setTaskState(LegalHoldTaskState.DONE);
		if(this.getStatus().getCode() == State.ERROR) {
			this.getStatus().reset();
		}
	}
	
	/**
	 * Moves to the given task state and restarts progress at 0; calling setTaskState alone would
	 * keep the previous percentage.
	 */
	@JsonIgnore
	public void updateTaskState(LegalHoldTaskState taskState) {
		this.setTaskState(taskState);
		this.setTaskPercentProgress(0);
	}
	
	/**
	 * Builds a relative path from this hold's id, for example id abc gives
	 * "legalHold/matter?id=abc"; a null id gives "id=null".
	 */
	@JsonIgnore
	public String getMatterUrl() {
		return "legalHold/matter?id=" + getId();
	}
	
	/**
	 * Uses only the noticeId argument and none of this hold's fields.
	 */
	@JsonIgnore
	public String getNoticeUrl(String noticeId) {
		return "legalHold/overview?id=" + noticeId;
	}
	
	/**
	 * Falls back to the creator's user ID when no change has been recorded; the result is null
	 * only when both are null.
	 */
	@JsonIgnore
	public String getLastModifiedByUserId() {
        return lastChangedByUserId != null ? lastChangedByUserId : createdByUserId;
    }
	
    /**
     * Creates the Status on first read, so setTaskError and setTaskDone need no null check. The
     * field itself can still be null, which is why cloneLimited tests it directly.
     */
    public Status getStatus() { 
        if(status == null) {
            status = new Status();
        }
        return status;
    }
	
	public boolean getCommandInProgress() {
		return commandInProgress;
	}
	
    /**
     * Fills a missing name from the id, for example id 42 gives "Legal Hold 42", and a missing
     * description with an empty string. Run it after the id is set, or the name becomes "Legal
     * Hold null".
     */
    public void setDefaults() {
        if(this.getName() == null) {
            this.setName("Legal Hold " + this.getId());
        }

        if(this.getDescription() == null) {
            this.setDescription("");
        }
    }
    
    /**
     * Returns a new hold with only id, name, description, state, client, task state, progress,
     * copied permissions and a limited status. Every other field keeps the no-argument
     * constructor's value or stays null. Because the copy starts from new LegalHold(), a null
     * status here leaves the copy with a fresh Status rather than null.
     */
    public LegalHold cloneLimited() {
        LegalHold legalHold = new LegalHold();
        legalHold.id = this.id;
        legalHold.name = this.name;
        legalHold.description = this.description;
        legalHold.state = this.state;
        legalHold.clientId = this.clientId;
        legalHold.taskState = this.taskState;
        legalHold.taskPercentProgress = this.taskPercentProgress;
        legalHold.setUserPermissions(this.cloneUserPermissions());
        if(this.status != null) {
            legalHold.setStatus(this.status.cloneLimited());
        }

        return legalHold;
    }

    /**
     * Makes sure a recurring notice configuration exists by creating a disabled one with a random
     * id. An existing configuration is left alone, so repeated calls change nothing. The hold and
     * release configurations are not filled.
     */
    public void normalize() {
    	if(recurringNoticeConfiguration == null) {
    		recurringNoticeConfiguration = new NoticeConfiguration();
    		recurringNoticeConfiguration.setId(UidUtils.getRandom());
    		recurringNoticeConfiguration.setEnabled(false);
    	}
    }
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getClientId() {
		return clientId;
	}

	public String getMatterId() {
		return matterId;
	}

	public String getDataRepositoryId() {
		return dataRepositoryId;
	}

	public String getSmtpServerId() {
		return smtpServerId;
	}

	public String getExecutionProfileId() {
		return executionProfileId;
	}

	public String getResourcePoolId() {
		return resourcePoolId;
	}

	public Priority getPriority() {
		return priority;
	}

	public SurveyNoticesTrigger getSurveyNoticesTrigger() {
		return surveyNoticesTrigger;
	}

	public String getSchedulerUrl() {
		return schedulerUrl;
	}

	public Boolean getEnableLoginLinks() {
		return enableLoginLinks;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public Long getLastChangedDate() {
		return lastChangedDate;
	}

	public Long getStartDate() {
		return startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getCreatedByUserId() {
		return createdByUserId;
	}

	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public String getLastChangedByUserId() {
		return lastChangedByUserId;
	}

	public LegalHoldState getState() {
		return state;
	}

	public LegalHoldTaskState getTaskState() {
		return taskState;
	}

	public int getTaskPercentProgress() {
		return taskPercentProgress;
	}

	public Set<String> getAdministratorIds() {
		return administratorIds;
	}

	public Boolean getSilent() {
		return silent;
	}

	public NoticeConfiguration getRecurringNoticeConfiguration() {
		return recurringNoticeConfiguration;
	}

	public NoticeConfiguration getHoldNoticeConfiguration() {
		return holdNoticeConfiguration;
	}

	public NoticeConfiguration getReleaseNoticeConfiguration() {
		return releaseNoticeConfiguration;
	}

	public LinkedHashMap<String, NoticeConfiguration> getSurveyNoticeConfigurations() {
		return surveyNoticeConfigurations;
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	public Boolean getTriggerJobs() {
		return triggerJobs;
	}

	public LinkedHashMap<String, TriggerConfiguration> getTriggerConfigurations() {
		return triggerConfigurations;
	}

	public long getLastConsumptionTrackingEpoch() {
		return lastConsumptionTrackingEpoch;
	}

	public SmtpEmailCounter getEmailCounter() {
		return emailCounter;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}

	public void setSmtpServerId(String smtpServerId) {
		this.smtpServerId = smtpServerId;
	}

	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}

	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public void setSurveyNoticesTrigger(SurveyNoticesTrigger surveyNoticesTrigger) {
		this.surveyNoticesTrigger = surveyNoticesTrigger;
	}

	public void setSchedulerUrl(String schedulerUrl) {
		this.schedulerUrl = schedulerUrl;
	}

	public void setEnableLoginLinks(Boolean enableLoginLinks) {
		this.enableLoginLinks = enableLoginLinks;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	public void setLastChangedDate(Long lastChangedDate) {
		this.lastChangedDate = lastChangedDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setCreatedByUserId(String createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public void setLastChangedByUserId(String lastChangedByUserId) {
		this.lastChangedByUserId = lastChangedByUserId;
	}

	/**
	 * Accepts null; the next getStatus call then creates a fresh Status.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	public void setState(LegalHoldState state) {
		this.state = state;
	}

	/**
	 * Leaves taskPercentProgress unchanged; updateTaskState also resets it.
	 */
	public void setTaskState(LegalHoldTaskState taskState) {
		this.taskState = taskState;
	}

	public void setTaskPercentProgress(int taskPercentProgress) {
		this.taskPercentProgress = taskPercentProgress;
	}

	public void setAdministratorIds(Set<String> administratorIds) {
		this.administratorIds = administratorIds;
	}

	public void setSilent(Boolean silent) {
		this.silent = silent;
	}

	public void setRecurringNoticeConfiguration(NoticeConfiguration recurringNoticeConfiguration) {
		this.recurringNoticeConfiguration = recurringNoticeConfiguration;
	}

	public void setHoldNoticeConfiguration(NoticeConfiguration holdNoticeConfiguration) {
		this.holdNoticeConfiguration = holdNoticeConfiguration;
	}

	public void setReleaseNoticeConfiguration(NoticeConfiguration releaseNoticeConfiguration) {
		this.releaseNoticeConfiguration = releaseNoticeConfiguration;
	}

	public void setSurveyNoticeConfigurations(
			LinkedHashMap<String, NoticeConfiguration> surveyNoticeConfigurations) {
		this.surveyNoticeConfigurations = surveyNoticeConfigurations;
	}

	public void setParameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public void setTriggerJobs(Boolean triggerJobs) {
		this.triggerJobs = triggerJobs;
	}

	public void setTriggerConfigurations(
			LinkedHashMap<String, TriggerConfiguration> triggerConfigurations) {
		this.triggerConfigurations = triggerConfigurations;
	}

	public void setLastConsumptionTrackingEpoch(long lastConsumptionTrackingEpoch) {
		this.lastConsumptionTrackingEpoch = lastConsumptionTrackingEpoch;
	}

	public void setCommandInProgress(boolean commandInProgress) {
		this.commandInProgress = commandInProgress;
	}

	public void setEmailCounter(SmtpEmailCounter emailCounter) {
		this.emailCounter = emailCounter;
	}
	
	
}
