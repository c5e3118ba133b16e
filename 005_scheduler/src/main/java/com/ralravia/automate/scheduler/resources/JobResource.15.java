package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.allowedvalues.AllowedValueUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Command;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.job.JobCommand;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.ParameterUpdate;
import com.ralravia.automate.utils.models.api.job.ParameterUpdateSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobQueueState;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * REST resource for scheduler jobs.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/parameterUpdate")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getParameterUpdates(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(description = "Parameter update") ParameterUpdateSubmission parameterUpdate) {
		// prevent unlicensed users
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to get configuration parameters for " + parameterUpdate);
		}
		// Check if the user has global permission to submit/stage.  If not, they may be able to
		// submit to a specific library, etc.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		// The system user bypasses the ALL_LIBRARIES policy check, and the short-circuiting ORs
		// below then skip the library and workflow scans. The tsv and csv endpoints have no such
		// bypass.
		boolean userIsAllowed = (user.getIdentifier().getIdentifierType().equals(IdentifierType.SYSTEM_USERNAME)
				|| schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB));
		// if we fail on the global check, we will have to check all the libraries and all the workflows
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);

		// MODIFY and MODIFY_CHILDREN are also accepted, so the endpoint stays usable by users who
		// edit libraries or workflows without being able to submit or stage jobs.
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		// if the user is not allowed to make jobs into matters they should not be
		// doing this at all
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		// Get the matter with the current user's permissions set on it
		final Matter matter = schedulerApplication.getClientResource().getMatter(parameterUpdate.getMatterId());
		// If no matter is found, the VIEW check is skipped and parameters are still evaluated for
		// the workflow template.
		if (matter != null) {
			final Matter matterResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
			// Users other than the system user need view permission on the matter
			if (!user.getIdentifier().getIdentifierType().equals(IdentifierType.SYSTEM_USERNAME) && !matterResult.getUserPermissions().contains(Permission.VIEW)) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), matter);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
		}
		Map<String, ParameterUpdate> updateResult = new HashMap<>();
		try {
			List<com.ralravia.automate.utils.models.api.job.Parameter> configurationParameters =
					schedulerApplication.getLibraryResource().getLibraryWorkflowParameters(parameterUpdate.getWorkflowTemplateId());
			Map<String, Boolean> dependantParametersDisplayable =
					DisplayConditionUtils.getInstance().evaluateDependantParameters(
							parameterUpdate.getParameter(),
							configurationParameters,
							schedulerApplication.getConfiguration().getRegexTimeout());
			for (Map.Entry<String, Boolean> entry : dependantParametersDisplayable.entrySet()) {
				updateResult.put(entry.getKey(), new ParameterUpdate(entry.getKey(),entry.getValue()));
			}
			List<com.ralravia.automate.utils.models.api.job.Parameter> parametersRequiringAllowedValues = new ArrayList<>();
			com.ralravia.automate.utils.models.api.job.Parameter originalParameter = null;
			for (com.ralravia.automate.utils.models.api.job.Parameter parameter : configurationParameters) {
				if (parameter.getName().equals(parameterUpdate.getParameter().getName())) {
					originalParameter = parameter;
				}
				// Boolean.TRUE.equals also treats a parameter missing from the display map, or
				// mapped to null, as not displayable.
				if (Boolean.TRUE.equals(dependantParametersDisplayable.get(parameter.getName()))) {
					parametersRequiringAllowedValues.add(parameter);
				} else if (parameter.getParameterType() == ParameterType.SCRIPTED
						&& parameter.getDependantParameters() != null
						&& parameter.getDependantParameters().contains(parameterUpdate.getParameter().getName())) {
					parametersRequiringAllowedValues.add(parameter);
				} else if (parameterUpdate.getServiceIds().get(ParameterType.RELATIVITY_SERVICE) != null && !parameterUpdate.getServiceIds().get(ParameterType.RELATIVITY_SERVICE).equals("")) {
					// Relativity parameters are added only when a Relativity service id is present
					// and non-empty. originalParameter is passed as found so far, so it is still
					// null if the edited parameter comes later in configurationParameters.
					if (RelativityUtils.getInstance().isRelativityParameter(parameter.getParameterType()) &&
							parameter.getRelativityCondition().matches(originalParameter)) {
						parametersRequiringAllowedValues.add(parameter);
					}
				} else if (parameterUpdate.getServiceIds().get(ParameterType.ECC_SERVICE) != null && !parameterUpdate.getServiceIds().get(ParameterType.ECC_SERVICE).equals("")) {
					if(EccUtils.getInstance().isEccParameter(parameter.getParameterType())) {
						parametersRequiringAllowedValues.add(parameter);
					}
				}
			}
			// The permissions required to Submit/Stage a job depend on the state of the job.
			Permission allowedValuesScopePermission;
			// Any queue state other than STAGING, including null, is scoped to SUBMIT_JOB.
			if (parameterUpdate.getQueueState() == JobQueueState.STAGING) {
				allowedValuesScopePermission = Permission.STAGE_JOB;
			} else {
				allowedValuesScopePermission = Permission.SUBMIT_JOB;
			}
			// Map a parameter to all its allowed values
			Map<String, List<AllowedValueItem>> allowedValueItems;
			try {
				allowedValueItems = AllowedValueUtils.getInstance(schedulerApplication)
						.getAllowedSessionParameterValueItems(user,
								parameterUpdate.getMatterId(),
								parameterUpdate.getWorkflowTemplateId(),
								parametersRequiringAllowedValues,
								parameterUpdate.getServiceIds(),
								parameterUpdate.getParameterValues(),
								allowedValuesScopePermission,
								false);
			} catch (Exception e) {
				LOGGER.error("Parameters update failed", e);
				return ExceptionUtils.toResponse("errorEvaluatingParameterScriptedAllowedValues", e);
			}
			// Add the parameters to the update list
			for (String parameterName : allowedValueItems.keySet()) {
				// Parameters that display conditions already added keep their visibility flag; any
				// others get a null flag and only their allowed values.
				ParameterUpdate update = updateResult.get(parameterName);
				// High Level dependant parameters from display conditions are already added to the list, every other parameter should be added here
				if (update == null) {
					update = new ParameterUpdate(parameterName,null);
					updateResult.put(parameterName, update);
				}
				List<AllowedValueItem> parameterAllowedValueItems = allowedValueItems.get(parameterName);
				if (update.getAllowedValues() == null) {
					update.setAllowedValues(parameterAllowedValueItems);
				} else {
					if (parameterAllowedValueItems != null) {
						// Intersect the allowed values already on the update with the newly
						// computed ones: an existing item survives only if a new item has an equal
						// non-null value. If either value is null at the first comparison, the
						// item is removed, and when the new list is empty every existing item is
						// removed.
						update.getAllowedValues().removeIf(updateAllowedValueItem -> {
							for (AllowedValueItem parameterAllowedValueItem : parameterAllowedValueItems) {
								if (updateAllowedValueItem.getValue() != null && parameterAllowedValueItem.getValue() != null) {
									if (parameterAllowedValueItem.getValue().equals(updateAllowedValueItem.getValue())) {
										return false;
									}
								} else {
									return true;
								}
							}
							return true;
						});
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Parameters update failed",e);
		}

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(updateResult.values())
				.build();
	}

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/tsvParameters")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response parseTsvParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line text to parse parameters from, with each line containing the parameter name, followed by tab, followed by the parameter value") String tsvParameters) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to get configuration parameters for " + tsvParameters);
		}
		// Check if the user has global permission to submit/stage.  If not, they may be able to
		// submit to a specific library, etc.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);
		// if we fail on the global check, we will have to check all the libraries and all the workflows
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		// if the user is not allowed to make jobs into matters they should not be
		// doing this at all
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap)null, Response.Status.FORBIDDEN);
		}

		// The request body is a JSON string literal, so it is unwrapped before parsing; the csv
		// endpoint passes its body to the parser as received.
		tsvParameters = SerializationUtils.fromJson(tsvParameters, String.class);
		List<Parameter> parameterList = new ArrayList<>();
		List<Object[]> lines = FileUtils.loadVariableColumnTsv(tsvParameters);
		for(Object[] line : lines) {
			// Lines with only one column have no value and are skipped entirely.
			if(line.length > 1) {
				Parameter parameterModel = new Parameter();
				// The TSV cell is taken as text and trimmed, then leading characters are dropped
				// until it starts with "{"; a name with no "{" at all ends up as the empty string
				// rather than being skipped.
				String name = line[0].toString().trim();
				// drop any leading characters before the opening brace of the parameter name
				while(name.length() > 0 && !name.startsWith("{")) {
					name = name.substring(1);
				}
				parameterModel.setName(name);
				String value = "";
				// A null second column gives an empty value rather than the text "null".
				if(line[1] != null) {
					value = line[1].toString().trim();
				}
				parameterModel.setValue(value);
				parameterList.add(parameterModel);
			}
		}
		// return OK response,
		// setting content type to application/json
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(parameterList)
				.build();
	}

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/csvParameters")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response parseCsvParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line CSV to parse parameters from, with the columns containing the parameter name and the parameter value") String csvParameters) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to get configuration parameters for " + csvParameters);
		}
		// Check if the user has global permission to submit/stage.  If not, they may be able to
		// submit to a specific library, etc.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB, Permission.STAGE_JOB);
		// if we fail on the global check, we will have to check all the libraries and all the workflows
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);

		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		// if the user is not allowed to make jobs into matters they should not be
		// doing this at all
		if (!userIsAllowed) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap)null, Response.Status.FORBIDDEN);
		}

		List<Parameter> parameterList = new ArrayList<>();
		// Parsing follows the same rules as the tsv endpoint, but the body is not unwrapped from
		// JSON first.
		List<Object[]> lines = FileUtils.loadVariableColumnCsv(csvParameters);
		for(Object[] line : lines) {
			if(line.length > 1) {
				Parameter parameterModel = new Parameter();
				// A name with no "{" is reduced to the empty string rather than being skipped.
				String name = line[0].toString().trim();
				// drop any leading characters before the opening brace of the parameter name
				while(name.length() > 0 && !name.startsWith("{")) {
					name = name.substring(1);
				}
				parameterModel.setName(name);
				String value = "";
				if(line[1] != null) {
					value = line[1].toString().trim();
				}
				parameterModel.setValue(value);
				parameterList.add(parameterModel);
			}
		}
		// return OK response,
		// setting content type to application/json
		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(parameterList)
				.build();
	}

	/**
	 * Records a failed job command: it logs the error, adds an audit event, and sends a webhook
	 * event. For MOVE_TO_BACKLOG it also adds a cannot-submit warning to the job and saves the
	 * job.
	 */
	private void trackJobCommandError(BearerUser user, HttpServletRequest request, JobDetailsModel jobDetailsModel, JobCommand jobCommand, String error) {
		LOGGER.error("Cannot send " + jobDetailsModel + " " + jobCommand + ": " + error);

		if (jobCommand.getCommand().equals(Command.MOVE_TO_BACKLOG)) {
			// The warning is added only if it is not already present, so repeated failures do not
			// stack duplicate warnings.
			if (! jobDetailsModel.getSettings().getWarnings().contains(iu.getString("JobResource.Warnings.CannotSubmit"))) {
				jobDetailsModel.getSettings().getWarnings().add(iu.getString("JobResource.Warnings.CannotSubmit"));
			}
			schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
		}

		String formattedError = iu.getFormattedString(
				"JobResource.Command.Error", LocalizableEnumUtils.getLocalizedString("SchedulerText", jobCommand.getCommand()), error);

		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
				UidUtils.getRandom(),
				jobDetailsModel.getSettings().getId(),
				DateTime.now(DateTimeZone.UTC).getMillis(),
				jobDetailsModel.getSettings().getStagedBy(),
				EventType.Type.JOB_COMMAND_ERROR,
				formattedError,
				ResourceUtils.getRemoteIpAddresses(request)
		));

		// Get the job with the current user's permissions set on it for the webhook event
		final Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.JOB_COMMAND_ERROR, eventResult, user.getName());
	}
}
