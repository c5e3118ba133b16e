/*
 * Holds one automation job's identity, placement, people, dates, parameters, messages and progress
 * as a serializable model, with a getter and setter for each field. Three members derive new
 * instances from an existing job. buildResubmission starts a fresh job that points back to this
 * one. The three-argument copy constructor makes a copy that can drop user ids and the bearer
 * token, blank protected parameter values and scrub confidential jobs. cloneLimited builds a
 * reduced view whose errors and warnings are replaced by hash codes. Most list getters create an
 * empty list on first use, so callers can add to the returned list directly.
 */
package com.ralravia.automate.utils.models.internal.job;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.ExecutionParameter;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LinkLog;
import com.ralravia.automate.utils.workflow.ScheduleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Extends UserPermissionModel, whose permissions are carried into the reduced copy through
 * cloneUserPermissions in cloneLimited.
 */
public class JobModel extends UserPermissionModel implements Serializable{

	/**
	 * Leaves every field at its default, so object fields and lists are null until set; the lazily
	 * creating list getters replace null lists with empty ones.
	 */
	public JobModel() {
		
	}
	
	/**
	 * JobModel for resubmission, resubmits with the same submitter Id and records 
	 * the ID of this job as the original job ID.
	 * @return the job model to resubmit
	 */
	public JobModel buildResubmission(){
		// Only the fields copied below carry over. The new job's id stays null and this job's id
		// becomes its originalJobId. State, dates, messages, progress and default parameters start
		// empty or null.
		JobModel resubmissionJob = new JobModel();
		resubmissionJob.setOriginalJobId(this.id);
		resubmissionJob.setSubmitterUserId(submitterUserId);
		resubmissionJob.setStagedUserId(stagedUserId);
		resubmissionJob.setName(name);
		resubmissionJob.setClientId(this.clientId);
		resubmissionJob.setMatterId(this.matterId);
		//We set the library workflow and library ID so it pairs together
		resubmissionJob.setLibraryId(libraryId);
		resubmissionJob.setLibraryWorkflowId(libraryWorkflowId);
		resubmissionJob.setExecutionProfileId(executionProfileId);
		resubmissionJob.setResourcePoolId(resourcePoolId);
		resubmissionJob.setPriority(priority);
		resubmissionJob.setNotes(notes);				
		resubmissionJob.setSessionParameters(new ArrayList<Parameter>());
		
		// A null parameter list yields an empty session list, not a null one. Each parameter is
		// rebuilt through Parameter's copy constructor, and the copy is added through the live
		// list returned by the getter.
		if (this.sessionParameters != null){
			for (Parameter parameter : sessionParameters){
				Parameter duplicatedParameter = new Parameter(parameter);
				resubmissionJob.getSessionParameters().add(duplicatedParameter);
			}
		}
		// Execution parameters are not carried over, so the resubmitted job starts with none.
		resubmissionJob.setExecutionParameters(new ArrayList<ExecutionParameter>());
		// The same ScheduleEvent instance is shared with this job, not copied.
		resubmissionJob.setScheduleEvent(this.scheduleEvent);
		return resubmissionJob;
	}
	
	
	/**
	 * Returns the saved state of the job or null if not set. 
	 * @return the saved state
	 */
	public String getSavedState(){
		return this.savedState;
	}
	
	public void setSavedState(String value){
		savedState = value;
	}
	
	public String getServerId() {
		return this.serverId;
	}
	
	public void setServerId(String value){
		serverId = value;
	}
	
	public String getMatterId() {
		return this.matterId;
	}
	
	public void setMatterId(String value){
		matterId = value;
	}

	public String getMatterName() {
		return matterName;
	}

