package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNativeOcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.PowerShellOperation;
import com.ralravia.automate.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource
{

	// region Static Variables

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	// endregion

	// region Variables

	private final SchedulerApplication schedulerApplication;
	private Map<String, Workflow> workflows;
	// endregion

	// region Internal Methods

	/**
	 * Applies the changed fields of the submitted workflow to the stored one, checks the user's script and
	 * executable permissions on changed operations and parameters, saves the workflow, records audit and
	 * webhook events and resets the related response caches.
	 */
	public Response internalUpdateWorkflow(final HttpServletRequest request, final BearerUser user, final Workflow workflow, final List<Operation> updatedOperations)
	{
		final List<String> detailsList = new ArrayList<>();
		final Workflow originalWorkflow = this.workflows.get(workflow.getId());

		FormattingUtils.trimAllStrings(workflow);

		String name = workflow.getName();
		boolean workflowNameUpdated = false;
		// A blank or missing name leaves the stored name as it is, so a workflow can never be
		// renamed to empty.
		if ((name != null) && (name.trim().length() > 0))
		{
			name = name.trim();
			// need to align our workflow and execution workflow names later if we update the name
			workflowNameUpdated = true;
			if (!name.equals(originalWorkflow.getName()))
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Name", name));
			}
			originalWorkflow.setName(name);
		}

		final String description = workflow.getDescription();
		if (description != null)
		{
			if (!description.equals(originalWorkflow.getDescription()))
			{
				// A blank description sent where none existed is stored but is not written to the
				// audit details.
				if ((originalWorkflow.getDescription() != null) || (description.trim().length() > 0))
				{
					detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Description", description));
				}
			}
			originalWorkflow.setDescription(description);
		}

		final List<String> prerequisites = workflow.getPrerequisites();
		if (prerequisites != null)
		{
			boolean changed = true;
			if (originalWorkflow.getPrerequisites() != null)
			{
				// Size plus containsAll detects changes to the set, not to the order. Reordering
				// alone, for example [a,b] becoming [b,a], is not recorded as a change.
				changed = (prerequisites.size() != originalWorkflow.getPrerequisites().size()) || (!prerequisites.containsAll(originalWorkflow.getPrerequisites()));
			}

			if (changed)
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Prerequisites", String.join(";", prerequisites)));
			}
			originalWorkflow.setPrerequisites(prerequisites);
		}

		final String usage = workflow.getUsage();
		if (usage != null)
		{
			if (!usage.equals(originalWorkflow.getUsage()))
			{
				// A blank usage sent where none existed is stored but is not written to the audit
				// details.
				if ((originalWorkflow.getUsage() != null) || (usage.trim().length() > 0))
				{
					detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.Usage", usage));
				}
			}
			originalWorkflow.setUsage(usage);
		}

		final String libraryId = workflow.getLibraryId();
		String originalLibraryId = null;
		if (libraryId != null)
		{
			if (!libraryId.equals(originalWorkflow.getLibraryId()))
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.LibraryId", libraryId));
				// The previous library is remembered so that its cached workflow lists can be
				// reset as well as those of the new library.
				originalLibraryId = originalWorkflow.getLibraryId();
			}
			originalWorkflow.setLibraryId(libraryId);
		}

		final Boolean enabled = workflow.getEnabled();
		if (enabled != null)
		{
			if (!enabled.equals(originalWorkflow.getEnabled()))
			{
				// Uses reference comparison with Boolean.TRUE. A Boolean created by other means
				// than autoboxing or valueOf would fall into the Disabled branch.
				if (enabled == Boolean.TRUE)
				{
					detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.Enabled"));
				}
				else
				{
					detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.Disabled"));
				}
			}
			originalWorkflow.setEnabled(enabled);
		}

		final ExecutionMode explicitExecutionMode = workflow.getExplicitExecutionMode();
		if (explicitExecutionMode != null)
		{
			if (!explicitExecutionMode.equals(originalWorkflow.getExplicitExecutionMode()))
			{
				detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.ExecutionMode", explicitExecutionMode.toLocalizedString()));
			}
			originalWorkflow.setExplicitExecutionMode(explicitExecutionMode);
		}

		final String workflowIcon = workflow.getIcon();
		if (workflowIcon != null)
		{
			if (!workflowIcon.equals(originalWorkflow.getIcon()))
			{
				detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.WorkflowIcon"));
			}
			originalWorkflow.setIcon(workflowIcon);
		}

		// need to now update the workflow's actual XML that it contains to match the updated name and description
		String operationXml = workflow.getOperationsXml();
		com.ralravia.automate.workflow.core.execution.workflow.Workflow executionWorkflowCopy = null;
		try
		{
			// first, we copy over the updated workflow name, description, prerequisites, usage, and execution mode to the execution workflow model
			executionWorkflowCopy = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(originalWorkflow.getOperationsXml());
			if (workflowNameUpdated)
			{
				executionWorkflowCopy.setName(originalWorkflow.getName());
			}
			executionWorkflowCopy.setDescription(originalWorkflow.getDescription());
			executionWorkflowCopy.setPrerequisites(originalWorkflow.getPrerequisites());
			executionWorkflowCopy.setUsage(originalWorkflow.getUsage());
			executionWorkflowCopy.setExplicitExecutionMode(originalWorkflow.getExplicitExecutionMode());
			// overwrite the producer we may have gotten in the uploaded workflow
			executionWorkflowCopy.setProducerName(SchedulerApplication.getInstance().getName());
			executionWorkflowCopy.setProducerVersion(VersionResources.getVersion());

			if (updatedOperations != null)
			{
				executionWorkflowCopy.setOperations(new ArrayList<>(updatedOperations));
			}

			executionWorkflowCopy.cleanupScriptedParameters();

			originalWorkflow.setExecutionMode(executionWorkflowCopy.getExecutionMode());
			operationXml = executionWorkflowCopy.toXml();
		}
		catch (final Exception e)
		{
			// On failure operationXml keeps the submitted XML, and executionWorkflowCopy may be
			// null or only partly updated.
			LibraryResource.LOGGER.error("Unable to update workflow properties", e);
		}

		boolean workflowXmlModified = false;
		// Nothing below is stored or checked unless the resulting XML differs from the stored XML.
		if ((operationXml != null) && (!operationXml.equals(originalWorkflow.getOperationsXml())))
		{
			detailsList.add(LibraryResource.iu.getFormattedString("LibraryResource.Details.FileSize", operationXml.length()));
			workflowXmlModified = true;

			final com.ralravia.automate.workflow.core.execution.workflow.Workflow updatedExecutionWorkflow = this.parseWorkflowXml(operationXml);
			final com.ralravia.automate.workflow.core.execution.workflow.Workflow originalExecutionWorkflow = this.parseWorkflowXml(originalWorkflow.getOperationsXml());
			// If either XML cannot be parsed, the operations are treated as modified so that the
			// permission check still runs.
			if ((updatedExecutionWorkflow == null) || (originalExecutionWorkflow == null) ||
					!SerializationUtils.toJson(updatedExecutionWorkflow.getOperations()).equals(SerializationUtils.toJson(originalExecutionWorkflow.getOperations())))
			{
				detailsList.add(LibraryResource.iu.getString("LibraryResource.Details.OperationsModified"));

				// The timestamp is bumped only when the operation list itself differs, measured by
				// comparing JSON of the operations. Edits to name or description alone leave it
				// untouched.
				if (updatedExecutionWorkflow != null)
				{
					// the operations changed, so update the timestamp in the xml
					updatedExecutionWorkflow.setLastModifiedEpoch(DateTime.now().getMillis());
					try
					{
						executionWorkflowCopy = updatedExecutionWorkflow;
						operationXml = updatedExecutionWorkflow.toXml();
					}
					catch (final IOException e)
					{
						LibraryResource.LOGGER.error("Unable to update workflow timestamp", e);
					}
				}

				// Check to see if user is allowed to modify the operations
				Set<Identifier> scopeIdentifiers = new HashSet<>();
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
				Set<Permission> scriptPermissions = this.schedulerApplication.getSecurityPolicyUtil()
						.getPermissions(user.getIdentifiers(), scopeIdentifiers);
				final boolean canModifyScripts = scriptPermissions.contains(Permission.MODIFY);
				scopeIdentifiers = new HashSet<>();
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.EXTERNAL_APPLICATIONS));
				Set<Permission> externalApplicationsPermissions = this.schedulerApplication.getSecurityPolicyUtil()
						.getPermissions(user.getIdentifiers(), scopeIdentifiers);
				final boolean canModifyExternalApplications = externalApplicationsPermissions.contains(Permission.MODIFY);

				// Get set of existing operations in the workflow
				final Set<String> existingScriptCodes = new HashSet<>();
				final Set<String> executablesLocations = new HashSet<>();
				final Set<String> jssLocations = new HashSet<>();
				final Set<String> ocrLocations = new HashSet<>();

				// Collects a fingerprint of every enabled operation in the stored workflow that
				// the user could not author. A submitted operation passes the check below only if
				// an identical fingerprint already exists, so a user without the permission may
				// keep, reorder or disable such operations but may not add or change them.
				for (final Operation operation : originalExecutionWorkflow.getOperations())
				{
					if (operation.disabled)
					{
						continue;
					}

					if (!canModifyScripts)
					{
						if (operation instanceof ConfigureParametersOperation)
						{
							final ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
							if (configureParametersOperation.userParameters != null)
							{
								for (final StaticParameter userParameter : configureParametersOperation.userParameters)
								{
									// Any parameter whose name contains either script-file marker
									// is treated as a script reference, and its value is the
									// location recorded.
									if (userParameter.getName().contains("job_side_script_file") || userParameter.getName().contains("wfn_execution_script_file"))
									{
										jssLocations.add(userParameter.getValue());
									}
								}
							}
							if (configureParametersOperation.staticParameters != null)
							{
								for (final StaticParameter staticParameter : configureParametersOperation.staticParameters)
								{
									if (staticParameter.getName().contains("job_side_script_file") || staticParameter.getName().contains("wfn_execution_script_file"))
									{
										jssLocations.add(staticParameter.getValue());
									}
								}
							}
						}
						if (operation instanceof ScriptOperation)
						{
							final ScriptOperation scriptOperation = (ScriptOperation) operation;

							if (!scriptOperation.useScriptFile)
							{
								// Fingerprint is the script type followed by the inline code, so
								// the same code under another script type counts as a different
								// operation.
								existingScriptCodes.add(scriptOperation.scriptType + scriptOperation.scriptCode);
							}
							else
							{
								executablesLocations.add(scriptOperation.scriptType + scriptOperation.scriptFileName);
							}
						}
						if (operation instanceof GenAiChainOperation)
						{
							final GenAiChainOperation genAiChainOperation = (GenAiChainOperation) operation;

							existingScriptCodes.add(genAiChainOperation.chainJson);
						}
						if (operation instanceof PowerShellOperation)
						{
							final PowerShellOperation powerShellOperation = (PowerShellOperation) operation;

							if (!powerShellOperation.usePowerShellFile)
							{
								existingScriptCodes.add(("POWERSHELL" + powerShellOperation.powerShellCode));
							}
							else
							{
								executablesLocations.add(("POWERSHELL" + powerShellOperation.powerShellFileName));
							}
						}
					}

					if (!canModifyExternalApplications)
					{
						if (operation instanceof RunExternalApplicationOperation)
						{
							final RunExternalApplicationOperation runExternalApplicationOperation = (RunExternalApplicationOperation) operation;

							// Location and arguments are joined with a space, so changing only the
							// arguments still counts as a new executable.
							executablesLocations.add(runExternalApplicationOperation.applicationLocation + " " + runExternalApplicationOperation.applicationArguments);
						}
						if (operation instanceof ConfigureNativeOcrOperation)
						{
							final ConfigureNativeOcrOperation configureNativeOcrOperation = (ConfigureNativeOcrOperation) operation;

							if (configureNativeOcrOperation.ocrEngineBinariesFolderEnabled)
							{
								ocrLocations.add(configureNativeOcrOperation.ocrEngineBinariesFolder);
							}
						}
					}
				}

				// Every enabled operation in the submitted XML is matched against the fingerprints
				// above. The first operation with no match fails the whole request before anything
				// is stored, and its position is reported one-based, so the first operation is
				// position 1.
				final List<Operation> operations = updatedExecutionWorkflow.getOperations();
				for (int i = 0; i < operations.size(); i++)
				{
					final Operation operation = operations.get(i);
					if (operation.disabled)
					{
						continue;
					}
					final int finalI = i;
					String missingPermissionName = null;

					if (!canModifyScripts)
					{
						if (operation instanceof ConfigureParametersOperation)
						{
							final ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation) operation;
							if (configureParametersOperation.userParameters != null)
							{
								for (final StaticParameter userParameter : configureParametersOperation.userParameters)
								{
									if ((userParameter.getName().contains("job_side_script_file") || userParameter.getName().contains("wfn_execution_script_file"))
											&& !jssLocations.contains(userParameter.getValue()))
									{
										return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>()
										{
											{
												this.put("parameterName", userParameter.getName());
											}
										}, Response.Status.BAD_REQUEST);
									}
								}
							}
							if (configureParametersOperation.staticParameters != null)
							{
								for (final StaticParameter staticParameter : configureParametersOperation.staticParameters)
								{
									if ((staticParameter.getName().contains("job_side_script_file") || staticParameter.getName().contains("wfn_execution_script_file"))
											&& !jssLocations.contains(staticParameter.getValue()))
									{
										return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>()
										{
											{
												this.put("parameterName", staticParameter.getName());
											}
										}, Response.Status.BAD_REQUEST);
									}
								}
							}
						}

						if (operation instanceof ScriptOperation)
						{
							final ScriptOperation scriptOperation = (ScriptOperation) operation;
							if (!scriptOperation.useScriptFile)
							{
								if (!existingScriptCodes.contains(scriptOperation.scriptType + scriptOperation.scriptCode))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}
							else
							{
								if (!executablesLocations.contains((scriptOperation.scriptType + scriptOperation.scriptFileName)))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}
						}

						if (operation instanceof GenAiChainOperation)
						{
							final GenAiChainOperation genAiChainOperation = (GenAiChainOperation) operation;
							if (!existingScriptCodes.contains(genAiChainOperation.chainJson))
							{
								missingPermissionName = "missingScriptsOperationPermission";
							}
						}

						if (operation instanceof PowerShellOperation)
						{
							final PowerShellOperation powerShellOperation = (PowerShellOperation) operation;
							if (!powerShellOperation.usePowerShellFile)
							{
								if (!existingScriptCodes.contains(("POWERSHELL" + powerShellOperation.powerShellCode)))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}
							else
							{
								if (!executablesLocations.contains(("POWERSHELL" + powerShellOperation.powerShellFileName)))
								{
									missingPermissionName = "missingScriptsOperationPermission";
								}
							}

						}
					}
					if (!canModifyExternalApplications)
					{
						if (operation instanceof RunExternalApplicationOperation)
						{
							final RunExternalApplicationOperation runExternalApplicationOperation = (RunExternalApplicationOperation) operation;
							if (!executablesLocations.contains(
									runExternalApplicationOperation.applicationLocation + " " + runExternalApplicationOperation.applicationArguments))
							{
								missingPermissionName = "missingExecutableOperationPermission";
							}
						}
						if (operation instanceof ConfigureNativeOcrOperation)
						{
							final ConfigureNativeOcrOperation configureNativeOcrOperation = (ConfigureNativeOcrOperation) operation;
							if (configureNativeOcrOperation.ocrEngineBinariesFolderEnabled)
							{
								if (!ocrLocations.contains(configureNativeOcrOperation.ocrEngineBinariesFolder))
								{
									missingPermissionName = "missingExecutableOperationPermission";
								}
							}
						}
					}

					if (missingPermissionName != null)
					{
						return ExceptionUtils.toResponse(missingPermissionName, new HashMap<String, String>()
						{
							{
								this.put("operationName", operation.getOperationName());
								this.put("workflowPosition", String.valueOf(finalI + 1));
							}
						}, Response.Status.BAD_REQUEST);
					}
				}
			}

			try
			{
				// Reached only when the first parse failed. The model is then rebuilt from the XML
				// that is about to be stored.
				if (executionWorkflowCopy == null)
				{
					executionWorkflowCopy = WorkflowSerializationUtils.getInstance().fromWorkflowCache(operationXml);
				}

				final List<Parameter> configurationParameters = executionWorkflowCopy.getUserParameters();

				// Session parameters with allowed values may not be masked or protected, and scripted
				// parameters may only be changed by users allowed to modify scripts
				workflow.setSessionParameters(configurationParameters);

				if (workflow.getSessionParameters().size() > 0)
				{
					// The merge function keeps both duplicates through Parameter::new, so a
					// repeated name does not throw here.
					final Map<String, Parameter> originalSessionParametersMap = originalWorkflow.getSessionParameters().stream().collect(Collectors.toMap(Parameter::getName, p -> p, Parameter::new));
					
					// Check to see if user is allowed to modify scripted parameters
					Set<Identifier> scopeIdentifiers = new HashSet<>();
					scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
					Set<Permission> scriptParameterPermissions = this.schedulerApplication.getSecurityPolicyUtil()
							.getPermissions(user.getIdentifiers(), scopeIdentifiers);

					for (final Parameter sessionParameter : workflow.getSessionParameters())
					{
						// A parameter that offers a list of allowed values may not be masked or
						// protected.
						if (sessionParameter.getAllowedValues() != null && sessionParameter.getAllowedValues().size() > 0)
						{
							final StaticParameter dummyParameter = new StaticParameter(sessionParameter);

							if (dummyParameter.isEffectiveTypeMaskedOrProtected())
							{
								return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>()
									{
										{
											this.put("parameterName", sessionParameter.getName());
										}
									}, Response.Status.BAD_REQUEST);
							}
						}

						final Parameter originalParameter = originalSessionParametersMap.get(sessionParameter.getName());

						// Without script MODIFY permission, a scripted parameter is rejected if it
						// is new or if its code or library file differs from the stored one.
						if (sessionParameter.getParameterType() == ParameterType.SCRIPTED && !scriptParameterPermissions.contains(Permission.MODIFY) &&
								(originalParameter == null || !Objects.equals(originalParameter.getScriptCode(), sessionParameter.getScriptCode()) || !Objects.equals(originalParameter.getLibraryFileId(), sessionParameter.getLibraryFileId())))
						{
							return ExceptionUtils.toResponse("missingScriptsParameterPermission", new HashMap<String, String>()
										{
											{
												this.put("parameterName", sessionParameter.getName());
											}
										}, Response.Status.BAD_REQUEST);
						}
					}
				}

				originalWorkflow.setSessionParameters(configurationParameters);

				originalWorkflow.setOperationsXml(operationXml);
			}
			catch(final Exception ignored)
			{
				// The stored session parameters and XML are left unchanged.
			}
		}

		// The same id links the history entry and the audit event.
		final String auditEventId = UidUtils.getRandom();

		originalWorkflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());

		this.schedulerApplication.getWorkflowLibraryDao().updateWorkflow(originalWorkflow);
		if (workflowXmlModified)
		{
			// History is written whenever the XML differed, even if storing that XML failed above.
			this.schedulerApplication.getWorkflowLibraryDao().addWorkflowHistory(auditEventId, originalWorkflow.getId(),
					originalWorkflow.getOperationsXml());
		}

		final String workflowId = originalWorkflow.getId();

		// No audit event is written when no field changed.
		if (detailsList.size() > 0)
		{
			final String details = String.join("\n", detailsList);

			this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(auditEventId, workflowId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
					EventType.Type.WORKFLOW_MODIFIED, details, ResourceUtils.getRemoteIpAddresses(request)));
		}

		this.updateLibraryWorkflowUtilization(originalWorkflow);

		// The result is stripped before it is returned, while the webhook payload below is built
		// separately and keeps the XML, session parameters and icon.
		final Workflow result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflow);

		result.setOperationsXml(null);
		// Sanitize sensitive information
		result.setSessionParameters(null);
		result.setIcon(null);

		final Workflow eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflow);

		this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WORKFLOW_MODIFIED, eventResult, user.getName());

		// Reset cache of libraries and of workflows for the library.
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, originalWorkflow.getLibraryId());
		ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, originalWorkflow.getLibraryId());
		if (originalLibraryId != null)
		{
			ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, originalLibraryId);
			ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, originalLibraryId);
		}
		// Reset cache of workflow operations.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_OPERATIONS, originalWorkflow.getId());
		// Reset cache of workflow required session params.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, originalWorkflow.getId());
		// Reset cache of workflow icon.
		ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_ICON, originalWorkflow.getId());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}
	// endregion
}
