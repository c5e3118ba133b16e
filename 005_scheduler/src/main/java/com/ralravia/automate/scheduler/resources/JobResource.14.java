package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.ParameterUpdate;
import com.ralravia.automate.utils.models.api.job.ParameterUpdateSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobWorkflowModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.DisplayCondition;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils
			.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;
	
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflowOperations")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJobWorkflowOperations(@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the operations") JobModel jobModel) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
				resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobModel);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}
		
		LOGGER.info("Parsing workflow XML");
		List<com.ralravia.automate.utils.models.api.job.Operation> operations = new ArrayList<>();
		try {
			
			com.ralravia.automate.utils.models.api.workflowlibrary.Workflow result = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
			if (result != null) {
				result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, result);
			}
			boolean canViewSensitive = (result != null) && (result.getUserPermissions() != null)
					&& result.getUserPermissions().contains(Permission.VIEW_SENSITIVE);
			
			String workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml();
			ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflowXml);
			immutableWorkflow.useReadOnlyOperations(_operations -> 
			{
				for (Operation o : _operations) {
					com.ralravia.automate.utils.models.api.job.Operation operation = new com.ralravia.automate.utils.models.api.job.Operation();
					operation.setNotes(o.notes);
					operation.setOperationAlias(o.getOperationAlias());
					operation.setName(o.getOperationName());
					operation.setDisabled(o.disabled);
					operation.setSoftFail(o.softFail);
					operation.setSuppressWarnings(o.suppressWarnings);
					operation.setEnableFieldOverwrite(o.enableFieldOverwrite);
					operation.setOptions(null);
					if (canViewSensitive) {
						operation.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false, true));
					}
					operation.setUsesWorkers(o.getUsesWorkers());
					operation.setSkippable(o.skippable);
					operations.add(operation);
				}
				
			});
		} catch (Exception e) {
			LOGGER.error("Cannot read workflow from XML, " + ExceptionUtils.getExceptionPrintableMessage(e));
			return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(operations).build();
	}
	
	boolean doesUserHavePermissionOnAnyLibrary(BearerUser user, Permission permission) {
		Set<Identifier> principalIdentifiers = user.getIdentifiers();
		for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
			if (!securityPolicy.getEnabled()) {
				continue;
			}
			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}
			if (identityInScope) {
				identityInScope = false;
				for (Identifier scopeIdentifier : securityPolicy.getScope()) {
					if (scopeIdentifier.getIdentifierType() == IdentifierType.LIBRARY_ID) {
						identityInScope = true;
						break;
					}
					if ((scopeIdentifier.getIdentifierType() == IdentifierType.BUILTIN)
							&& (scopeIdentifier.getIdentifierName().equals(BuiltInScopeIdentifiers.ALL_LIBRARIES.name()))) {
						identityInScope = true;
						break;
					}
				}
				if (identityInScope) {
					if (securityPolicy.getPermissions().contains(permission)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	boolean doesUserHavePermissionOnAnyWorkflow(BearerUser user, Permission permission) {
		Set<Identifier> principalIdentifiers = user.getIdentifiers();
		for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
			if (!securityPolicy.getEnabled()) {
				continue;
			}
			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers) {
				if (securityPolicy.getPrincipals().contains(principalIdentity)) {
					identityInScope = true;
					break;
				}
			}
			if (identityInScope) {
				identityInScope = false;
				for (Identifier scopeIdentifier : securityPolicy.getScope()) {
					if (scopeIdentifier.getIdentifierType() == IdentifierType.WORKFLOW_ID) {
						identityInScope = true;
						break;
					}
				}
				if (identityInScope) {
					if (securityPolicy.getPermissions().contains(permission)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gets the configuration parameters of a processing job workflow
	 */
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/requiredSessionParameters")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingJobRequiredParameters(@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
                                                       @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                                                  @io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the required parameters") JobWorkflowModel jobWorkflowModel) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if (LOGGER.isDebugEnabled()) {			
			LOGGER.debug("Received request to get configuration parameters for " + jobWorkflowModel);
		}
		
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));

		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
				resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobWorkflowModel);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}
		
		LOGGER.info("Parsing workflow XML");
		String workflowXml = jobWorkflowModel.getWorkflowXml();
		try {
			if (workflowXml == null) {
				com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobWorkflowModel.getLibraryWorkflowId());
				if (workflow != null) {
					workflowXml = workflow.getOperationsXml();
				}
			}
		} catch (Exception e) {
			LOGGER.error(iu.getFormattedString("JobResource.CannotReadWorkflowFromXml",
	                ExceptionUtils.getExceptionPrintableMessage(e)));
			return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
		}

		WorkflowExecution workflowExecution = new WorkflowExecution();
 		try {
			workflowExecution.openWorkflow(workflowXml);
		} catch (Exception e) {
			return ExceptionUtils.toResponse("workflowNotValid", new HashMap<String, String>(), e, Response.Status.BAD_REQUEST);
		}
		
		com.ralravia.automate.workflow.core.execution.workflow.Workflow workflow = workflowExecution.getWorkflow();
		
		try {

			List<Parameter> configurationParameters = workflow.getUserParameters();
			for (Parameter parameterModel : configurationParameters) {
				if (parameterModel.isProtected() || parameterModel.isMasked()) {
					if ((parameterModel.getValue() != null) && (parameterModel.getValue().length() > 0)) {
						parameterModel.setValue(null);
					}
				}
				if (parameterModel.getParameterType() == ParameterType.SCRIPTED) {
					parameterModel.setScriptCode("");
				}
			}

	        // Apply conditional display to parameters
	        Map<String, DisplayCondition> displayConditionUpdates = DisplayConditionUtils.getInstance()
	                .updateDisplayableParameters(configurationParameters, schedulerApplication.getConfiguration().getRegexTimeout());
	        
            for(Parameter parameter : configurationParameters){
                DisplayCondition updatedCondition = displayConditionUpdates.get(parameter.getName());
                parameter.setDisplayCondition(updatedCondition);
            }
			
			String lastHash = ResponseCache.getInstance().hashObject(configurationParameters);

			try {
				return ResponseCache.getInstance().getResponse(lastHash, request);
			} catch (CacheException e) {
				return Response
					.status(Response.Status.OK)
					.header("ETag", lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(configurationParameters)
					.build();
			}
			
		} catch (Exception e) {
			LOGGER.error("Unable to retrieve session parameters from workflow", e);
			return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {
				{
					put("exception", e.getLocalizedMessage());
				}
			});
		}
	}
	
	private Map<String, Map<String, String>> buildParametersAllowedValueToDisplayName(BearerUser user, String matterId, String workflowId, List<Parameter> parameters) {
		Map<String, Map<String, String>> parameterAllowedValuesToDisplayName = new HashMap<>();
		
		ParameterUpdateSubmission templateSubmission = new ParameterUpdateSubmission();
		templateSubmission.setMatterId(matterId);
		templateSubmission.setWorkflowTemplateId(workflowId);

        LinkedHashMap<String, String> parameterValues = new LinkedHashMap<>();

        for(Parameter parameter : parameters) {
            if(parameter.isThirdPartyServiceParameter()) {
                templateSubmission.getServiceIds().computeIfAbsent(parameter.getParameterType(), k -> parameter.getValue());
            }

            String parameterValue = parameter.isSensitive() ? com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE : parameter.getValue();
            parameterValues.put(parameter.getName(), parameterValue);
        }
        templateSubmission.setParameterValues(parameterValues);

        for(Parameter parameter : parameters) {
            templateSubmission.setParameter(new Parameter(parameter.getName(), parameter.getValue()));

            Response updateResponse = getParameterUpdates(user, templateSubmission);
            if(updateResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                Collection<ParameterUpdate> parameterUpdates = (Collection<ParameterUpdate>)updateResponse.getEntity();
                for(ParameterUpdate update : parameterUpdates) {
                    if(update.getAllowedValues() != null) {
                        Map<String, String> allowedValueToName = new HashMap<>();
                        parameterAllowedValuesToDisplayName.put(update.getName(), allowedValueToName);
                        for(AllowedValueItem allowedValueItem : update.getAllowedValues()) {
                            allowedValueToName.put(allowedValueItem.getValue(), allowedValueItem.getName());
                        }
                    }
                }
            }
        }
        
        return parameterAllowedValuesToDisplayName;
	}
	
}
