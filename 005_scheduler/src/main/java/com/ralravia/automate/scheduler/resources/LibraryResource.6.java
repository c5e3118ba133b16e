package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowSubmission;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNativeOcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.PowerShellOperation;
import com.ralravia.automate.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);

	private final SchedulerApplication schedulerApplication;

	private Map<String, WorkflowLibrary> libraries;
	private Map<String, Map<String, Workflow>> libraryWorkflows;

	private String stripTag(String xml, String tag) {
		// The pattern matches only text content with no child elements, so a tag holding nested
		// markup is left in place.
		return xml.replaceAll("<" + tag + ">[^<]*</"+ tag + ">", "");
	}

	private String stripEmptyTags(String xml) {
		// The replacements run in this order: paired empty elements first, then self-closing ones,
		// then whitespace between tags. Whitespace inside text is kept, and an element that
		// becomes empty after its children are removed is not stripped again.
		return xml.replaceAll("<\\w+>\\s*</\\w+>", "").replaceAll("<\\w+/>", "").replaceAll(">\\s*<", "><");
	}

	// Compares two workflow XMLs, ignoring version metadata tags, empty elements and whitespace between tags
	private boolean workflowXmlIsSameIgnoreVersion(String xml1, String xml2) {
		// Only these three tags are ignored; any other difference, including attribute order,
		// makes the workflows compare as different.
		List<String> ignoreTags = Collections.unmodifiableList(Arrays.asList("lastModifiedEpoch", "producerName", "producerVersion"));
		for(String ignoreTag : ignoreTags) {
			xml1 = stripTag(xml1, ignoreTag);
			xml2 = stripTag(xml2, ignoreTag);
		}

		xml1 = stripEmptyTags(xml1);
		xml2 = stripEmptyTags(xml2);

		return xml1.equals(xml2);
	}
	
	@io.swagger.v3.oas.annotations.Operation(
			tags = { "Workflow Libraries" },
			operationId = "AddWorkflow",
			summary = "Add Workflow",
			description = "Add a new workflow",
			responses = {
					@ApiResponse(description = "The workflow that was added", content = @Content(schema = @Schema(implementation = Workflow.class))),
					@ApiResponse(responseCode = "400", description = "Workflow is not valid, or a workflow with the same name already exists")
	})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{libraryId}/workflow")
	@POST
	public Response addWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
								@io.swagger.v3.oas.annotations.Parameter(description = "The workflow to add", schema = @Schema(implementation = WorkflowSubmission.class)) Workflow workflow,
								@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library of the workflow") @PathParam("libraryId") String libraryId,
								@io.swagger.v3.oas.annotations.Parameter(description = "Was the workflow added from job queue") @QueryParam("fromJobQueue") boolean fromJobQueue,
								@io.swagger.v3.oas.annotations.Parameter(description = "\n if a workflow with the same name exists") @QueryParam("updateExisting") boolean updateExisting,
								@io.swagger.v3.oas.annotations.Parameter(description = "Create a copy if a workflow with the same name exists") @QueryParam("createCopy") boolean createCopy) {
		WorkflowLibrary workflowLibrary = libraries.get(libraryId);
		if (workflowLibrary == null) {
			return ExceptionUtils.toResponse("libraryIdDoesNotExist", new HashMap<String, String>() {{
				put("libraryWorkflowModel", libraryId);
			}}, Response.Status.NOT_FOUND);
		}

		workflowLibrary = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
		if (user instanceof SystemBearerUser ||
			workflowLibrary.getUserPermissions().contains(Permission.MODIFY) ||
			workflowLibrary.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {

			if (workflow.getName() == null || workflow.getName().length() == 0) {
				return ExceptionUtils.toResponse("workflowNameMissing", Response.Status.BAD_REQUEST);
			}

			WorkflowExecution workflowExecution;
			com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflow;
			try {
				workflowExecution = new WorkflowExecution();
				workflowExecution.openWorkflow(workflow.getOperationsXml());

				Response errorPreparingWorkflow = prepareWorkflowForAddingUpdating(user, workflow, workflowExecution);
				if (errorPreparingWorkflow != null) {
					return errorPreparingWorkflow;
				}

				executionWorkflow = workflowExecution.getWorkflow();

				// Store the normalized workflow XML and its icon
				workflow.setOperationsXml(executionWorkflow.toXml());
				workflow.setIcon(executionWorkflow.getIcon());
			} catch (Exception e) {
				return ExceptionUtils.toResponse("workflowNotValid", new HashMap<>(), e, Response.Status.BAD_REQUEST);
			}

			// This assumes every id in libraries also has an entry in libraryWorkflows; a library
			// without one would throw here.
			Collection<Workflow> libraryWorkflows = this.libraryWorkflows.get(libraryId).values();

			// The names are collected before any renaming, so incrementName is checked against the
			// library's current names only.
			Set<String> workflowNames = new HashSet<>();
			for (Workflow existingWorkflow : libraryWorkflows) {
				workflowNames.add(existingWorkflow.getName());
			}

			String updateExistingWorkflowId = null;
			Workflow disabledWorkflowWithSameContent = null;
			// Job-queue submissions are matched by content rather than by name. Any enabled
			// workflow with the same XML rejects the request at once, while a disabled match is
			// only remembered. When several disabled workflows match, the last one in iteration
			// order wins.
			if(fromJobQueue){
				for (Workflow existingWorkflow : libraryWorkflows) {
					if(workflowXmlIsSameIgnoreVersion(existingWorkflow.getOperationsXml(), workflow.getOperationsXml())){
						// This compares against Boolean.TRUE by reference. It holds only when
						// getEnabled returns the cached TRUE instance, so a separately constructed
						// true Boolean counts as disabled.
						if(existingWorkflow.getEnabled() == Boolean.TRUE){
							Map<String, String> values = new HashMap<>();
							values.put("libraryName",workflowLibrary.getName());
							values.put("existingWorkflowTemplateName",existingWorkflow.getName());
							values.put("existingWorkflowTemplateId",existingWorkflow.getId());
							return ExceptionUtils.toResponse("workflowXmlExists", values, Response.Status.BAD_REQUEST);
						} else {
							disabledWorkflowWithSameContent = existingWorkflow;
						}
					}
				}
				// createCopy takes precedence over updateExisting when both flags are set. If
				// neither is set, the request is rejected so the caller can choose one.
				if(disabledWorkflowWithSameContent != null){
					if(createCopy){
						workflow.setName(FormattingUtils.incrementName(disabledWorkflowWithSameContent.getName(), workflowNames));
					} else if(updateExisting){
						updateExistingWorkflowId = disabledWorkflowWithSameContent.getId();
						workflow.setName(disabledWorkflowWithSameContent.getName());
					} else {
						return ExceptionUtils.toResponse("workflowXmlExistsOfferOverwriteOrCopy", Response.Status.BAD_REQUEST);
					}
				}
			}

			try {
				// Failing to read the user parameters is logged and ignored, and the workflow
				// keeps the session parameters set during preparation.
				List<Parameter> configurationParameters = executionWorkflow.getUserParameters();
				workflow.setSessionParameters(configurationParameters);
			} catch(Exception e){
				LOGGER.error("Cannot parse workflow session parameters",e);
			}

			// The name check is case-insensitive and stops at the first match. With
			// updateExisting, the stored name's casing replaces the submitted one.
			for (Workflow existingWorkflow : libraryWorkflows) {
				if (existingWorkflow.getName().equalsIgnoreCase(workflow.getName())) {
					if (createCopy) {
						workflow.setName(FormattingUtils.incrementName(workflow.getName(), workflowNames));
						break;
					} else if (updateExisting) {
						// A blank description is treated as "keep the old one". The same rule
						// applies below to a parameter value that is null or whitespace only.
						if (workflow.getDescription() == null || workflow.getDescription().trim().isEmpty()) {
							workflow.setDescription(existingWorkflow.getDescription());
						}
						if (workflow.getSessionParameters().size() > 0) {
							// Duplicate session parameter names keep both entries by building a
							// fresh Parameter from the two colliding values, so toMap never throws
							// on repeated names in the existing workflow.
							Map<String, Parameter> existingSessionParametersMap = existingWorkflow.getSessionParameters().stream().collect(Collectors.toMap(Parameter::getName, p -> p, Parameter::new));
							for (Parameter parameter : workflow.getSessionParameters()) {
								Parameter existingParameter = existingSessionParametersMap.get(parameter.getName());
								if (existingParameter != null) {
									if (parameter.getValue() == null || parameter.getValue().trim().equals("")) {
										parameter.setValue(existingParameter.getValue());
									}
									if (parameter.getAllowedValuesMatchBy() == null) {
										parameter.setAllowedValuesMatchBy(existingParameter.getAllowedValuesMatchBy());
									}
									if (parameter.getAllowedValues() == null) {
										parameter.setAllowedValues(existingParameter.getAllowedValues());
									}
								}
								// After merging, a value outside the allowed list is cleared to an
								// empty string; a null value or a null allowed list skips the
								// check.
								if (parameter.getValue() != null && parameter.getAllowedValues() != null && !parameter.getAllowedValues().contains(parameter.getValue())) {
									parameter.setValue("");
								}
							}
						}
						updateExistingWorkflowId = existingWorkflow.getId();
						workflow.setName(existingWorkflow.getName());
						break;
					} else {
						//For a duplicated name, a different error is returned when the content is the same
						if(existingWorkflow.getOperationsXml() != null && workflowXmlIsSameIgnoreVersion(existingWorkflow.getOperationsXml(), workflow.getOperationsXml())){
							WorkflowLibrary finalWorkflowWorkflowLibrary = workflowLibrary;
							return ExceptionUtils.toResponse("workflowExists", new HashMap<String, String>() {{
								put("existingWorkflowTemplateName", existingWorkflow.getName());
								put("libraryName", finalWorkflowWorkflowLibrary.getName());
							}}, Response.Status.BAD_REQUEST);
						}
						boolean usedInBacklogJob = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(existingWorkflow.getId()).size() > 0;
						boolean usedInSchedule = schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(existingWorkflow.getId()).size() > 0;
						if(!usedInBacklogJob && !usedInSchedule) {
							return ExceptionUtils.toResponse("workflowExistsOfferOverwriteOrCopy", Response.Status.BAD_REQUEST);
						}
						// Backlog-job use is reported before schedule use when both apply.
						if(usedInBacklogJob){
							return ExceptionUtils.toResponse("workflowExistsInJobOfferCopy", Response.Status.BAD_REQUEST);
						}
						if(usedInSchedule){
							return ExceptionUtils.toResponse("workflowExistsInScheduleOfferCopy", Response.Status.BAD_REQUEST);
						}
					}
				}
			}

			workflow.setLibraryId(libraryId);

			// updateExistingWorkflowId is set by either the content match or the name match; the
			// name match runs later and overrides it.
			if (updateExistingWorkflowId != null) {
				workflow.setId(updateExistingWorkflowId);
				List<Operation> operations = executionWorkflow.getOperations();
				return internalUpdateWorkflow(request, user, workflow, operations);
			} else {
				workflow.setId(UidUtils.getRandom());
				return addWorkflowInternal(user, workflow, request, false);
			}
		} else {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), workflowLibrary);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
	}
