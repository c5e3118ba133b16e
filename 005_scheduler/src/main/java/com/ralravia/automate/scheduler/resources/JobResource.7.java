package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.job.JobSubmission;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobQueueSortSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger( JobResource.class );

	private final InternationalizationUtils iu = InternationalizationUtils.getInstance( "SchedulerText" );
	private final SchedulerApplication schedulerApplication;

	/**
	 * Add a new job to the queue.
	 * @param	user			the logged user
	 * @param 	jobModel		the job to add
	 * @return 	Response		the {@link Job} that was added or the error
	 */
	@io.swagger.v3.oas.annotations.Operation(
		tags = {"Jobs", "Job Submission"},
		operationId = "AddJob",
		summary = "Add Job",
		description = "Add a new job. If an execution profile or resource pool are not specified, default settings will be used." ,
		responses = {
			@ApiResponse(
				description = "The Job that was created",
				content = @Content(schema = @Schema(implementation = Job.class))
			),
			@ApiResponse(
				responseCode = "400",
				description = "The specified workflow and/or library is not enabled"
			),
			@ApiResponse(
				responseCode = "403",
				description = "Priority HIGHEST can only be used by users who can modify the Resource Pool"
			)
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addProcessingJob(
		@Auth @io.swagger.v3.oas.annotations.Parameter(hidden = true) BearerUser user,
		@Context @io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
		@Context @io.swagger.v3.oas.annotations.Parameter(hidden = true) UriInfo uriInfo,
		@io.swagger.v3.oas.annotations.Parameter(description = "The job to create", schema = @Schema(implementation = JobSubmission.class)) JobModel jobModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		LOGGER.info("Received request to add " + jobModel);
		// Starts true so that any path that leaves the first block without reaching the permission
		// checks still stages the job. Each later permission check reassigns this flag rather than
		// combining with it, so the last check that runs decides the value.
		boolean forceStagingJob = true;
		try{
			String jobId = UidUtils.getRandom();
			// Fill in defaults for priority, resource pool and execution profile
			if(jobModel.getPriority() == null){
				jobModel.setPriority(com.ralravia.automate.utils.models.api.job.Priority.MEDIUM);
			}
			if(jobModel.getResourcePoolId() == null){
				jobModel.setResourcePoolId(schedulerApplication.getResourcePoolResource().getDefaultResourcePoolId(user));
			}
			if(jobModel.getExecutionProfileId() == null){
				jobModel.setExecutionProfileId(schedulerApplication.getExecutionProfileResource().getDefaultExecutionProfileId(user));
			}
			schedulerApplication.getUserSettingsResource().getUserCategorySetting(
				user.getName(),
				"JOB_QUEUE_SORT",
				JobQueueSortSettings.Queue.BACKLOG.name(),
				JobQueueSortSettings.class);
			// Whitespace-only pool ids are treated as absent. This runs after defaulting, so a
			// blank submitted id ends up null rather than replaced by the default.
			if(jobModel.getResourcePoolId() != null){
				if(jobModel.getResourcePoolId().trim().length() == 0){
					jobModel.setResourcePoolId(null);
				}
			}
			
			// A pool id that no longer resolves, including a stale default, is cleared instead of
			// failing the request. The later not-found check therefore only triggers when the pool
			// disappears in between.
			if(jobModel.getResourcePoolId() != null){
				ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
				if(resourcePool == null){
					// default resource pool may not exist anymore (for example it was deleted)
					jobModel.setResourcePoolId(null);
				}
			}
			
			// Use the library of the returned library workflow so the job and workflow's libraries are in sync.
			if(jobModel.getLibraryWorkflowId()!= null){
				Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				if(workflow == null){
					final String workflowId = jobModel.getLibraryWorkflowId();
					jobModel.setLibraryWorkflowId(null);
					jobModel.setLibraryId(null);
					// The error map is an anonymous HashMap subclass. Captured variables must be
					// effectively final, which is why the id is copied into a final local before
					// the field is cleared.
					return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
						put("workflowId", workflowId);
					}}, Response.Status.NOT_FOUND);
				}
				jobModel.setLibraryId(workflow.getLibraryId());
				normalizeJobParameters(jobModel, workflow);
			} else{
				jobModel.setLibraryId(null);
			}
			
			// Submitted parameters are keyed by name. If a name appears twice, the later one wins
			// here, but both stay in the session parameter list.
			Map<String, Parameter> submittedJobParameters = new TreeMap<String, Parameter>();
			for(Parameter submittedJobParameter: jobModel.getSessionParameters()){
				submittedJobParameters.put(submittedJobParameter.getName(), submittedJobParameter);
			}
			
			if(jobModel.getMatterId() != null){
				com.ralravia.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
				if(matter == null){
					final String matterId = jobModel.getMatterId();
					jobModel.setClientId(null);
					jobModel.setMatterId(null);
					return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{
						put("matterId", matterId);
					}}, Response.Status.NOT_FOUND);
				}
				jobModel.setClientId(matter.getClientId());

				Response errorResponse = schedulerApplication.getClientPoolResource()
						.verifyJobNoClientPoolParameterConflicts(user, jobModel.getClientId());
				if(errorResponse != null){
					return errorResponse;
				}

				// Verify DataSets / LegalHolds
				for (String datasetId : getJobDataSetIds(jobModel)) {
					Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
					if(dataset == null){
						return ExceptionUtils.toResponse("cannotFindDataset", new HashMap<String, String>() {{
							put("datasetId", datasetId);
						}}, Response.Status.NOT_FOUND);
					}
					// Every dataset and legal hold referenced by the job must belong to the job's
					// matter. Datasets must also be finalized.
					if(!dataset.getMatterId().equals(jobModel.getMatterId())){
						return ExceptionUtils.toResponse("datasetDoesNotBelongToMatter", Response.Status.BAD_REQUEST);
					}
					if(!dataset.isFinalized()){
						return ExceptionUtils.toResponse("datasetIsNotFinalized", Response.Status.BAD_REQUEST);
					}
				}
				for (String legalHoldId : getJobLegalHoldIds(jobModel)) {
					LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(legalHoldId);
					if(legalHold == null){
						return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
							put("legalHoldId", legalHoldId);
						}}, Response.Status.NOT_FOUND);
					}
					if(!legalHold.getMatterId().equals(jobModel.getMatterId())){
						return ExceptionUtils.toResponse("legalHoldDoesNotBelongToMatter", Response.Status.BAD_REQUEST);
					}
				}
			}else{
				jobModel.setClientId(null);
			}
			
			// Staged jobs skip the client / matter / library / workflow check.
			if(!jobModel.getInStaging()){
				Response errorResponse = getClientMatterLibraryWorkflowError(jobModel);
				if(errorResponse != null){
					return errorResponse;
				}
			}
			// Server-side state fields are always reset, so values sent by the client are never
			// kept. Each submission gets a fresh random id.
			jobModel.setId(jobId);
			jobModel.setExecutionState(ExecutionState.NOT_STARTED);
			jobModel.setError(null);
			jobModel.setWarnings(new ArrayList<>());
			jobModel.setSoftErrors(new ArrayList<>());
			jobModel.setPercentageComplete(0.0);
			jobModel.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());
			Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		
			Set<Permission> jobPermissions = result.getUserPermissions();
			boolean jobHasSubmitJob = jobPermissions.contains(Permission.SUBMIT_JOB);
			boolean jobHasStageJob = jobPermissions.contains(Permission.STAGE_JOB);
			// A job whose policy lacks SUBMIT_JOB can only be staged. STAGE_JOB alone is enough to
			// pass the check below.
			forceStagingJob = !jobHasSubmitJob;

			// System users skip this check. Other users need SUBMIT_JOB or STAGE_JOB on the job.
			if(user instanceof SystemBearerUser == false && !jobHasSubmitJob && !jobHasStageJob){
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
			}
					
			if(jobModel.getExecutionProfileId() != null && !jobModel.getExecutionProfileId().equals("")){
				ExecutionProfileModel jobExecutionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
				if(jobExecutionProfile == null){
					return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
						put("executionProfileId", jobModel.getExecutionProfileId());
					}}, Response.Status.NOT_FOUND);
				}

				if(user instanceof SystemBearerUser == false){
					Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
					resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, jobModel.getExecutionProfileId()));
					
					Set<Permission> executionProfilePermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions( user.getIdentifiers(), resourceIdentifiers);
					forceStagingJob = shouldForceStaging("ExecutionProfile", user, jobPermissions, executionProfilePermissions);
				}
				
				Set<String> executionProfileRequiredParameters = schedulerApplication.getExecutionProfileResource().getExecutionProfileRequiredParameters(jobExecutionProfile.getId());
				if(executionProfileRequiredParameters.size() > 0){
					Set<String> missingJobExecutionProfileParameters = new HashSet<String>();
					for(String parameterName: executionProfileRequiredParameters){
						// Built-in job parameters count as present even when not submitted. A
						// required parameter that was submitted as protected is rejected, because
						// the execution profile cannot use it.
						if(submittedJobParameters.containsKey(parameterName) == false && ExecutionContext.jobBuiltInParameters.contains(parameterName) == false){
							missingJobExecutionProfileParameters.add(parameterName);
						} else if(submittedJobParameters.get(parameterName) != null && submittedJobParameters.get(parameterName).isProtected()){
							return ExceptionUtils.toResponse("executionProfileInvalidRequiredParameter", new HashMap<String, String>() {{
								put("parameterName", parameterName);
							}}, Response.Status.BAD_REQUEST);
						}
					}
					if(missingJobExecutionProfileParameters.size() > 0){
						return ExceptionUtils.toResponse("executionProfileWorkflowMissingRequiredParameters", new HashMap<String, String>() {{
							put("missingParameters", String.join(", ", missingJobExecutionProfileParameters));
						}}, Response.Status.BAD_REQUEST);
					}
				}

				// If the execution profile has no Scheduler URL, build one from the submitter's request / uri info if available and save it.
				if((jobExecutionProfile.getSchedulerUrl() == null || jobExecutionProfile.getSchedulerUrl().length() == 0) && request != null && uriInfo != null){
					jobExecutionProfile.setSchedulerUrl(ResourceUtils.getSchedulerUrl(request, uriInfo, true));
					schedulerApplication.getExecutionProfileResource().updateExecutionProfileInternal(jobExecutionProfile);
				}
			}
			
			if(jobModel.getResourcePoolId() != null && !jobModel.getResourcePoolId().equals("")){
				if(schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId()) == null){
					return ExceptionUtils.toResponse("resourcePoolNotFound", new HashMap<String, String>() {{
						put("resourcePoolId", jobModel.getResourcePoolId());
					}}, Response.Status.NOT_FOUND);
				}

				// Verifying resource pool ownership and permissions
				if(user instanceof SystemBearerUser == false){
					Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
					resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
					resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, jobModel.getResourcePoolId()));
					
					Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions( user.getIdentifiers(), resourceIdentifiers);
					forceStagingJob = shouldForceStaging("ResourcePool", user, jobPermissions, resourcePoolPermissions);

					// HIGHEST priority needs MODIFY on the resource pool. System users skip this
					// check.
					if(jobModel.getPriority() == com.ralravia.automate.utils.models.api.job.Priority.HIGHEST
							&& !resourcePoolPermissions.contains(Permission.MODIFY)){
						return ExceptionUtils.toResponse("priorityHighestPermission", Response.Status.FORBIDDEN);
					}
				}
			}

			// Workflow parameters the client did not send are added with only a name and the
			// library value. Their metadata is filled in by the next loop.
			List<Parameter> defaultSessionParameters = schedulerApplication.getLibraryResource().getLibraryWorkflowParameters(jobModel.getLibraryWorkflowId());
			Map<String, Parameter> defaultSessionParametersMap = new HashMap<String, Parameter>();

			for(Parameter defaultSessionParameter: defaultSessionParameters){
				Parameter submittedJobParameter = submittedJobParameters.get(defaultSessionParameter.getName());
				if(submittedJobParameter == null){
					// add missing parameter from workflow to be validated
					submittedJobParameter = new Parameter();
					submittedJobParameter.setValue(defaultSessionParameter.getValue());
					submittedJobParameter.setName(defaultSessionParameter.getName());
					jobModel.getSessionParameters().add(submittedJobParameter);
				}
				defaultSessionParametersMap.put(defaultSessionParameter.getName(), defaultSessionParameter);
			}

			SymmetricKey symmetricKey = null;
			if(jobModel.getSessionParametersKeyId() != null){
				// The key id names an encrypted 256-bit key. Submitted protected and masked values
				// are checked against this key further down.
				symmetricKey = schedulerApplication.getAesEncryptor().decryptKey(jobModel.getSessionParametersKeyId(), 256);
			}

			for(Parameter sessionParameter: jobModel.getSessionParameters()){
				Parameter defaultSessionParameter = defaultSessionParametersMap.get(sessionParameter.getName());
				
				// Type, validation rules and conditions always come from the library definition,
				// overriding whatever the client sent. The conditions are cloned, so later display
				// updates do not change the library's copy.
				if(defaultSessionParameter != null){
					sessionParameter.setDescription(defaultSessionParameter.getDescription());
					sessionParameter.setFriendlyName(defaultSessionParameter.getFriendlyName());
					sessionParameter.setParameterType(defaultSessionParameter.getParameterType());
					sessionParameter.setRegex(defaultSessionParameter.getRegex());
					sessionParameter.setAllowedValuesMatchBy(defaultSessionParameter.getAllowedValuesMatchBy());
					sessionParameter.setAllowedValues(defaultSessionParameter.getAllowedValues());
					sessionParameter.setMin(defaultSessionParameter.getMin());
					sessionParameter.setMax(defaultSessionParameter.getMax());

					DisplayCondition defaultDisplayCondition = defaultSessionParameter.getDisplayCondition();
					sessionParameter.setDisplayCondition(defaultDisplayCondition.clone());
					RelativityCondition defaultRelativityCondition = defaultSessionParameter.getRelativityCondition();
					sessionParameter.setRelativityCondition(defaultRelativityCondition.clone());
				}

				// A protected or masked parameter with no submitted value takes the library value,
				// decrypted with the general encryptor. If decryption throws, the error is logged
				// and the stored value is used as it is. The continue skips the symmetric key
				// check, because there is no submitted ciphertext to test.
				if(sessionParameter.isProtected() || sessionParameter.isMasked()){
					if(sessionParameter.getValue() == null){
						if(defaultSessionParameter != null){
							String parameterValue = defaultSessionParameter.getValue();
							try {
								parameterValue = schedulerApplication.getEncryptor().decrypt(parameterValue);
							} catch (IOException e) {
								LOGGER.error("Cannot decrypt parameter " + sessionParameter.getName() + " library value", e);
							}
							sessionParameter.setValue(parameterValue);
						}
						continue;
					}
					
					// The decrypted value is only used to prove that the submitted value decrypts
					// with this key. The parameter keeps its encrypted value. A null result fails
					// the request, naming the parameter.
					if(symmetricKey != null){
						String decryptedValue = schedulerApplication.getAesEncryptor().decrypt(sessionParameter.getName(), symmetricKey, sessionParameter.getValue());
						
						if(decryptedValue == null){
							return ExceptionUtils.toResponse("parameterCryptoError", new HashMap<String, String>() {{
								put("parameterName", sessionParameter.getName());
							}});
						}
					}
				}
			}

			// Parameters with no entry in the returned map are dropped as well as those marked not
			// displayable. Only parameters shown under the current values reach the stored job.
			Map<String, DisplayCondition> updatedDisplayConditions = DisplayConditionUtils.getInstance()
			.updateDisplayableParameters(jobModel.getSessionParameters(), schedulerApplication.getConfiguration().getRegexTimeout());
			List<Parameter> filteredSessionParameters = new ArrayList<>();
			// Hidden parameters are dropped
			for(Parameter sessionParameter: jobModel.getSessionParameters()){
				DisplayCondition displayConditionUpdate = updatedDisplayConditions.get(sessionParameter.getName());
				if(displayConditionUpdate != null && displayConditionUpdate.getDisplayable()){
					sessionParameter.setDisplayCondition(displayConditionUpdate);
					filteredSessionParameters.add(sessionParameter);
				}
			}
			jobModel.setSessionParameters(filteredSessionParameters);

			Map<String, Map<String, String>> parameterAllowedValuesToDisplayName = buildParametersAllowedValueToDisplayName(user, jobModel.getMatterId(),
					jobModel.getLibraryWorkflowId(), jobModel.getSessionParameters());
			for(Parameter parameter: jobModel.getSessionParameters()){
				Map<String, String> allowedValuesToDisplayName = parameterAllowedValuesToDisplayName.get(parameter.getName());
				if(allowedValuesToDisplayName != null){
					// The display name is null when the value is not among the allowed values.
					String displayName = allowedValuesToDisplayName.get(parameter.getValue());
					parameter.setUserDisplayableValue(displayName);
				} else{
					parameter.setUserDisplayableValue(null);
				}

				// Dataset and legal hold parameters show the referenced object's name. An unknown
				// id gives a null display value.
				if(parameter.getParameterType().equals(ParameterType.DATA_SET)){
					Dataset dataset = schedulerApplication.getDatasetResource().getDataset(parameter.getValue());
					if(dataset != null){
						parameter.setUserDisplayableValue(dataset.getName());
					}else{
						parameter.setUserDisplayableValue(null);
					}
				}else if(parameter.getParameterType().equals(ParameterType.LEGAL_HOLD)){
					LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(parameter.getValue());
					if(legalHold != null){
						parameter.setUserDisplayableValue(legalHold.getName());
					}else{
						parameter.setUserDisplayableValue(null);
					}
				}
			}

			// Handle access to data repository and third-party service parameters
			for(Parameter parameter: jobModel.getSessionParameters()){
				// The permission checks below only consider displayable parameters.
				if(!parameter.getDisplayCondition().getDisplayable()) {
					continue;
				}
				switch(parameter.getParameterType()){
					case SERVER_FILE:
					case SERVER_FOLDER:{
						// Verifying data repository ownership and permissions.
						String dataRepositoryId = parameter.getDataRepositoryId();
						DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
						// Server file and folder parameters must point to an in-place data
						// repository. Any other type is reported as not found.
						if(dataRepository == null || DatasetType.IN_PLACE != dataRepository.getType()){
							return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
								put("id", dataRepositoryId);
							}}, Response.Status.NOT_FOUND);
						}
					
						// System users can use any data repository.
						if(user instanceof SystemBearerUser == false){
							Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
							// Lacking permissions on the repository can force staging rather than
							// reject the job. The same applies to every resource checked in this
							// loop.
							forceStagingJob = shouldForceStaging("DataRepository", user, jobPermissions, dataRepositoryPermissions);
						}
					} break;
					case AZURE_STORAGE_ACCOUNT:{
						// Verifying data repository ownership and permissions.
						String dataRepositoryId = parameter.getValue();
						DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
						if(dataRepository == null){
							return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
								put("id", dataRepositoryId);
							}}, Response.Status.NOT_FOUND);
						}
					
						// System users can use any data repository.
						if(user instanceof SystemBearerUser == false){
							Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
							forceStagingJob = shouldForceStaging("DataRepository", user, jobPermissions, dataRepositoryPermissions);
						}
					} break;
					case PURVIEW_SERVICE:
					case VAULT_SERVICE:
					case VERITONE_SERVICE:
					case SMTP_SERVICE:
					case RELATIVITY_SERVICE:
					case DISCOVER_SERVICE:
					case ECC_SERVICE:
					case GEN_AI_SERVICE:
					case ELASTICSEARCH_SERVICE:
					case SEMANTIC_SERVICE:{
						// Verifying resource ownership and permissions
						String thirdPartyServiceId = parameter.getValue();
						// Third-party service parameters hold the service id as their value. The
						// resource name used in the logs is the service's runtime class name.
						ThirdPartyService thirdPartyService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(thirdPartyServiceId);
						if(user instanceof SystemBearerUser == false){
							Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions();
							forceStagingJob = shouldForceStaging(thirdPartyService.getClass().getSimpleName(), user, jobPermissions, thirdPartyServicePermissions);
						}
					} break;
					default: break;
				}
			}
		} catch(ResponseException e){
			// Responses raised as ResponseException by the calls above are returned unchanged. Any
			// other exception becomes a generic cannotAdd error that includes the job model.
			return e.getResponse();
		} catch(Exception e){
			return ExceptionUtils.toResponse("cannotAdd", new HashMap<String, String>() {{			
			put("jobModel", jobModel + "");
			}}, e);
		}
		
		try{
			// Notes are trimmed before storing. Null notes stay null.
			if(jobModel.getNotes() != null){
				jobModel.setNotes(jobModel.getNotes().trim());
			}
			// System users are never forced into staging. Their inStaging flag is taken from the
			// request as it is.
			if(user instanceof SystemBearerUser == false && forceStagingJob){
				jobModel.setInStaging(true);
			}
			
			if(jobModel.getInStaging()){
				jobModel.setStagedBy(user.getName());
				// A system user may pass the staging user id through from the service request. Any
				// other caller is always recorded as themselves.
				if((user instanceof SystemBearerUser == false) || jobModel.getStagedUserId() == null){
					jobModel.setStagedUserId(user.getId());
				}
				jobModel.setStagedDate(new DateTime(DateTimeZone.UTC).getMillis());

				// A staged job carries no submission data. The fields are cleared so a later
				// submit sets them fresh.
				jobModel.setSubmittedBy(null);
				jobModel.setSubmittedDate(null);

				// Reset job submitter user id.
				jobModel.setSubmitterUserId(null);
				// Reset original submitted date
				jobModel.setOriginalSubmittedDate(null);
			} else{
				jobModel.setStagedBy(null);
				jobModel.setStagedUserId(null);
				jobModel.setStagedDate(null);

				jobModel.setSubmittedBy(user.getName());
				// Assign job submitter user id unless its a system user and we have job submitter user id from the service request.
				if((user instanceof SystemBearerUser == false) || jobModel.getSubmitterUserId() == null){
					jobModel.setSubmitterUserId(user.getId());
				}

				jobModel.setSubmittedDate(new DateTime(DateTimeZone.UTC).getMillis());
				// Assign original submitted date
				jobModel.setOriginalSubmittedDate(jobModel.getSubmittedDate());
			}
			// The job is only stored here, after every validation has passed. Any error response
			// before this point leaves nothing persisted.
			Response response = putNotStartedJob(jobModel, user, ResourceUtils.getRemoteIpAddresses(request));
			// If storing the job fails, datasets named by the job's parameters are hidden when
			// their repository has dataset auto-hide enabled.
			if(response.getStatus() >= 400){
				// On failure, hide datasets whose data repository has dataset auto-hide enabled
				for(Parameter parameter: jobModel.getSessionParameters()){
					if(!parameter.getDisplayCondition().getDisplayable()) {
						continue;
					}
					switch(parameter.getParameterType()){
						case DATA_SET:{
							String datasetId = parameter.getValue();
							Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
							// The dataset id is expected to resolve here, since dataset parameters
							// were validated above.
							DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
							if(dataRepository != null && Boolean.TRUE.equals(dataRepository.getDatasetAutoHide())){
								dataset.setState(DatasetState.HIDDEN);
								dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
								// Each hidden dataset is saved, audited, sent to webhooks, and its
								// matter's cached dataset list is invalidated, so listings stop
								// showing it.
								schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
								
								// Add Audit Event for auto-hiding datasets.
								schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(),
										dataset.getId(), 
										new DateTime(DateTimeZone.UTC).getMillis(), 
										"N/A",
										EventType.Type.DATA_SET_HIDDEN, 
										iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
										ResourceUtils.getRemoteIpAddresses(request)));
								
								schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_HIDDEN, dataset);
								ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
							}
						} break;
						default: break;
					}
				}
			}
			return response;
		} catch(Exception e){
			return ExceptionUtils.toResponse("cannotAdd", new HashMap<String, String>() {{			
			put("jobModel", jobModel + "");
			}}, e);
		}
	}

}
