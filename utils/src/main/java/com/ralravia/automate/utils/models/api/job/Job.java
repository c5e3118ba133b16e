/*
 * Builds the API view of a job from an internal JobModel, and can also produce a reduced copy of
 * that view. The JobModel constructor first copies the scalar fields. It copies the message, link
 * and execution-parameter lists into fresh lists, and rebuilds each session parameter, optionally
 * clearing protected or masked values. It then works out hasWarnings for jobs still in the
 * backlog. cloneLimited starts from the no-argument constructor and keeps identifiers, state,
 * dates and progress. It turns error and warning texts into coded strings and leaves both
 * parameter lists empty.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.ExecutionParameter;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.comment.UserComment;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LinkLog;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends UserPermissionModel, whose cloneUserPermissions and setUserPermissions are what
 * cloneLimited uses to carry permissions into the reduced copy; the JobModel constructor sets no
 * permissions itself.
 */
public class Job extends UserPermissionModel implements Serializable
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Job.class);
	
	@Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String matterId;
	
	@Schema(description = "Matter Name", example = "Project Lemon")
	private String matterName;
	
	@Schema(description = "Matter Reference", example = "Internal Reference Lemon")
	private String matterReference;

	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String clientId;
	
	@Schema(description = "Client Name", example = "Citrus Foods")
	private String clientName;
	
	@Schema(description = "Client Reference", example = "Internal Reference Citrus")
	private String clientReference;
	
	@Schema(description = "Engine ID", example = "11111111-1111-1111-1111-111111111111")
	private String engineId;
	
	/**
	 * Copied from the model; a true value makes a backlog job report hasWarnings in
	 * calculateBacklogJobHasWarnings.
	 */
	@Schema(description = "Does Engine Have Warnings?", example = "false")
	private boolean engineHasWarnings;
	
	/**
	 * Copied from the model; like engineHasWarnings, a true value raises hasWarnings for a backlog
	 * job.
	 */
	@Schema(description = "Is Job Missing Required Profiles?", example = "false")
	private boolean missingRequiredProfiles;
	
	@Schema(description = "Is Job Pending Approval?", example = "false")
	private boolean inStaging;
	
	@Schema(description = "Automatically Promote From Staging on Date (Epoch)", example = "1641034800000")
	private Long autoSubmitOnDate;
	
	@Schema(description = "Engine Name", example = "Engine 1")
	private String engineName;
	
	@Schema(description = "Server ID", example = "11111111-1111-1111-1111-111111111111")
	private String serverId;
	
	@Schema(description = "Server Name", example = "Server 1")
	private String serverName;
	
	/**
	 * A null execution profile ID or name, like a null resource pool ID or name below, is enough
	 * to make a backlog job report hasWarnings.
	 */
	@Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String executionProfileId;
	
	@Schema(description = "Execution Profile Name", example = "Profile 1")
	private String executionProfileName;
	
	@Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String resourcePoolId;
	
	@Schema(description = "Resource Pool Name", example = "Pool 1")
	private String resourcePoolName;
	
	/**
	 * Copied from the model by the JobModel constructor but not carried into the copy made by
	 * cloneLimited.
	 */
	@Schema(description = "Last resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String lastResourcePoolId;
	
	@Schema(description = "Job Priority")
	private Priority priority;
	
	@Schema(description = "Job Staged By", example="jsmith@example.com")
	private String stagedBy;
	
	@Schema(description = "Job Submitted By", example="jsmith@example.com")
	private String submittedBy;
	
	@Schema(description = "Job Last Modified By", example="jsmith@example.com")
	private String modifiedBy;
	
	@Schema(description = "Job Start Date (Epoch)", example="1641034800000")
	private Long startedDate;
	
	@Schema(description = "Job Ended Date (Epoch)", example="1641034800000")
	private Long finishedDate;
	
	@Schema(description = "Job Staged Date (Epoch)", example="1641034800000")
	private Long stagedDate;
	
	@Schema(description = "Job Submitted Date (Epoch)", example="1641034800000")
	private Long submittedDate;
	
	@Schema(description = "Job Resubmitted Date (Epoch)", example="1641034800000")
	private Long resubmittedDate;
	
	@Schema(description = "Job Last Changed Date (Epoch)", example="1641034800000")
	private Long lastStateChangedDate;
	
	@Schema(description = "Job Name", example="Job 1")
	private String name;
	
	@Schema(description = "Workflow ID", example="11111111-1111-1111-1111-111111111111")
	private String libraryWorkflowId;
	
	@Schema(description = "Workflow Name", example="Standard Processing Workflow")
	private String libraryWorkflowName;
	
	@Schema(description = "Library ID", example="11111111-1111-1111-1111-111111111111")
	private String libraryId;
	
	@Schema(description = "Library Name", example="Default Library")
	private String libraryName;
	
	@Schema(description = "Job Notes", example="This is a Job submitted using the API")
	private String notes;
	
	/**
	 * Decides whether the backlog warning rule applies; a null state never matches
	 * backlogExecutionStates, so the rule is skipped.
	 */
	@Schema(description = "Execution State")
	private ExecutionState executionState;
	
	@Schema(description = "Job Error Message", example = "Sample error message")
	private String error;
	
	/**
	 * After the JobModel constructor these three message lists and links are never null. They are
	 * new lists holding the model's entries, so adding to or removing from them does not change
	 * the model's lists. The setters can still put null or a shared list back.
	 */
	@Schema(description = "Job Soft Error Messages")
	private List<String> softErrors;
	
	@Schema(description = "Job Warning Messages")
	private List<String> warnings;
	
	@Schema(description = "Job Informational Messages")
	private List<String> infos;
	
	@Schema(description = "Job Links")
	private List<LinkLog> links;
	
	/**
	 * Each entry is a new Parameter built from the model's entry, with its value possibly cleared
	 * when maskProtectedParameters is true.
	 */
	@Schema(description = "Job Parameters")
	private List<Parameter> sessionParameters;
	
	@Schema(description = "Execution Parameters")
	private List<ExecutionParameter> executionParameters;
	
	@Schema(description = "Execution Percentage Completion", example = "17.25")
	private double percentageComplete;
	
	/**
	 * Starts from the model's value (false when the model gives null), and
	 * calculateBacklogJobHasWarnings can only raise it, never lower it.
	 */
	@Schema(description = "Does Job Have Warnings?", example = "false")
	private boolean hasWarnings;
	
	@Schema(description = "Does Job Have Soft Errors?", example = "false")
	private boolean hasSoftErrors;
	
	@Schema(description = "Schedule ID", example = "11111111-1111-1111-1111-111111111111")
	private String scheduleId;
	
	@Schema(description = "Schedule Name", example = "Weekly Processing")
	private String scheduleName;
	
	@Schema(description = "Is Utilization Excluded?", example = "false")
	private boolean excludeUtilization;
	
	@Schema(description = "Running Operation ID", example = "7")
	private Integer runningOperationId;
	
	@Schema(description="Is Job Waiting for Parameter Lock?", example = "false")
	private boolean parameterLock;
	
	@Schema(description="Is Job Waiting for Matter Lock?", example = "false")
	private boolean matterLock;
	
	/**
	 * Holds the model's list by reference rather than a copy; getWorkerAgentIds replaces a null
	 * with an empty list.
	 */
	@Schema(description="Remote Worker Agent IDs")
	private List<String> workerAgentIds;
	
	/**
	 * This field, libraryWorkflowName, libraryName and scheduleName are not set by the JobModel
	 * constructor and stay null until their setters are called.
	 */
	@Schema(description="Last User Comment")
	private UserComment lastUserComment;

	@Schema(description="Current Operation Processing Speed", example = "1.50 GB/h")
	private String currentOperationProcessingSpeedText;
	
	/**
	 * Leaves every reference field null, including all lists, every boolean false and
	 * percentageComplete 0; cloneLimited builds on this state.
	 */
	public Job()
	{
		
	}
	
	/**
	 * Reads every value through o, so o must not be null. maskProtectedParameters only affects
	 * session parameters, and every other field is taken as the model gives it. The derived
	 * warning flag is computed last because it reads fields assigned here.
	 */
	public Job(JobModel o, boolean maskProtectedParameters)
	{
		id = o.getId();
		engineId = o.getEngineId();
		engineName = o.getEngineName();
		serverId = o.getServerId();
		serverName = o.getServerName();
		resourcePoolId = o.getResourcePoolId();
		resourcePoolName = o.getResourcePoolName();
		lastResourcePoolId = o.getLastResourcePoolId();
		executionProfileId = o.getExecutionProfileId();
		executionProfileName = o.getExecutionProfileName();
		priority = o.getPriority();
		stagedBy = o.getStagedBy();
		submittedBy = o.getSubmittedBy();
		modifiedBy = o.getModifiedBy();
		submittedDate = o.getSubmittedDate();
		stagedDate = o.getStagedDate();
		startedDate = o.getStartedDate();
		finishedDate = o.getFinishedDate();
		lastStateChangedDate = o.getLastStateChangedDate();
		resubmittedDate = o.getResubmittedDate();
		engineHasWarnings = o.getEngineHasWarnings();
		missingRequiredProfiles = o.getMissingRequiredProfiles();
		inStaging = o.getInStaging();
		autoSubmitOnDate = o.getAutoSubmitOnDate();
		scheduleId = o.getScheduleId();
		excludeUtilization = o.getExcludeUtilization();
		matterLock = o.getMatterLock();
		parameterLock = o.getParameterLock();
		// Plain reference assignment, so this job and o share one list object, and a null from the
		// model stays null here.
		workerAgentIds = o.getWorkerAgentIds();
		
		runningOperationId = o.getRunningOperationId();
		notes = o.getNotes();
		error = o.getError();
		
		matterId = o.getMatterId();
		matterName = o.getMatterName();
		matterReference = o.getMatterReference();
		clientId = o.getClientId();
		clientName = o.getClientName();
		clientReference = o.getClientReference();
		name = o.getName();
		libraryWorkflowId = o.getLibraryWorkflowId();
		libraryId = o.getLibraryId();
		executionState = o.getExecutionState();
		
		// Each list is created empty first so that a null list in the model gives an empty list
		// here, not null. addAll copies element references only, so the LinkLog objects are the
		// same ones the model holds.
		softErrors = new ArrayList<String>();
		warnings = new ArrayList<String>();
		infos = new ArrayList<String>();
		links = new ArrayList<LinkLog>();
		if (o.getSoftErrors() != null)
			softErrors.addAll(o.getSoftErrors());
		if (o.getWarnings() != null)
			warnings.addAll(o.getWarnings());
		if (o.getInfos() != null)
			infos.addAll(o.getInfos());
		if (o.getLinks() != null)
			links.addAll(o.getLinks());
		
		// Same rule as the message lists: a null model list gives an empty list, otherwise the
		// entries are added in order.
		executionParameters = new ArrayList<ExecutionParameter>();
		if (o.getExecutionParameters() != null)
			executionParameters.addAll(o.getExecutionParameters());
		
		// A null model list gives an empty list. Each entry goes through the Parameter copy
		// constructor, so the masking step below calls setValue on the new object, not on the
		// model's entry.
		sessionParameters = new ArrayList<Parameter>();
		if (o.getSessionParameters() != null)
		{
			for (Parameter oParameterModel : o.getSessionParameters())
			{
				Parameter newParameterModel = new Parameter(oParameterModel);
				
				// A value is cleared when the parameter is protected or masked and its value is
				// null or non-empty, which leaves only an empty string unchanged. Example:
				// protected with "abc" becomes null, protected with "" stays "", and unprotected
				// "abc" is kept.
				if (maskProtectedParameters == true)
				{
					if ((newParameterModel.isProtected() || newParameterModel.isMasked()) 
							&& (newParameterModel.getValue() == null || newParameterModel.getValue().length() > 0))
					{
						newParameterModel.setValue(null);
					}
				}
				
				sessionParameters.add(newParameterModel);
			}
		}
		
		percentageComplete = o.getPercentageComplete();
		
		// A null from the model leaves hasWarnings at its default false, which the backlog rule
		// may still raise.
		if (o.getHasWarnings() != null)
			hasWarnings = o.getHasWarnings();
		
		// A null value counts as false
		hasSoftErrors = o.getHasSoftErrors() == Boolean.TRUE;
		
		currentOperationProcessingSpeedText = o.getCurrentOperationProcessingSpeedText();
		
		// Must stay after all the assignments above, since it reads executionState, the pool and
		// profile fields, engineHasWarnings, missingRequiredProfiles and hasWarnings. Called
		// earlier, executionState would still be null and the rule would never apply.
		calculateBacklogJobHasWarnings();
	}
	
	/**
	 * States treated as backlog by the warning rule. Arrays.asList gives a fixed-size list, and
	 * contains with a null state returns false.
	 */
	private static final List<ExecutionState> backlogExecutionStates = Arrays.asList(
			ExecutionState.NOT_STARTED,
			ExecutionState.PENDING,
			ExecutionState.PAUSED
	);
	
	/**
	 * ORs hasWarnings with the readiness checks, so an existing true is never cleared. Example: a
	 * PENDING job with hasWarnings false, pool ID "p1" and a null pool name ends with true, while
	 * the same job in a state outside the list keeps false. It is private and called only from the
	 * JobModel constructor, so later setter calls do not recompute it.
	 */
	private void calculateBacklogJobHasWarnings() {
		// Compute hasWarnings for backlog jobs
		if (backlogExecutionStates.contains(executionState)) {
			hasWarnings = hasWarnings || (
				resourcePoolId == null
				|| resourcePoolName == null
				|| executionProfileId == null
				|| executionProfileName == null
				|| engineHasWarnings
				|| missingRequiredProfiles
			);
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getMatterId()
	{
		return matterId;
	}

	public void setMatterId(String matterId)
	{
		this.matterId = matterId;
	}

	public String getMatterName()
	{
		return matterName;
	}

	public void setMatterName(String matterName)
	{
		this.matterName = matterName;
	}

	public String getMatterReference()
	{
		return matterReference;
	}

	public void setMatterReference(String matterReference)
	{
		this.matterReference = matterReference;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public String getClientName()
	{
		return clientName;
	}

	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}

	public String getClientReference()
	{
		return clientReference;
	}

	public void setClientReference(String clientReference)
	{
		this.clientReference = clientReference;
	}

	public String getEngineId()
	{
		return engineId;
	}

	public void setEngineId(String engineId)
	{
		this.engineId = engineId;
	}

	public boolean getEngineHasWarnings()
	{
		return engineHasWarnings;
	}

	public void setEngineHasWarnings(boolean engineHasWarnings)
	{
		this.engineHasWarnings = engineHasWarnings;
	}

	public boolean getMissingRequiredProfiles()
	{
		return missingRequiredProfiles;
	}

	public void setMissingRequiredProfiles(boolean missingRequiredProfiles)
	{
		this.missingRequiredProfiles = missingRequiredProfiles;
	}

	public boolean getInStaging()
	{
		return inStaging;
	}

	public void setInStaging(boolean inStaging)
	{
		this.inStaging = inStaging;
	}
	
	public Long getAutoSubmitOnDate()
	{
		return autoSubmitOnDate;
	}

	public void setAutoSubmitOnDate(Long autoSubmitOnDate)
	{
		this.autoSubmitOnDate = autoSubmitOnDate;
	}

	public String getEngineName()
	{
		return engineName;
	}

	public void setEngineName(String engineName)
	{
		this.engineName = engineName;
	}

	public String getServerId()
	{
		return serverId;
	}

	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getExecutionProfileId()
	{
		return executionProfileId;
	}

	public void setExecutionProfileId(String executionProfileId)
	{
		this.executionProfileId = executionProfileId;
	}

	public String getExecutionProfileName()
	{
		return executionProfileName;
	}

	public void setExecutionProfileName(String executionProfileName)
	{
		this.executionProfileName = executionProfileName;
	}

	public String getResourcePoolId()
	{
		return resourcePoolId;
	}

	public void setResourcePoolId(String resourcePoolId)
	{
		this.resourcePoolId = resourcePoolId;
	}

	public String getResourcePoolName()
	{
		return resourcePoolName;
	}

	public void setResourcePoolName(String resourcePoolName)
	{
		this.resourcePoolName = resourcePoolName;
	}

	public Priority getPriority()
	{
		return priority;
	}

	public void setPriority(Priority priority)
	{
		this.priority = priority;
	}

	public String getSubmittedBy()
	{
		return submittedBy;
	}

	public void setSubmittedBy(String submittedBy)
	{
		this.submittedBy = submittedBy;
	}
	
	public String getStagedBy()
	{
		return stagedBy;
	}
	
	public void setStagedBy(String stagedBy)
	{
		this.stagedBy = stagedBy;
	}
	
	public String getModifiedBy()
	{
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}

	public Long getStartedDate()
	{
		return startedDate;
	}

	public void setStartedDate(Long startedDate)
	{
		this.startedDate = startedDate;
	}

	public Long getFinishedDate()
	{
		return finishedDate;
	}

	public void setFinishedDate(Long finishedDate)
	{
		this.finishedDate = finishedDate;
	}
	
	public Long getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Long submittedDate) {
		this.submittedDate = submittedDate;
	}

	public Long getStagedDate() {
		return stagedDate;
	}

	public void setStagedDate(Long stagedDate) {
		this.stagedDate = stagedDate;
	}

	public Long getResubmittedDate()
	{
		return resubmittedDate;
	}

	public void setResubmittedDate(Long resubmittedDate)
	{
		this.resubmittedDate = resubmittedDate;
	}

	public Long getLastStateChangedDate()
	{
		return lastStateChangedDate;
	}

	public void setLastStateChangedDate(Long lastStateChangedDate)
	{
		this.lastStateChangedDate = lastStateChangedDate;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLibraryWorkflowId()
	{
		return libraryWorkflowId;
	}

	public void setLibraryWorkflowId(String libraryWorkflowId)
	{
		this.libraryWorkflowId = libraryWorkflowId;
	}

	public String getLibraryWorkflowName()
	{
		return libraryWorkflowName;
	}

	public void setLibraryWorkflowName(String libraryWorkflowName)
	{
		this.libraryWorkflowName = libraryWorkflowName;
	}

	public String getLibraryId()
	{
		return libraryId;
	}

	public void setLibraryId(String libraryId)
	{
		this.libraryId = libraryId;
	}

	public String getLibraryName()
	{
		return libraryName;
	}

	public void setLibraryName(String libraryName)
	{
		this.libraryName = libraryName;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public ExecutionState getExecutionState()
	{
		return executionState;
	}

	public void setExecutionState(ExecutionState executionState)
	{
		this.executionState = executionState;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public List<String> getSoftErrors() {
		return softErrors;
	}

	public void setSoftErrors(List<String> softErrors) {
		this.softErrors = softErrors;
	}

	public List<String> getWarnings()
	{
		return warnings;
	}

	public void setWarnings(List<String> warnings)
	{
		this.warnings = warnings;
	}

	public List<String> getInfos()
	{
		return infos;
	}

	public void setInfos(List<String> infos)
	{
		this.infos = infos;
	}
	
	public List<LinkLog> getLinks()
	{
		return links;
	}

	public void setLinks(List<LinkLog> links)
	{
		this.links = links;
	}

	public List<Parameter> getSessionParameters()
	{
		return sessionParameters;
	}

	public void setSessionParameters(List<Parameter> sessionParameters)
	{
		this.sessionParameters = sessionParameters;
	}
	
	public double getPercentageComplete() {
		return percentageComplete;
	}

	public void setPercentageComplete(double percentageComplete) {
		this.percentageComplete = percentageComplete;
	}

	public boolean getHasWarnings()
	{
		return hasWarnings;
	}

	public void setHasWarnings(boolean hasWarnings)
	{
		this.hasWarnings = hasWarnings;
	}
	
	public boolean getHasSoftErrors() {
		return hasSoftErrors;
	}

	public void setHasSoftErrors(boolean hasSoftErrors) {
		this.hasSoftErrors = hasSoftErrors;
	}


	public String getScheduleId()
	{
		return scheduleId;
	}

	public void setScheduleId(String scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public boolean isExcludeUtilization()
	{
		return excludeUtilization;
	}

	public void setExcludeUtilization(boolean excludeUtilization)
	{
		this.excludeUtilization = excludeUtilization;
	}

	public Integer getRunningOperationId()
	{
		return runningOperationId;
	}

	public void setRunningOperationId(Integer runningOperationId)
	{
		this.runningOperationId = runningOperationId;
	}

	public String getScheduleName()
	{
		return scheduleName;
	}

	public void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}

	public boolean isParameterLock()
	{
		return parameterLock;
	}

	public void setParameterLock(boolean parameterLock)
	{
		this.parameterLock = parameterLock;
	}

	public boolean isMatterLock()
	{
		return matterLock;
	}

	public void setMatterLock(boolean matterLock)
	{
		this.matterLock = matterLock;
	}

	/**
	 * Lazily stores a new empty list when the field is null, so this getter can change state.
	 * Later calls return that same list, and callers that add to it change this job. Example:
	 * after cloneLimited the field is null, and the first call creates and keeps an empty list.
	 */
	public List<String> getWorkerAgentIds()
	{
		if (workerAgentIds == null)
			workerAgentIds = new ArrayList<String>();
		
		return workerAgentIds;
	}

	public void setWorkerAgentIds(List<String> workerAgentIds)
	{
		this.workerAgentIds = workerAgentIds;
	}

	public String getLastResourcePoolId() {
		return lastResourcePoolId;
	}

	public void setLastResourcePoolId(String lastResourcePoolId) {
		this.lastResourcePoolId = lastResourcePoolId;
	}

	public List<ExecutionParameter> getExecutionParameters()
	{
		return executionParameters;
	}

	public void setExecutionParameters(List<ExecutionParameter> executionParameters)
	{
		this.executionParameters = executionParameters;
	}

	public UserComment getLastUserComment() {
		return lastUserComment;
	}

	public void setLastUserComment(UserComment lastUserComment) {
		this.lastUserComment = lastUserComment;
	}

	public String getCurrentOperationProcessingSpeedText() {
		return currentOperationProcessingSpeedText;
	}

	public void setCurrentOperationProcessingSpeedText(String currentOperationProcessingSpeedText) {
		this.currentOperationProcessingSpeedText = currentOperationProcessingSpeedText;
	}

	/**
	 * Builds a new Job with a subset of the fields and a copy of the user permissions. Engine and
	 * server fields, matter and client names and references, notes, the staged, submitted and
	 * modified by values, schedule, lock, utilization and worker fields, lastResourcePoolId,
	 * autoSubmitOnDate and lastUserComment are not copied and stay at their defaults. hasWarnings
	 * is copied as it stands, not recomputed.
	 */
	public Job cloneLimited()
	{
		Job limited = new Job();

		limited.id = id;
		limited.name = name;
		limited.clientId = clientId;
		
		//Start with copy of permissions on job
		limited.setUserPermissions(cloneUserPermissions());
		
		
		limited.matterId = matterId;
		limited.clientId = clientId;
		limited.engineHasWarnings = engineHasWarnings;
		limited.inStaging = inStaging;
		limited.priority = priority;
		limited.startedDate = startedDate;
		limited.finishedDate = finishedDate;
		limited.stagedDate = stagedDate;
		limited.submittedDate = submittedDate;
		limited.resubmittedDate = resubmittedDate;
		limited.lastStateChangedDate = lastStateChangedDate;
		limited.name = name;
		limited.libraryWorkflowId = libraryWorkflowId;
		limited.libraryId = libraryId;
		limited.executionState = executionState;
		
		// A null or empty error leaves limited.error null. Otherwise the copy holds a label from
		// constantToCamelCaseFirstUpper("ERROR"), the word Code and the result of
		// computeShortSha256Hex over "Status message" followed by the error, instead of the error
		// text.
		if (error != null && error.length() > 0)
			limited.error = FormattingUtils.constantToCamelCaseFirstUpper("ERROR")+" Code "+SecurityUtils.computeShortSha256Hex("Status message"+error);
		
		// Each soft error becomes one entry in the same ERROR label and code form, in the same
		// order; a null list yields an empty one.
		limited.softErrors = new ArrayList<String>();
		if (softErrors != null)
			for (String message : softErrors)
				limited.softErrors.add(FormattingUtils.constantToCamelCaseFirstUpper("ERROR")+" Code "+SecurityUtils.computeShortSha256Hex("Status message"+message));
		
		// Warnings follow the same form as soft errors, but the label is built from "WARNING".
		limited.warnings = new ArrayList<String>();
		if (warnings != null)
			for (String message : warnings)
				limited.warnings.add(FormattingUtils.constantToCamelCaseFirstUpper("WARNING")+" Code "+SecurityUtils.computeShortSha256Hex("Status message"+message));
		
		// Unlike errors and warnings, info messages are copied unchanged into a new list, and a
		// null list yields an empty one.
		limited.infos = new ArrayList<String>();
		if (infos != null)
			for (String message : infos)
				limited.infos.add(message);
		
		// Links are copied into a new list, but the LinkLog objects themselves are shared with
		// this job.
		limited.links = new ArrayList<LinkLog>();
		if (links != null)
			for (LinkLog message : links)
				limited.links.add(message);
		
		limited.percentageComplete = percentageComplete;
		limited.hasWarnings = hasWarnings;
		limited.hasSoftErrors = hasSoftErrors;
		limited.runningOperationId = runningOperationId;
		limited.executionProfileId = executionProfileId;
		limited.resourcePoolId = resourcePoolId;
		limited.priority = priority;
		// Both parameter lists are set empty instead of copied, so no parameter names or values
		// reach the reduced copy. The execution profile and resource pool IDs are kept above, but
		// their names are not.
		limited.executionParameters = new ArrayList<ExecutionParameter>();
		limited.sessionParameters = new ArrayList<Parameter>();

		return limited;
	}	
}