/**
 * Returns null when the workflow may be stored, or an error response for the first rule it breaks.
 * Before any check runs, it assigns an id if none is present, applies defaults and stamps the
 * last-modified time, so even a rejected workflow object has been changed.
 */
public Response prepareWorkflowForAddingUpdating(BearerUser user, Workflow workflow, WorkflowExecution workflowExecution) {
	if (workflow.getId() == null) {
		workflow.setId(UidUtils.getRandom());
	}
	workflow.setDefaults();

	workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());

	try {
		// normalizeWorkflow and cleanupScriptedParameters must run before getUserParameters, so
		// that the session parameters come from the cleaned workflow. A ParameterException is only
		// logged, and the previous session parameters remain.
		workflowExecution.normalizeWorkflow();
		workflowExecution.getWorkflow().cleanupScriptedParameters();
		workflow.setSessionParameters(workflowExecution.getWorkflow().getUserParameters());
	} catch (ParameterException e) {
		LOGGER.error("Error getting user parameters", e);
	}

	if (workflow.getSessionParameters().size() > 0) {

		Set<Identifier> scopeIdentifiers = new HashSet<>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
		Set<Permission> scriptParameterPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

		for (Parameter sessionParameter : workflow.getSessionParameters()) {

			// Parameters with an allowed-values list cannot be masked or protected, because the
			// list would show the protected values in plain text.
			if (sessionParameter.getAllowedValues() != null && sessionParameter.getAllowedValues().size() > 0) {
				final StaticParameter dummyParameter = new StaticParameter(sessionParameter);
				if (dummyParameter.isEffectiveTypeMaskedOrProtected()) {
					return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{
						put("parameterName", sessionParameter.getName());
					}}, Response.Status.BAD_REQUEST);
				}
			}

			// Scripted parameters need MODIFY on the built-in scripts scope. The system user is
			// exempt from this check, but not from the operation checks below.
			if (sessionParameter.getParameterType() == ParameterType.SCRIPTED && !scriptParameterPermissions.contains(Permission.MODIFY) && !(user instanceof SystemBearerUser)) {
				return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>() {{
					put("parameterName", sessionParameter.getName());
				}}, Response.Status.BAD_REQUEST);
			}
		}
	}

	Set<Identifier> scopeIdentifiers;

	scopeIdentifiers = new HashSet<>();
	scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
	Set<Permission> scriptPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
	boolean canModifyScripts = scriptPermissions.contains(Permission.MODIFY);

	scopeIdentifiers = new HashSet<>();
	scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS));
	Set<Permission> externalApplicationsPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
	boolean canModifyExternalApplications = externalApplicationsPermissions.contains(Permission.MODIFY);

	// This parses the XML currently held on the workflow object, not workflowExecution, so the
	// checks see the submitted operations.
	com.ralravia.automate.workflow.core.execution.workflow.Workflow parsedWorkflow = parseWorkflowXml(workflow.getOperationsXml());

	List<Operation> operations = parsedWorkflow.getOperations();

	for (int i = 0; i < operations.size(); i++) {
		Operation o = operations.get(i);

		// Disabled operations skip every permission check.
		if(!o.disabled) {

			final int finalI = i;

			String missingOperationPermissionName = null;

			if (!canModifyScripts) {
				if (o instanceof ConfigureParametersOperation) {
					ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) o;
					if (configureParametersOperation.userParameters != null) {
						for (StaticParameter userParameter : configureParametersOperation.userParameters) {
							// Matching uses contains on the name, so any parameter whose name
							// includes either fragment requires script permission.
							if (userParameter.getName().contains("job_side_script_file") || userParameter.getName().contains("wfn_execution_script_file")){
								return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>() {{
									put("parameterName", userParameter.getName());
								}}, Response.Status.BAD_REQUEST);
							}
						}
					}
					if (configureParametersOperation.staticParameters != null) {
						for (StaticParameter staticParameter : configureParametersOperation.staticParameters) {
							if (staticParameter.getName().contains("job_side_script_file") || staticParameter.getName().contains("wfn_execution_script_file")){
								return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>() {{
									put("parameterName", staticParameter.getName());
								}}, Response.Status.BAD_REQUEST);
							}
						}
					}
				}

				if (o instanceof ScriptOperation) {
					missingOperationPermissionName = "missingScriptsOperationPermission";
				}

				if (o instanceof GenAiChainOperation) {
					missingOperationPermissionName = "missingScriptsOperationPermission";
				}

				if (o instanceof PowerShellOperation) {
					missingOperationPermissionName = "missingScriptsOperationPermission";
				}
			}

			// When an operation fails both checks, the external-application error is reported,
			// because it is assigned last.
			if (!canModifyExternalApplications) {
				if (o instanceof RunExternalApplicationOperation) {
					missingOperationPermissionName = "missingExecutableOperationPermission";
				}

				if (o instanceof ConfigureNativeOcrOperation) {
					ConfigureNativeOcrOperation configureNativeOcrOperation = (ConfigureNativeOcrOperation) o;
					if (configureNativeOcrOperation.ocrEngineBinariesFolderEnabled) {
						missingOperationPermissionName = "missingExecutableOperationPermission";
					}
				}
			}

			if (missingOperationPermissionName != null) {
				return ExceptionUtils.toResponse(missingOperationPermissionName, new HashMap<String, String>() {{
					put("operationName", o.getOperationName());
					// The reported position is 1-based: the first operation is reported as 1.
					put("workflowPosition", String.valueOf(finalI + 1));
				}}, Response.Status.BAD_REQUEST);
			}
		}
	}

	Response errorResponse = verifyNoBuiltInParameters(workflow);
	if (errorResponse != null) {
		return errorResponse;
	}

	try {
		com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflow = workflowExecution.getWorkflow();

		// Prerequisites, description and usage taken from the workflow XML fill in only the fields
		// the submission left null or empty.
		if (workflow.getPrerequisites() == null || workflow.getPrerequisites().isEmpty()) {
			workflow.setPrerequisites(new ArrayList<>(executionWorkflow.getPrerequisites()));
		}

		if (workflow.getDescription() == null || workflow.getDescription().isEmpty()) {
			workflow.setDescription(executionWorkflow.getDescription());
		}

		if (workflow.getUsage() == null || workflow.getUsage().isEmpty()) {
			workflow.setUsage(executionWorkflow.getUsage());
		}
	} catch (Exception e) {
		LOGGER.error("Cannot parse workflow details", e);
	}

	// Remove empty prerequisites
	if (workflow.getPrerequisites() != null) {
		// Blank prerequisites are dropped after the fill-in above, so a list made only of blanks
		// ends up empty and is not replaced.
		workflow.getPrerequisites().removeIf(prereq -> prereq.trim().isEmpty());
	}

	return null;
}
}
