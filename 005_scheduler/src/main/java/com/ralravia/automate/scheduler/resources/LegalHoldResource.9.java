package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.NoticeUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource
{
	private final SchedulerApplication schedulerApplication;
	private final Map<String, LegalHold> legalHolds;

	/*
	 * Checks whether an update to a legal hold is allowed for the given user, covering permissions, names,
	 * notice configurations, parameters, triggers, administrators and custodians. Returns null-free
	 * error responses on failure, otherwise the result of the administrator and custodian validation.
	 */
	private Response validateLegalHoldUpdate(final BearerUser user, final LegalHold originalLegalHold, final LegalHoldSubmission legalHoldSubmission, final Set<Permission> permissions)
	{
		// MODIFY allows any change. MANAGE alone allows only resubmitting unchanged values, and
		// each section below checks that separately.
		final boolean canModify = permissions.contains(Permission.MODIFY);
		final boolean canManage = permissions.contains(Permission.MANAGE);
		if (!canModify && !canManage)
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		// Only DRAFT and ACTIVE holds can be updated. Any other state is refused before the
		// submission is read.
		final boolean isDraft = (originalLegalHold.getState() == LegalHoldState.DRAFT);
		final boolean isActive = (originalLegalHold.getState() == LegalHoldState.ACTIVE);
		if (!isDraft && !isActive)
		{
			return ExceptionUtils.toResponse("cannotModifyLegalHold", new HashMap<String, String>() {{
				put("state", originalLegalHold.getState().toString());
			}}, Response.Status.FORBIDDEN);
		}

		final String name = legalHoldSubmission.getName();
		final String matterId = legalHoldSubmission.getMatterId();
		final String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
		final String smtpServerId = legalHoldSubmission.getSmtpServerId();

		// The matter may never change, whatever the permissions. A null matter id means
		// "unchanged".
		if (matterId != null && !matterId.equals(originalLegalHold.getMatterId()))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		// A blank or whitespace-only name is treated as "unchanged" rather than rejected.
		if (name != null && name.trim().length() > 0 && !name.equals(originalLegalHold.getName()))
		{
			if (!canModify)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}

			// Names must be unique without regard to case across all other holds. The hold being
			// updated is skipped, so it may change only the case of its own name.
			for (final LegalHold legalHold : legalHolds.values())
			{
				if (legalHold.getId().equals(originalLegalHold.getId()))
				{
					continue;
				}
				else if (name.equalsIgnoreCase(legalHold.getName()))
				{
					return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
				}
			}
		}
		if (dataRepositoryId != null && !dataRepositoryId.equals(originalLegalHold.getDataRepositoryId()))
		{
			if (!canModify)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}

			// VIEW is enough on any one of these scopes: all resources, all data repositories, or
			// this repository id. System users skip the check.
			final Set<Identifier> resourceIdentifiers = new HashSet<>();
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, dataRepositoryId));
			if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
			}
		}

		if (smtpServerId != null && !smtpServerId.equals(originalLegalHold.getSmtpServerId()))
		{
			if (!canModify)
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
			}

			// Looking up the SMTP service can throw ResponseException. Its response, for example
			// not found, is returned as it is.
			try
			{
				// If not a system user, the current user must be able to view the SMTP server
				final ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(smtpServerId);
				if (!(user instanceof SystemBearerUser))
				{
					final Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpService).getUserPermissions();
					if (!thirdPartyServicePermissions.contains(Permission.VIEW))
					{
						return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
					}
				}
			}
			catch (final ResponseException e)
			{
				return e.getResponse();
			}
		}

		final NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
		final NoticeConfiguration originalHoldNoticeConfiguration = originalLegalHold.getHoldNoticeConfiguration();
		final NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
		final NoticeConfiguration originalReleaseNoticeConfiguration = originalLegalHold.getReleaseNoticeConfiguration();
		final Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
		final Map<String, NoticeConfiguration> originalSurveyNoticeConfigurations = originalLegalHold.getSurveyNoticeConfigurations();
		Boolean silent = legalHoldSubmission.getSilent();
		if (silent != null && !silent.equals(originalLegalHold.getSilent()))
		{
			if (!canModify)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}

			// Silent may only change while the hold is a draft; MODIFY alone is not enough for an
			// active hold.
			if (!isDraft)
			{
				return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSilentState", Response.Status.BAD_REQUEST);
			}
		}
		// From here on a null submitted value means "keep the original", so later checks use the
		// effective silent value.
		if (silent == null)
		{
			silent = originalLegalHold.getSilent();
		}

		// Notice checks are skipped entirely for a silent hold. The silent value used is the
		// submitted one, or the original one when the submission omits it.
		if (!Boolean.TRUE.equals(silent))
		{
			final SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
			// Enum values are compared by identity, which works for enums. A null trigger in the
			// submission means "unchanged".
			if (surveyNoticesTrigger != null && surveyNoticesTrigger != originalLegalHold.getSurveyNoticesTrigger())
			{
				if (!canModify)
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}
				else if (!isDraft)
				{
					return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSurveyNoticesTrigger", Response.Status.BAD_REQUEST);
				}
				else if (surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD_RESPONSE)
				{
					final NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(originalHoldNoticeConfiguration.getNoticeTemplateId());
					if (!holdNoticeTemplate.hasSurveyFormOptions())
					{
						return ExceptionUtils.toResponse("holdNoticeHasNoSurveyFormOptionsForSurveyTrigger", Response.Status.BAD_REQUEST);
					}
				}
			}

			if (holdNoticeConfiguration != null)
			{
				// Hold notices are always enabled and typed HOLD before the comparison with the
				// original, so a client cannot change those two fields.
				holdNoticeConfiguration.setEnabled(true);
				holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);

				// MANAGE-only users may resend a hold notice configuration only when it does not
				// differ from the original.
				if (!canModify && holdNoticeConfiguration.different(originalHoldNoticeConfiguration))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}

				// A missing original counts as a changed template, so the user must be able to
				// view the template used for a new configuration. A null template id on an
				// existing configuration counts as unchanged.
				boolean changedNoticeTemplateId = originalHoldNoticeConfiguration == null ||
						(holdNoticeConfiguration.getNoticeTemplateId() != null && !holdNoticeConfiguration.getNoticeTemplateId().equals(originalHoldNoticeConfiguration.getNoticeTemplateId()));
				if (changedNoticeTemplateId && !validatePermissionForNoticeTemplate(user, holdNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}

				final NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(holdNoticeConfiguration.getNoticeTemplateId());
				if (holdNoticeTemplate == null)
				{
					return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
						put("noticeTemplateId", holdNoticeConfiguration.getNoticeTemplateId());
					}}, Response.Status.BAD_REQUEST);
				}

				// isValid checks the submission alone. isChangeValid checks the move from the
				// original and is skipped when there is no original.
				if (!holdNoticeConfiguration.isValid() || (originalHoldNoticeConfiguration != null && !originalHoldNoticeConfiguration.isChangeValid(holdNoticeConfiguration)))
				{
					return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
				}
			}

			if (releaseNoticeConfiguration != null)
			{
				// Release notices are forced to enabled and typed RELEASE, the same way as hold
				// notices.
				releaseNoticeConfiguration.setEnabled(true);
				releaseNoticeConfiguration.setNoticeType(NoticeType.RELEASE);

				if (!canModify && releaseNoticeConfiguration.different(originalReleaseNoticeConfiguration))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}

				boolean changedNoticeTemplateId = originalReleaseNoticeConfiguration == null ||
						(releaseNoticeConfiguration.getNoticeTemplateId() != null && !releaseNoticeConfiguration.getNoticeTemplateId().equals(originalReleaseNoticeConfiguration.getNoticeTemplateId()));
				if (changedNoticeTemplateId && !validatePermissionForNoticeTemplate(user, releaseNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}
				final NoticeTemplate releaseNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(releaseNoticeConfiguration.getNoticeTemplateId());
				if (releaseNoticeTemplate == null)
				{
					return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
						put("noticeTemplateId", releaseNoticeConfiguration.getNoticeTemplateId());
					}}, Response.Status.BAD_REQUEST);
				}

				if (!releaseNoticeConfiguration.isValid() || (originalReleaseNoticeConfiguration != null && !originalReleaseNoticeConfiguration.isChangeValid(releaseNoticeConfiguration)))
				{
					return ExceptionUtils.toResponse("releaseNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
				}
			}

			if (surveyNoticeConfigurations != null)
			{
				if (!canModify)
				{
					// Without MODIFY, the submitted survey notices must match the originals
					// exactly: same count, same keys and no differences. Any change returns
					// FORBIDDEN.
					boolean surveyNoticeConfigurationsChanged = (originalSurveyNoticeConfigurations == null || originalSurveyNoticeConfigurations.size() != surveyNoticeConfigurations.size());
					if (!surveyNoticeConfigurationsChanged)
					{
						for (final String key : surveyNoticeConfigurations.keySet())
						{
							final NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(key);
							final NoticeConfiguration originalSurveyNoticeConfiguration = originalSurveyNoticeConfigurations.get(key);
							if (originalSurveyNoticeConfiguration == null || originalSurveyNoticeConfiguration.different(surveyNoticeConfiguration))
							{
								surveyNoticeConfigurationsChanged = true;
								break;
							}
						}
					}
					if (surveyNoticeConfigurationsChanged)
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}
				}

				for (final NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values())
				{
					// Survey notices get their type forced, but their enabled flag is kept as
					// submitted. A template lookup is therefore done only for enabled ones.
					surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);

					// With no original survey map, every survey notice counts as new and needs
					// VIEW on its template.
					boolean changedNoticeTemplateId = true;
					if (originalSurveyNoticeConfigurations != null)
					{
						final NoticeConfiguration originalSurveyNoticeConfiguration = originalSurveyNoticeConfigurations.get(surveyNoticeConfiguration.getId());
						changedNoticeTemplateId = originalSurveyNoticeConfiguration == null ||
							(surveyNoticeConfiguration.getNoticeTemplateId() != null && !surveyNoticeConfiguration.getNoticeTemplateId().equals(originalSurveyNoticeConfiguration.getNoticeTemplateId()));
					}
					if (changedNoticeTemplateId && !validatePermissionForNoticeTemplate(user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW))
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}

					// The comparison uses Boolean identity, so only Boolean.TRUE or an autoboxed
					// true matches, and a null enabled flag is treated as disabled.
					if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE)
					{
						final NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(surveyNoticeConfiguration.getNoticeTemplateId());
						if (noticeTemplate == null)
						{
							return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
								put("noticeTemplateId", surveyNoticeConfiguration.getNoticeTemplateId());
							}}, Response.Status.BAD_REQUEST);
						}
					}

					if (!surveyNoticeConfiguration.isValid())
					{
						return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
					}
				}

				// Every original survey notice is compared with the submitted one of the same id,
				// which may be null when it was removed; isChangeValid decides whether that is
				// allowed.
				if (originalSurveyNoticeConfigurations != null)
				{
					for (final NoticeConfiguration originalSurveyNoticeConfiguration : originalSurveyNoticeConfigurations.values())
					{
						final NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(originalSurveyNoticeConfiguration.getId());
						if (!originalSurveyNoticeConfiguration.isChangeValid(surveyNoticeConfiguration))
						{
							return ExceptionUtils.toResponse("cannotChangeTriggeredNoticeConfiguration", Response.Status.BAD_REQUEST);
						}
					}
				}
			}
		}
		final Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = legalHoldSubmission.getParameters();
		final Map<String, com.ralravia.automate.utils.models.api.job.Parameter> originalParameters = originalLegalHold.getParameters();
		if (parameters != null)
		{
			if (!canModify)
			{
				// Without MODIFY, parameters count as changed if the count differs, a key is new,
				// or a value is not equal. Names are not compared here.
				boolean parametersChanged = (originalParameters == null || originalParameters.size() != parameters.size());
				if (!parametersChanged)
				{
					for (final String key : parameters.keySet())
					{
						final com.ralravia.automate.utils.models.api.job.Parameter parameter = parameters.get(key);
						final com.ralravia.automate.utils.models.api.job.Parameter originalParameter = originalParameters.get(key);
						if (originalParameter == null || !originalParameter.getValue().equals(parameter.getValue()))
						{
							parametersChanged = true;
							break;
						}
					}
				}
				if (parametersChanged)
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}
			}
			for (final com.ralravia.automate.utils.models.api.job.Parameter parameter : parameters.values())
			{
				if (parameter.getName() == null || parameter.getName().trim().length() == 0 || parameter.getValue() == null)
				{
					return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
				}
			}

			// Built-in names are checked after normalization, so a submitted name that normalizes
			// to a built-in name is rejected too.
			Map<String, com.ralravia.automate.utils.models.api.job.Parameter> normalizedParameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);
			for (final String parameterName : normalizedParameters.keySet())
			{
				if (NoticeUtils.builtInParameterNames.contains(parameterName))
				{
					return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
						put("parameter", parameterName);
					}}, Response.Status.BAD_REQUEST);
				}
			}
		}

		// Trigger fields are checked only when the effective triggerJobs value is true, either
		// from the submission or kept from the original.
		Boolean triggerJobs = legalHoldSubmission.getTriggerJobs();
		if (triggerJobs != null && !triggerJobs.equals(originalLegalHold.getTriggerJobs()))
		{
			if (!canModify)
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
			}
		}
		if (triggerJobs == null)
		{
			triggerJobs = originalLegalHold.getTriggerJobs();
		}
		if (Boolean.TRUE.equals(triggerJobs))
		{
			try
			{
				// Execution profile and resource pool permissions are checked on every update that
				// has triggers, not only when they change.
				validatePermissionsForExecutionProfileAndResourcePool(user, legalHoldSubmission);
			}
			catch (final ResponseException e)
			{
				return e.getResponse();
			}

			final Map<String, TriggerConfiguration> triggerConfigurations = legalHoldSubmission.getTriggerConfigurations();
			final Map<String, TriggerConfiguration> originalTriggerConfigurations = originalLegalHold.getTriggerConfigurations();
			if (triggerConfigurations != null)
			{
				if (!canModify)
				{
					// Without MODIFY, trigger configurations must match the originals one for one.
					// Any added, missing or different entry returns FORBIDDEN.
					boolean triggerConfigurationsChanged = (originalTriggerConfigurations == null || originalTriggerConfigurations.size() != triggerConfigurations.size());
					if (!triggerConfigurationsChanged)
					{
						for (final String key : triggerConfigurations.keySet())
						{
							final TriggerConfiguration triggerConfiguration = triggerConfigurations.get(key);
							final TriggerConfiguration originalTriggerConfiguration = originalTriggerConfigurations.get(key);
							if (originalTriggerConfiguration == null || originalTriggerConfiguration.different(triggerConfiguration))
							{
								triggerConfigurationsChanged = true;
								break;
							}
						}
					}
					if (triggerConfigurationsChanged)
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}
				}

				for (final TriggerConfiguration triggerConfiguration : triggerConfigurations.values())
				{
					boolean changedWorkflowTemplateOrLibraryId = true;
					boolean triggerConfigurationTriggerChanged = true;

					if (originalTriggerConfigurations != null)
					{
						final TriggerConfiguration originalTriggerConfiguration = originalTriggerConfigurations.get(triggerConfiguration.getId());
						changedWorkflowTemplateOrLibraryId = originalTriggerConfiguration == null ||
								(triggerConfiguration.getWorkflowLibraryId() != null && !triggerConfiguration.getWorkflowLibraryId().equals(originalTriggerConfiguration.getWorkflowLibraryId())) ||
								(triggerConfiguration.getWorkflowTemplateId() != null && !triggerConfiguration.getWorkflowTemplateId().equals(originalTriggerConfiguration.getWorkflowTemplateId()));
						triggerConfigurationTriggerChanged = originalTriggerConfiguration == null || (triggerConfiguration.getTrigger() != null && triggerConfiguration.getTrigger() != originalTriggerConfiguration.getTrigger());

						// An active hold may not gain an ON_MATTER_ACTIVATE trigger on an existing
						// trigger configuration, since that trigger would never fire again once
						// the hold is already active.
						if (isActive && (triggerConfigurationTriggerChanged) && triggerConfiguration.getTrigger() == JobTriggerType.ON_MATTER_ACTIVATE)
						{
							return ExceptionUtils.toResponse("cannotModifyMatterActivateTriggerAfterActivated", Response.Status.BAD_REQUEST);
						}
					}

					// A trigger configuration with no original counterpart counts as changed, so a
					// new ON_MATTER_ACTIVATE trigger on an active hold is rejected here.
					if (isActive && triggerConfigurationTriggerChanged && triggerConfiguration.getTrigger() == JobTriggerType.ON_MATTER_ACTIVATE)
					{
						return ExceptionUtils.toResponse("cannotAddMatterActivateTriggerAfterActivated", Response.Status.BAD_REQUEST);
					}

					// This job model exists only to run the workflow permission check; it is built
					// from the submission's client, matter, profile, pool and priority plus this
					// trigger's library and workflow ids.
					final JobModel job = new JobModel();
					job.setClientId(legalHoldSubmission.getClientId());
					job.setMatterId(legalHoldSubmission.getMatterId());
					job.setExecutionProfileId(legalHoldSubmission.getExecutionProfileId());
					job.setResourcePoolId(legalHoldSubmission.getResourcePoolId());
					job.setPriority(legalHoldSubmission.getPriority());
					job.setLibraryId(triggerConfiguration.getWorkflowLibraryId());
					job.setLibraryWorkflowId(triggerConfiguration.getWorkflowTemplateId());
					// The workflow permission check runs only when the library or workflow id is
					// new or different, so an unchanged trigger stays valid even if the user could
					// not pick that workflow now.
					if (changedWorkflowTemplateOrLibraryId && !validatePermissionsForJobWorkflow(user, job))
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}

					if (!triggerConfiguration.isValid())
					{
						return ExceptionUtils.toResponse("triggerConfigurationInvalid", Response.Status.BAD_REQUEST);
					}

					if (triggerConfiguration.getEnabled() == Boolean.TRUE)
					{
						final WorkflowLibrary triggerConfigurationWorkflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(triggerConfiguration.getWorkflowLibraryId());
						if (triggerConfigurationWorkflowLibrary == null)
						{
							return ExceptionUtils.toResponse("cannotFindWorkflowLibrary", new HashMap<String, String>() {{
								put("id", triggerConfiguration.getWorkflowLibraryId());
							}}, Response.Status.BAD_REQUEST);
						}

						final Workflow triggerConfigurationLibraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(triggerConfiguration.getWorkflowTemplateId());
						if (triggerConfigurationLibraryWorkflow == null)
						{
							return ExceptionUtils.toResponse("cannotFindLibraryWorkflow", new HashMap<String, String>() {{
								put("id", triggerConfiguration.getWorkflowTemplateId());
							}}, Response.Status.BAD_REQUEST);
						}
					}
				}

				// Every original trigger configuration is checked against its submitted
				// counterpart, which may be null when the submission drops it; isChangeValid
				// decides whether that removal or edit is allowed.
				if (originalLegalHold.getTriggerConfigurations() != null)
				{
					for (final TriggerConfiguration originalTriggerConfiguration : originalLegalHold.getTriggerConfigurations().values())
					{
						final TriggerConfiguration triggerConfiguration = triggerConfigurations.get(originalTriggerConfiguration.getId());
						if (!originalTriggerConfiguration.isChangeValid(triggerConfiguration))
						{
							return ExceptionUtils.toResponse("cannotChangeTriggeredConfiguration", Response.Status.BAD_REQUEST);
						}
					}
				}
			}
		}

		final Set<String> administratorIds = legalHoldSubmission.getAdministratorIds();
		final Set<String> originalAdministratorIds = originalLegalHold.getAdministratorIds();
		if (!canModify && administratorIds != null)
		{
			// Administrator sets are compared as sets: the same size and containsAll means equal,
			// so only a change of order passes without MODIFY.
			final boolean administratorsChanged = (originalAdministratorIds == null || originalAdministratorIds.size() != administratorIds.size() || !originalAdministratorIds.containsAll(administratorIds));
			if (administratorsChanged)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
		}

		final String schedulerUrl = legalHoldSubmission.getSchedulerUrl();
		if (!canModify && schedulerUrl != null && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl()))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		// Make sure an active legal hold doesn't remove a required option
		if (isActive)
		{
			if (originalLegalHold.getSilent() != Boolean.TRUE)
			{
				if (administratorIds != null && administratorIds.size() == 0)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Response.Status.BAD_REQUEST);
				}

				// An unknown SMTP id on an active, non-silent hold is reported as a missing
				// required SMTP server.
				if (smtpServerId != null && schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(smtpServerId) == null)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Response.Status.BAD_REQUEST);
				}

				if (schedulerUrl != null && schedulerUrl.trim().length() == 0)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Response.Status.BAD_REQUEST);
				}
			}

			// A data repository counts as present if either the submitted id or the original id
			// resolves to a repository.
			final boolean hasDataRepository = (dataRepositoryId != null && schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null) ||
					(originalLegalHold.getDataRepositoryId() != null && schedulerApplication.getDataRepositoryResource().getDataRepository(originalLegalHold.getDataRepositoryId()) != null);
			if (!hasDataRepository)
			{
				// Without a data repository, the hold is rejected only if an enabled notice, using
				// the submitted configuration or else the original one, has a template that
				// requires a repository.
				boolean requiresDataRepository = false;
				if (originalLegalHold.getSilent() != Boolean.TRUE)
				{
					final List<NoticeConfiguration> noticeConfigurations = new ArrayList<>();
					noticeConfigurations.add((holdNoticeConfiguration != null ? holdNoticeConfiguration : originalHoldNoticeConfiguration));
					noticeConfigurations.add((releaseNoticeConfiguration != null ? releaseNoticeConfiguration : originalReleaseNoticeConfiguration));
					noticeConfigurations.addAll((surveyNoticeConfigurations != null ? surveyNoticeConfigurations.values() : originalSurveyNoticeConfigurations.values()));
					for (final NoticeConfiguration noticeConfiguration : noticeConfigurations)
					{
						if (noticeConfiguration != null && noticeConfiguration.getEnabled() == Boolean.TRUE)
						{
							final NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());
							if (noticeTemplate.requiresDataRepository())
							{
								requiresDataRepository = true;
								break;
							}
						}
					}
				}
				if (requiresDataRepository)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Response.Status.BAD_REQUEST);
				}
			}
		}

		// For each field, a submitted value replaces the stored one and a null keeps it.
		// Custodians are then read from the stored participations instead of the hold.
		final Set<String> adminIds;
		if (administratorIds != null)
		{
			adminIds = administratorIds;
		}
		else
		{
			adminIds = originalAdministratorIds;
		}
		final Set<String> custodianIds;
		if (legalHoldSubmission.getCustodianIds() != null)
		{
			custodianIds = legalHoldSubmission.getCustodianIds();
		}
		else
		{
			custodianIds = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipationUserIds(originalLegalHold.getId(), LegalHoldRole.CUSTODIAN);
		}

		final Boolean enableLoginLinks;
		if (legalHoldSubmission.getEnableLoginLinks() != null)
		{
			enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
		}
		else
		{
			enableLoginLinks = originalLegalHold.getEnableLoginLinks();
		}

		// Administrators and custodians are checked against the effective silent and login-link
		// settings. Each group has its own error key.
		if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, adminIds))
		{
			return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
		}

		if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, custodianIds))
		{
			return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
		}

		// When every earlier check passes, the result of the user check is returned unchanged.
		return validateAdministratorAndCustodianUsers(adminIds, custodianIds);
	}
}