	public void setMatterName(String matterName) {
		this.matterName = matterName;
	}
	
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	public String getEngineName() {
		return engineName;
	}

	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}
	
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getResourcePoolName() {
		return resourcePoolName;
	}

	public void setResourcePoolName(String resourcePoolName) {
		this.resourcePoolName = resourcePoolName;
	}

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobModel.class);
	
	private String id;
	private String matterId;
	private String matterName;
	private String matterReference;
	/**
	 * Copied by both copy paths but never changed by this class; only the setter assigns it.
	 */
	private boolean matterLock;
	private String clientId;
	private String clientName;
	private String clientReference;
	private String engineId;
	
	private List<String> workerAgentIds;
	private boolean engineHasWarnings;
	private boolean missingRequiredProfiles;
	private boolean inStaging;
	/**
	 * Exposed only through its getter and setter; no method here reads it.
	 */
	private Long autoSubmitOnDate;
	private String engineName;
	private String serverId;
	private String serverName;
	
	private String executionProfileId;
	private String executionProfileName;
	private String resourcePoolId;
	private String resourcePoolName;
	private String lastResourcePoolId;
	private Priority priority;
	private String stagedBy;
	private String stagedUserId;
	private String submittedBy;
	private String submitterUserId;
	private String modifiedBy;
	private Long startedDate;
	private Long finishedDate;
	/**
	 * Also the last fallback of getResubmittedDate when neither the resubmitted nor the submitted
	 * date is set.
	 */
	private Long stagedDate;		
	private Long submittedDate;
	private Long originalSubmittedDate;
	private Long resubmittedDate;
	private Long lastStateChangedDate;
	private String name;		
	private String workflowName;
	private String savedState;
	private String libraryWorkflowId;
	private String libraryId;
	private String notes;
	private ExecutionState executionState;
	private String error;
	private List<String> softErrors;
	private List<String> warnings;
	private List<String> infos;
	private List<LinkLog> links;	
	private List<Parameter> sessionParameters;
	private List<Parameter> defaultParameters;
	private List<ExecutionParameter> executionParameters;
	/**
	 * Cleared with savedState by clearSensitiveValues. It is also dropped by the copy constructor
	 * when a confidential job is hidden.
	 */
	private String sessionParametersKeyId;
	private boolean parameterLock;
	
	/**
	 * Kept within 0 to 100 by its setter, though direct field copies bypass that clamp.
	 */
	private double percentageComplete;
	/**
	 * Tri-state: null is treated as not confidential both by the copy constructor and by
	 * confidentialitySet.
	 */
	private Boolean confidential;
	/**
	 * The copy constructor never copies this value; it sets true on the scrubbed path and false
	 * otherwise.
	 */
	private Boolean locked;
	private Boolean hasWarnings;
	private Boolean hasSoftErrors;
	private boolean bootstrap;
	private String scheduleId;
	private RemoteWorkersSpecModel remoteWorkersSpec;
	private boolean excludeUtilization;

	private Integer runningOperationId;
	
	private ExecutionMode executionMode;

	private OperationStatus runningOperationStatus;
	
	private List<JobRequiredProfile> requiredProfiles;
	private String originalJobId;

	private ScheduleEvent scheduleEvent;
	private String jobApiBearerToken;

	private String currentOperationProcessingSpeedText;
	
	public String getLibraryWorkflowId() {
		return libraryWorkflowId;
	}

	public void setLibraryWorkflowId(String libraryWorkflowId) {
		this.libraryWorkflowId = libraryWorkflowId;
	}

	public List<JobRequiredProfile> getRequiredProfiles() {
		return requiredProfiles;
	}

	public void setRequiredProfiles(List<JobRequiredProfile> requiredProfiles) {
		this.requiredProfiles = requiredProfiles;
	}

	public String getOriginalJobId() {
		return originalJobId;
	}

	public void setOriginalJobId(String originalJobId) {
		this.originalJobId = originalJobId;
	}

	/**
	 * Delegates with both flags false, so the copy keeps user ids, the bearer token, parameter
	 * values and confidential details.
	 */
	public JobModel(JobModel o) {
		this(o, false, false);
	}

	/**
	 * Falls back through the dates in order. For example, a null resubmittedDate with
	 * submittedDate 1000 returns 1000. If all three dates are null, it returns null.
	 */
	public Long getResubmittedDate() {
		if (resubmittedDate != null) {
			return resubmittedDate;
		}

		if (submittedDate != null) {
			return submittedDate;
		}
		
		return stagedDate;
	}

	public void setResubmittedDate(Long resubmittedDate) {
		this.resubmittedDate = resubmittedDate;
	}

	/**
	 * Scalar fields are assigned directly, so object values such as remoteWorkersSpec,
	 * scheduleEvent and runningOperationStatus are shared with the source. Lists get new ArrayList
	 * containers, but their elements are the same objects, except that parameters are rebuilt.
	 * Setting either flag removes the user ids and the bearer token. Scrubbing also needs the
	 * source to be confidential.
	 */
	public JobModel(JobModel o, boolean maskProtectedParameters, boolean hideDetailsIfConfidential) {
		this.id = o.id;
		this.engineId = o.engineId;
		this.engineName = o.engineName;
		this.serverId = o.serverId;
		this.serverName = o.serverName;
		this.resourcePoolId = o.resourcePoolId;
		this.resourcePoolName = o.resourcePoolName;
		this.lastResourcePoolId = o.lastResourcePoolId;
		this.executionProfileId = o.executionProfileId;
		this.executionProfileName = o.executionProfileName;
		this.priority = o.priority;
		this.submittedBy = o.submittedBy;
		this.stagedBy = o.stagedBy;
		this.modifiedBy = o.modifiedBy;
		this.submittedDate = o.submittedDate;
		this.originalSubmittedDate = o.originalSubmittedDate;
		this.stagedDate = o.stagedDate;
		this.startedDate = o.startedDate;
		this.finishedDate = o.finishedDate;
		this.lastStateChangedDate = o.lastStateChangedDate;
		this.resubmittedDate = o.resubmittedDate;
		this.engineHasWarnings = o.engineHasWarnings;
		this.missingRequiredProfiles = o.missingRequiredProfiles;
		this.inStaging = o.inStaging;
		this.autoSubmitOnDate = o.autoSubmitOnDate;
		this.matterLock = o.matterLock;
		this.parameterLock = o.parameterLock;
		this.scheduleId = o.scheduleId;
		this.remoteWorkersSpec = o.remoteWorkersSpec;
		this.excludeUtilization = o.excludeUtilization;
		this.runningOperationStatus = o.runningOperationStatus;
		this.scheduleEvent = o.scheduleEvent;
		this.currentOperationProcessingSpeedText = o.currentOperationProcessingSpeedText;
		
		// User ids and the bearer token are only exposed when nothing is masked or hidden
		if (maskProtectedParameters || hideDetailsIfConfidential) {
			this.submitterUserId = null;
			this.stagedUserId = null;
			this.jobApiBearerToken = null;
		} else {
			this.submitterUserId = o.submitterUserId;
			this.stagedUserId = o.stagedUserId;
			this.jobApiBearerToken = o.jobApiBearerToken;
		}
		
		// If this job is confidential and details should be hidden, only the minimum data is exposed
		if (o.confidential != null && o.confidential && hideDetailsIfConfidential) {
			this.workflowName = ""; //scrub workflow name		
			this.notes = ""; //scrub any notes
			this.error = ""; //scrub any errors
			this.locked = true; //set any locked meta data
			this.name = "Confidential"; // set  the name
			// On this path matter, client and library fields are never assigned, so they stay null
			// along with the saved state and the running operation id.
			this.savedState = null;
			this.runningOperationId = null;
		} else {
			this.runningOperationId = o.runningOperationId;
			this.workflowName = o.workflowName;		
			this.notes = o.notes;
			this.error = o.error;
			// The source's own locked flag is ignored; a copy that is not scrubbed always reports
			// unlocked.
			this.locked = false;
			this.matterId = o.matterId;
			this.matterName = o.matterName;
			this.matterReference = o.matterReference;
			this.clientId = o.clientId;
			this.clientName = o.clientName;
			this.clientReference = o.clientReference;
			this.name = o.name;
			this.libraryWorkflowId = o.libraryWorkflowId;
			this.libraryId = o.libraryId;
			this.savedState = o.savedState;
		}
		// The execution state and the worker agent ids are kept even for scrubbed confidential
		// jobs; a null source list becomes an empty one.
		this.executionState = o.executionState;
		this.workerAgentIds = new ArrayList<String>();
		if (o.workerAgentIds != null) {
			this.workerAgentIds.addAll(o.workerAgentIds);
		}		
		this.warnings = new ArrayList<String>();
		this.softErrors = new ArrayList<String>();
		this.infos = new ArrayList<String>();
		this.links = new ArrayList<LinkLog>();

		// Exact negation of the scrub condition above. When a job is scrubbed, the message lists
		// stay empty, and the session and default parameter lists and the key id stay null until a
		// getter creates empty lists.
		if (o.confidential == null || !o.confidential || !hideDetailsIfConfidential) {		
			if (o.warnings != null) {
				this.warnings.addAll(o.warnings);
			}
			if (o.softErrors != null) {
				this.softErrors.addAll(o.softErrors);
			}
			if (o.infos != null) {
				this.infos.addAll(o.infos);
			}
			if (o.links != null) {
				this.links.addAll(o.links);
			}
			this.sessionParametersKeyId = o.sessionParametersKeyId;
			this.sessionParameters = new ArrayList<Parameter>();
			if (o.sessionParameters != null) {
				for (Parameter oParameterModel : o.sessionParameters) {
					Parameter newParameterModel = new Parameter(oParameterModel);
					// Masking happens only when maskProtectedParameters is set;
					// hideDetailsIfConfidential alone leaves parameter values of non-confidential
					// jobs intact.
					if (maskProtectedParameters) {
						// A protected or masked value is nulled unless it is the empty string. For
						// example, "abc" becomes null, "" stays "", and null stays null. This
						// keeps an empty value distinguishable from a hidden one.
						if ((newParameterModel.isProtected() || newParameterModel.isMasked()) && (newParameterModel.getValue() == null || newParameterModel.getValue().length() > 0)) {
							newParameterModel.setValue(null); // Mask the value of protected or masked parameters
						}
					}
					

					this.sessionParameters.add(newParameterModel);
				}
			}
			
			this.defaultParameters = new ArrayList<Parameter>();
			if (o.defaultParameters != null) {
				for (Parameter oParameterModel : o.defaultParameters) {
					Parameter newParameterModel = new Parameter(oParameterModel);
					if (maskProtectedParameters) {
						// Same masking rule as for session parameters, applied to the default
						// parameters.
						if ((newParameterModel.isProtected() || newParameterModel.isMasked()) && (newParameterModel.getValue() == null || newParameterModel.getValue().length() > 0)) {
							newParameterModel.setValue(null); 
						}
					}
					
					this.defaultParameters.add(newParameterModel);
				}
			}		
		}
		
		// Required profiles and execution parameters are copied whatever the flags, including for
		// scrubbed confidential jobs.
		this.requiredProfiles = new ArrayList<>();
		if (o.requiredProfiles != null) {
			this.requiredProfiles.addAll(o.requiredProfiles);
		}
		
		this.executionParameters = new ArrayList<ExecutionParameter>();
		if (o.executionParameters != null) {
			this.executionParameters.addAll(o.executionParameters);
		}
		this.percentageComplete = o.percentageComplete;
		// Kept as is, so a scrubbed copy still reports itself as confidential.
		this.confidential = o.confidential;
		this.hasWarnings = o.hasWarnings;
		this.hasSoftErrors = o.hasSoftErrors;
	}
	
	

	@JsonProperty
	public String getNotes() {
		return notes;
	}

	@JsonProperty
	public void setNotes(String notes) {
		this.notes = notes;
	}

	@JsonProperty
	public String getId() {
		return id;
	}

	@JsonProperty
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty
	public String getName() {
		return name;
	}

	@JsonProperty
	public void setName(String name) {
		this.name = name;
	}
	
	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	@JsonProperty
	public ExecutionState getExecutionState() {
		return executionState;
	}

	@JsonProperty
	public void setExecutionState(ExecutionState executionState) {
		this.executionState = executionState;
	}

	/**
	 * Never returns null. The returned list is the field itself, so additions change this job;
	 * buildResubmission relies on that.
	 */
	public List<Parameter> getSessionParameters() {
		if (sessionParameters == null) {
			sessionParameters = new ArrayList<Parameter>();			
		}
		return sessionParameters;
	}
	
	public List<Parameter> getDefaultParameters() {
		if (defaultParameters == null) {
			defaultParameters = new ArrayList<Parameter>();			
		}
		return defaultParameters;
	}
	
	public List<ExecutionParameter> getExecutionParameters() {
		if (executionParameters == null) {
			executionParameters = new ArrayList<ExecutionParameter>();			
		}
		return executionParameters;
	}	
	
	public void setExecutionParameters(List<ExecutionParameter> executionParameters) {
		this.executionParameters = executionParameters;
	}

	/**
	 * Blank text counts as no error. For example, "  " trims to length 0 and gives false.
	 */
	public boolean hasError() {
		return error != null && error.trim().length() > 0;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}


	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}
	
	public void setSoftErrors(List<String> softErrors) {
		this.softErrors = softErrors;
	}
	
	public void setInfos(List<String> infos) {
		this.infos = infos;
	}
	
	public void setLinks(List<LinkLog> links) {
		this.links = links;
	}
	
	public List<String> getWarnings() {
		if (warnings == null) {
			warnings = new ArrayList<String>();
		}
		return warnings;
	}
	
	public List<String> getSoftErrors() {
		if (softErrors == null) {
			softErrors = new ArrayList<String>();
		}
		return softErrors;
	}
	
	public List<String> getInfos() {
		if (infos == null) {
			infos = new ArrayList<String>();
		}
		return infos;
	}

	public List<LinkLog> getLinks() {
		if (links == null) {
			links = new ArrayList<LinkLog>();
		}
		return links;
	}
	
	public double getPercentageComplete() {
		return percentageComplete;
	}

	public void setPercentageComplete(double percentageComplete) {
		// Clamps into 0 to 100. For example, 120 becomes 100 and -5 becomes 0. NaN passes through
		// unchanged because Math.min and Math.max both return NaN for it.
		this.percentageComplete = Math.max(0.0, Math.min(100.0, percentageComplete));
	}

	public void setSessionParameters(List<Parameter> sessionParameters) {
		this.sessionParameters = sessionParameters;
	}
	
	public void setDefaultParameters(List<Parameter> defaultParameters) {
		this.defaultParameters = defaultParameters;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;		
	}

	public Priority getPriority() {
		return priority;
	}

	public String getSubmittedBy() {
		return submittedBy;
	}

	public void setSubmittedBy(String submittedBy) {
		this.submittedBy = submittedBy;
	}

	public String getStagedBy() {
		return stagedBy;
	}

	public void setStagedBy(String stagedBy) {
		this.stagedBy = stagedBy;
	}
	
	public String getSubmitterUserId() {
		return submitterUserId;
	}

	public void setSubmitterUserId(String submitterUserId) {
		this.submitterUserId = submitterUserId;
	}

	public String getStagedUserId() {
		return stagedUserId;
	}

	public void setStagedUserId(String stagedUserId) {
		this.stagedUserId = stagedUserId;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Long getLastStateChangedDate() {
		return lastStateChangedDate;
	}

	public Long getOriginalSubmittedDate() {
		return originalSubmittedDate;
	}

	public void setOriginalSubmittedDate(Long originalSubmittedDate) {
		this.originalSubmittedDate = originalSubmittedDate;
	}

	public Long getStagedDate() {
		return stagedDate;
	}

	public void setStagedDate(Long stagedDate) {
		this.stagedDate = stagedDate;
	}
	
	public void setLastStateChangedDate(Long lastStateChangedDate) {
		this.lastStateChangedDate = lastStateChangedDate;
	}

	public Long getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Long submittedDate) {
		this.submittedDate = submittedDate;
	}
	
	@Override
	public String toString() {
		try {
			// Any exception while formatting the id still yields a string, with "(N/A)" in place
			// of the id.
			return "Job " + this.getName() + " (" + FormattingUtils.getShortId(this.id, 8) + ")";
		} catch (Exception ex) {
			return "Job " + this.getName() + " (N/A)";
		}
	}
	
	public Boolean getConfidential() {
		return confidential;
	}

	/**
	 * Converts the tri-state flag to a primitive, with null counting as false.
	 */
	public boolean confidentialitySet() {
		return BooleanUtils.isTrue(confidential);
	}

	public void setConfidential(Boolean confidential) {
		this.confidential = confidential;
	}

	public Boolean getHasWarnings() {
		return hasWarnings;
	}

	public void setHasWarnings(Boolean hasWarnings) {
		this.hasWarnings = hasWarnings;
	}

	public Boolean getHasSoftErrors() {
		return hasSoftErrors;
	}

	public void setHasSoftErrors(Boolean hasSoftErrors) {
		this.hasSoftErrors = hasSoftErrors;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public String getResourcePoolId() {
		return resourcePoolId;
	}

	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getEngineId() {
		return engineId;
	}

	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}
	
	public String getMatterReference() {
		return matterReference;
	}

	public void setMatterReference(String matterReference) {
		this.matterReference = matterReference;
	}

	public String getClientReference() {
		return clientReference;
	}

	public void setClientReference(String clientReference) {
		this.clientReference = clientReference;
	}

	public String getExecutionProfileId() {
		return executionProfileId;
	}

	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}
	
	public String getExecutionProfileName() {
		return executionProfileName;
	}

	public void setExecutionProfileName(String executionProfileName) {
		this.executionProfileName = executionProfileName;
	}

	public boolean getBootstrap() {
		return bootstrap;
	}

	public void setBootstrap(boolean bootstrap) {
		this.bootstrap = bootstrap;
	}

	public boolean getEngineHasWarnings() {
		return engineHasWarnings;
	}

	public void setEngineHasWarnings(boolean engineHasWarnings) {
		this.engineHasWarnings = engineHasWarnings;
	}
	
	public boolean getMissingRequiredProfiles() {
		return missingRequiredProfiles;
	}

	public void setMissingRequiredProfiles(boolean missingRequiredProfiles) {
		this.missingRequiredProfiles = missingRequiredProfiles;
	}

	public boolean getInStaging() {
		return inStaging;
	}

	public void setInStaging(boolean inStaging) {
		this.inStaging = inStaging;
	}

	public Long getAutoSubmitOnDate() {
		return autoSubmitOnDate;
	}

	public void setAutoSubmitOnDate(Long autoSubmitOnDate) {
		this.autoSubmitOnDate = autoSubmitOnDate;
	}
	
	public boolean getMatterLock() {
		return matterLock;
	}

	public void setMatterLock(boolean matterLock) {
		this.matterLock = matterLock;
	}
	
	public boolean getParameterLock() {
		return parameterLock;
	}

	public void setParameterLock(boolean parameterLock) {
		this.parameterLock = parameterLock;
	}
	
	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	/**
	 * Returns true only if at least one of the two fields was non-null and got cleared. For
	 * example, a null savedState with a set key id gives true, and both null gives false.
	 */
	public boolean clearSensitiveValues() {
		boolean updated = false;
		if (this.savedState != null) {
			this.savedState = null;
			updated = true;
		}
		if (this.sessionParametersKeyId != null) {
			this.sessionParametersKeyId = null;
			updated = true;
		}
		return updated;
	}
	
	public String getSessionParametersKeyId() {
		return sessionParametersKeyId;
	}

	public void setSessionParametersKeyId(String sessionParametersKeyId) {
		this.sessionParametersKeyId = sessionParametersKeyId;
	}	

	public RemoteWorkersSpecModel getRemoteWorkersSpec() {
		return remoteWorkersSpec;
	}

	public void setRemoteWorkersSpec(RemoteWorkersSpecModel remoteWorkersSpec) {
		this.remoteWorkersSpec = remoteWorkersSpec;
	}

	/**
	 * Unlike the message and parameter getters, this one does not create a list, so it returns
	 * null on a job built with the no-arg constructor. The copy constructor always sets a
	 * non-empty-or-empty list.
	 */
	public List<String> getWorkerAgentIds() {
		return workerAgentIds;
	}

	public void setWorkerAgentIds(List<String> workerAgentIds) {
		this.workerAgentIds = workerAgentIds;
	}
	
	public Long getStartedDate() {
		return startedDate;
	}

	public void setStartedDate(Long startedDate) {
		this.startedDate = startedDate;
	}

	public Long getFinishedDate() {
		return finishedDate;
	}

	public void setFinishedDate(Long finishedDate) {
		this.finishedDate = finishedDate;
	}

	public boolean getExcludeUtilization() {
		return excludeUtilization;
	}

	public void setExcludeUtilization(boolean excludeUtilization) {
		this.excludeUtilization = excludeUtilization;
	}
	
	public Integer getRunningOperationId() {
		return runningOperationId;
	}

	public void setRunningOperationId(Integer runningOperationId) {
		this.runningOperationId = runningOperationId;
	}
	
	public void setDefaults(){
		// String concatenation turns a null id into "null", so a job with neither name nor id
		// becomes "Job null".
		if (getName() == null){ setName("Job " + getId()); }
		if (getNotes() == null){ setNotes(""); }
		if (getConfidential() == null){ setConfidential(false); }
		if (getSessionParameters() == null){ setSessionParameters(new ArrayList<Parameter>()); }
		// Fills in empty strings for missing descriptions and friendly names on every session
		// parameter.
		for (Parameter parameter : getSessionParameters()){
			if (parameter.getDescription() == null){ parameter.setDescription(""); }
			if (parameter.getFriendlyName() == null){ parameter.setFriendlyName(""); }
		}
	}

	public ExecutionMode getExecutionMode() {
		return executionMode;
	}
	
	public void setExecutionMode(ExecutionMode executionMode) {
		this.executionMode = executionMode;
	}

	public OperationStatus getRunningOperationStatus() {
		return runningOperationStatus;
	}

	public void setRunningOperationStatus(OperationStatus runningOperationStatus) {
		this.runningOperationStatus = runningOperationStatus;
	}

	public ScheduleEvent getScheduleEvent() {
		return scheduleEvent;
	}

	public void setScheduleEvent(ScheduleEvent scheduleEvent) {
		this.scheduleEvent = scheduleEvent;
	}
	
	public String getLastResourcePoolId() {
		return lastResourcePoolId;
	}

	public void setLastResourcePoolId(String lastResourcePoolId) {
		this.lastResourcePoolId = lastResourcePoolId;
	}

	public String getJobApiBearerToken() {
		return jobApiBearerToken;
	}

	public void setJobApiBearerToken(String jobApiBearerToken) {
		this.jobApiBearerToken = jobApiBearerToken;
	}

	public String getCurrentOperationProcessingSpeedText() {
		return currentOperationProcessingSpeedText;
	}

	public void setCurrentOperationProcessingSpeedText(String currentOperationProcessingSpeedText) {
		this.currentOperationProcessingSpeedText = currentOperationProcessingSpeedText;
	}

	/**
	 * Builds a reduced copy holding ids, dates, state, progress and permissions. Notes,
	 * parameters, saved state, user ids, the bearer token and the confidential flag are not
	 * copied. Messages are copied in a transformed form described below.
	 */
	public JobModel cloneLimited() {
		var limited = new JobModel();
		limited.id = this.id;		
		limited.name = this.name;
		limited.clientId = this.clientId;
		
		limited.setUserPermissions(this.cloneUserPermissions());		
		
		limited.matterId = this.matterId;
		limited.clientId = this.clientId;
		limited.engineHasWarnings = this.engineHasWarnings;		
		limited.inStaging = this.inStaging;
		limited.priority = this.priority;
		limited.startedDate = this.startedDate;
		limited.finishedDate = this.finishedDate;
		limited.stagedDate = this.stagedDate;		
		limited.submittedDate = this.submittedDate;
		limited.originalSubmittedDate = this.originalSubmittedDate;
		limited.resubmittedDate = this.resubmittedDate;
		limited.lastStateChangedDate = this.lastStateChangedDate;
		
		limited.name = this.name;		
		limited.libraryWorkflowId = this.libraryWorkflowId;
		limited.libraryId = this.libraryId;
		limited.executionState = this.executionState;
		
		// Keep hashed versions of errors and warnings.
		if (this.error != null && this.error.length() > 0) {
			// The error text is replaced by a label plus a short SHA-256 hex of "Status message"
			// followed by the text. Equal texts therefore give equal codes without exposing the
			// text. An empty or null error leaves the copy's error null.
			limited.error = FormattingUtils.constantToCamelCaseFirstUpper("ERROR") + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + this.error);
		}
		
		// We still send a list of hashed soft errors if they exist.
		limited.softErrors = new ArrayList<String>();
		if (this.softErrors != null) {
			for (var message : this.softErrors) {
				// Soft errors use the same "ERROR" label and the same prefix as the main error, so
				// a soft error and a main error with the same text give the same code.
				limited.softErrors.add(FormattingUtils.constantToCamelCaseFirstUpper("ERROR") + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + message));
			}
		}
		
		// We still send a list of hashed warnings if they exist.
		limited.warnings = new ArrayList<String>();
		if (this.warnings != null) {
			for (var message : this.warnings) {
				// Warnings use a separate "WARNING" label but the same hashed prefix.
				limited.warnings.add(FormattingUtils.constantToCamelCaseFirstUpper("WARNING") + " Code " + SecurityUtils.computeShortSha256Hex("Status message" + message));
			}
		}
		
		// Send all INFO messages
		limited.infos = new ArrayList<String>();
		// Info messages and link logs are copied unchanged into new lists; a null source list
		// gives an empty one.
		if (this.infos != null) {
			for (var message : this.infos) {
				limited.infos.add(message);
			}
		}
		
		// Send all link logs
		limited.links = new ArrayList<LinkLog>();
		if (this.links != null) {
			for (var message : this.links) {
				limited.links.add(message);
			}
		}
		
		limited.percentageComplete = this.percentageComplete;
		limited.hasWarnings = this.hasWarnings;
		limited.hasSoftErrors = this.hasSoftErrors;
		limited.runningOperationId = this.runningOperationId;
		
		// The running operation status is reduced through its own cloneLimited; a null status
		// stays null.
		if (this.runningOperationStatus != null) {
			limited.runningOperationStatus = this.runningOperationStatus.cloneLimited();
		}
		
		return limited;
	}
}
