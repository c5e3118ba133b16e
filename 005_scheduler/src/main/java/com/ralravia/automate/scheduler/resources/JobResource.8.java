package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.scheduler.utils.allowedvalues.AllowedValueUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/jobs")
@Produces("application/json")
@Consumes("application/json")
public class JobResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private final SchedulerApplication schedulerApplication;

	private boolean shouldForceStaging(String type, BearerUser user, Set<Permission> jobPermissions, Set<Permission> objectPermissions) throws ResponseException {
		// Returns true when the job must be staged because the user may stage it but not submit
		// it.
		boolean forceStagingJob = false;

		// The user needs at least one of the two view permissions on the object.
		if (!objectPermissions.contains(Permission.VIEW) && !objectPermissions.contains(Permission.VIEW_LIMITED)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), objectPermissions);
			throw new ResponseException(ExceptionUtils.buildForbiddenResponse());
		}

		boolean jobHasSubmitJob = jobPermissions.contains(Permission.SUBMIT_JOB);
		boolean jobHasStageJob = jobPermissions.contains(Permission.STAGE_JOB);

		// A permission counts only when both the job and the user's object permissions include it.
		boolean matchesSubmitJob = jobHasSubmitJob && objectPermissions.contains(Permission.SUBMIT_JOB);
		boolean matchesStageJob = jobHasStageJob && objectPermissions.contains(Permission.STAGE_JOB);

		// If the user's permissions don't match submit job, the job has to be staged
		if (!matchesSubmitJob) {
			// User does not have submit job permissions on the object, so forcing staging is an option...
			forceStagingJob = true;

			// Staging can only be forced if the user's permissions also match stage job.
			if (!matchesStageJob) {
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), objectPermissions);

				// Determine an appropriate error message
				String errorResponseKey = "userDoesNotHave" + (jobHasStageJob ? "AddJob" : "StageJob") + "Permissions" + type;
				// The key is built from the job's permissions plus the type suffix; a job that has
				// STAGE_JOB uses the "AddJob" key.
				throw new ResponseException(ExceptionUtils.toResponse(errorResponseKey, Response.Status.BAD_REQUEST));
			}
		}

		return forceStagingJob;
	}

	/**
	 * Validates workflow session parameter values for a job, using the stage job scope for staged jobs and the submit
	 * job scope otherwise.
	 *
	 * @param user the user that triggered the job
	 * @param jobModel the job model containing session parameter values
	 * @throws ParameterException if the parameter values are invalid
	 */
	public void validateWorkflowSessionParameters(BearerUser user, JobModel jobModel) throws ParameterException
	{
		// Staged jobs take allowed values from the stage-job scope, and all other jobs from the
		// submit-job scope.
		Permission allowedValuesScopePermission;
		if (jobModel.getInStaging()) {
			allowedValuesScopePermission = Permission.STAGE_JOB;
		} else {
			allowedValuesScopePermission = Permission.SUBMIT_JOB;
		}
		validateWorkflowSessionParameters(user, jobModel, allowedValuesScopePermission);
	}

	/**
	 * Validates workflow session parameter values for a job.
	 *
	 * @param user the user that triggered the job
	 * @param originalJobModel the job model containing session parameter values
	 * @param allowedValuesScopePermission the allowed values scope permission under which to get parameter allowed values
	 * @throws ParameterException if the parameter values are invalid
	 */
	public void validateWorkflowSessionParameters(BearerUser user, JobModel originalJobModel, Permission allowedValuesScopePermission) throws ParameterException
	{
		// Get session parameters
		List<Parameter> sessionParameterModels = originalJobModel.getSessionParameters();
		validateWorkflowSessionParameters(user, originalJobModel, sessionParameterModels, allowedValuesScopePermission);

		// Update session parameters
		originalJobModel.setSessionParameters(sessionParameterModels);
	}

	private void validateWorkflowSessionParameters(BearerUser user, JobModel originalJobModel, List<Parameter> sessionParameterModels, Permission allowedValuesScopePermission) throws ParameterException
	{
		// Keeps the parameter names in insertion order, job session parameters first.
		LinkedHashMap<String, String> parameterNameValueMap = new LinkedHashMap<>();

		for (Parameter parameterModel : sessionParameterModels) {
			// Sensitive values are masked before being passed to the allowed-values lookup, so
			// their real values never reach it.
			String parameterValue = parameterModel.isSensitive() ? com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE : parameterModel.getValue();
			parameterNameValueMap.put(parameterModel.getName(), parameterValue);
		}

		// Ensure that the missing session parameters from the job are set based on the workflow session parameters.
		List<Parameter> configurationParameterModels = schedulerApplication.getLibraryResource().getLibraryWorkflow(originalJobModel.getLibraryWorkflowId()).getSessionParameters();

		for (Parameter configurationParameterModel : configurationParameterModels) {
			// A job value wins over the workflow default; the workflow value is only used for
			// names the job does not supply.
			if (!parameterNameValueMap.containsKey(configurationParameterModel.getName())) {
				parameterNameValueMap.put(configurationParameterModel.getName(), configurationParameterModel.getValue());
			}
		}

		Map<String, List<AllowedValueItem>> allowedParameterValueItems = AllowedValueUtils.getInstance(schedulerApplication).getAllowedSessionParameterValueItems(
				user,
				originalJobModel.getMatterId(),
				originalJobModel.getLibraryWorkflowId(),
				configurationParameterModels,
				parameterNameValueMap,
				allowedValuesScopePermission,
				true);

		// === Validate session parameters and ensure allowed values contain parameter ===
		Map<String, Parameter> sessionParameterModelsMap = new HashMap<>();
		Parameters sessionParameters = new Parameters();
		for (Parameter sessionParameterModel : sessionParameterModels) {
			// Duplicate names keep the last model, and validation then sees only that one.
			sessionParameterModelsMap.put(sessionParameterModel.getName(), sessionParameterModel);
			sessionParameters.put(new StaticParameter(sessionParameterModel));
		}

		StringBuilder errorMessages = new StringBuilder();
		for (Parameter configurationParameterModel : configurationParameterModels) {
			Parameter sessionParameterModel = sessionParameterModelsMap.get(configurationParameterModel.getName());

			// Skip parameters without a session value and separators.
			if (sessionParameterModel == null || sessionParameterModel.getParameterType() == ParameterType.SEPARATOR) {
				continue;
			}

			// Copy validation-related fields from the workflow parameter.
			com.ralravia.automate.utils.workflow.Parameter configurationParameter = new StaticParameter(configurationParameterModel);

			// The display condition comes from the job's parameter, so whether a value is
			// displayable depends on this job's values rather than the workflow defaults.
			configurationParameter.setDisplayCondition(sessionParameterModel.getDisplayCondition());

			// These fields are overwritten from the workflow, so a job cannot loosen its own
			// regex, allowed values, repositories or extensions.
			sessionParameterModel.setDescription(configurationParameterModel.getDescription());
			sessionParameterModel.setRegex(configurationParameterModel.getRegex());
			sessionParameterModel.setAllowedValuesMatchBy(configurationParameterModel.getAllowedValuesMatchBy());
			sessionParameterModel.setAllowedValues(configurationParameterModel.getAllowedValues());
			sessionParameterModel.setAllowedDataRepositoryIds(configurationParameter.getAllowedDataRepositoryIds());
			sessionParameterModel.setAllowedFileExtensions(configurationParameter.getAllowedFileExtensions());

			// The key is decrypted once per checked parameter; it stays null when the job has no
			// key id, and sensitive values are then validated as stored.
			SymmetricKey symmetricKey = null;
			if (originalJobModel.getSessionParametersKeyId() != null) {
				symmetricKey = schedulerApplication.getAesEncryptor().decryptKey(originalJobModel.getSessionParametersKeyId(), 256);
			}

			// Parameters that are hidden by their display condition are skipped entirely,
			// including the repository, extension and allowed-value checks.
			if (sessionParameterModel.getDisplayCondition().getDisplayable()) {
				try {
					// Get the value for comparison.
					String parameterValue = sessionParameterModel.getValue();

					// Dataset parameters that follow the triggering dataset are not validated here.
					if (sessionParameterModel.isDataSet() && "SAME_AS_TRIGGERING_DATASET".equals(parameterValue)) {
						// Inside the try, this continue skips every remaining check for the
						// parameter, including regex and allowed values.
						continue;
					}

					// Server file and folder values must lie within an allowed data repository.
					if (sessionParameterModel.isServerFile() || sessionParameterModel.isServerFolder()) {
						// A value made only of whitespace counts as missing.
						if (parameterValue == null || parameterValue.trim().length() == 0) {
							throw new IllegalArgumentException(iu.getString("JobResource.ParameterValueMissing"));
						}

						if (sessionParameterModel.isServerFile()) {
							Set<String> allowedFileExtensions = sessionParameterModel.getAllowedFileExtensions();

							if (allowedFileExtensions != null && allowedFileExtensions.size() > 0) {
								String fileExtension = FileUtils.getFileExtension(parameterValue);
								if (!allowedFileExtensions.contains(fileExtension)) {
									throw new IllegalArgumentException(iu.getString("JobResource.ParameterValueFileExtensionNotAllowed"));
								}
							}
						}

						String dataRepositoryId = sessionParameterModel.getDataRepositoryId();
						Set<String> allowedDataRepositoryIds = sessionParameterModel.getAllowedDataRepositoryIds();

						// An empty or null allowed set places no restriction on the repository,
						// and the same applies to file extensions above.
						if (allowedDataRepositoryIds != null && allowedDataRepositoryIds.size() > 0) {
							if (!allowedDataRepositoryIds.contains(dataRepositoryId)) {
								throw new IllegalArgumentException(iu.getString("JobResource.ParameterDataRepositoryNotAllowed"));
							}
						}

						// If the above checks were successful, then we try to obtain the data repository.
						DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);

						// Even with no allowed-repository restriction, the repository must exist
						// and contain the path.
						if (dataRepository == null) {
							throw new IllegalArgumentException(iu.getString("JobResource.ParameterDataRepositoryNotFound"));
						} else {
							// Ensure the value belongs to the data repository
							if (!dataRepository.containsPath(parameterValue)) {
								throw new IllegalArgumentException(iu.getString("JobResource.ParameterValueDoesntBelongToDataRepository"));
							}
						}
					}

					// Handle sensitive parameters.
					if (sessionParameterModel.isSensitive() && symmetricKey != null) {
						// Only the value passed to the regex check is decrypted; the multi-value
						// and single-value allowed-value checks below still compare the stored
						// value.
						parameterValue = schedulerApplication.getAesEncryptor().decrypt(sessionParameterModel.getName(), symmetricKey, sessionParameterModel.getValue());
					}

					// Validate in accordance with the configuration model
					configurationParameter.checkIfValueIsValid(parameterValue, schedulerApplication.getConfiguration().getRegexTimeout());

					// Ensures it is valid with the allowed values if it has any (namely drop down options)
					List<AllowedValueItem> allowedValueItems = allowedParameterValueItems.get(sessionParameterModel.getName());
					// A parameter with no entry in the allowed-values map skips this check, and
					// any value is accepted.
					if (allowedValueItems != null) {

						if (sessionParameterModel.getMultiValue()) {

							String[] multiValues = null;
							try {
								// Derive the array of expected values from the serialized JSON in the parameter value.
								multiValues = SerializationUtils.fromJson(sessionParameterModel.getValue(), String[].class);
							} catch (Exception e) {
								// A malformed JSON value is only logged; the null result is then
								// rejected below as an invalid value.
								LOGGER.error("Unable to deserialize multi-select value", e);
							}

							// A multi-value parameter needs at least one value.
							if (multiValues == null || multiValues.length == 0) {
								throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
							}

							// Each value must be one of the allowed values.
							for (String multiValue : multiValues) {
								// For example, a value of ["a","b"] passes only if both "a" and
								// "b" appear among the allowed items.
								if (allowedValueItems.stream().noneMatch(item -> item.getValue().equals(multiValue))) {
									throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
								}
							}
						} else {
							// Ensures that the user has access to the third party by checking if they are signed in.
							if (sessionParameterModel.isThirdPartyServiceParameter() && sessionParameterModel.getValue() != null) {
								ThirdPartyServiceSession session = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSessionOrNull(sessionParameterModel.getValue(), user.getId(), true);

								// Services with no authentication method, or with NONE, never
								// require sign-in.
								if (session != null && !session.getSignedIn() && session.getService().getAuthenticationMethod() != null &&
										session.getService().getAuthenticationMethod() != ThirdPartyAuthenticationMethod.NONE) {
									throw new IllegalArgumentException(iu.getFormattedString("JobResource.ThirdPartyNotSignedIn", session.getService().getPrintableServiceType()));
								}
							}

							// Check if the parameter value is valid.
							if (allowedValueItems.stream().noneMatch(item -> item.getValue().equals(sessionParameterModel.getValue()))) {
								throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
							}
						}
					}
				} catch (IllegalArgumentException e) {
					LOGGER.error("Invalid parameter " + sessionParameterModel.getFriendlyNameAndName(), e);

					// All invalid parameters are collected and reported together, one per line,
					// instead of stopping at the first failure.
					if (errorMessages.length() > 0) {
						errorMessages.append("\n");
					}

					errorMessages.append(
							iu.getFormattedString(
									"JobResource.IllegalConfigurationParameter",
									configurationParameterModel.getFriendlyNameAndName(),
									e.getLocalizedMessage()));
				}

			}
		}

		// Thrown only after every parameter has been checked, so the caller sees the full list of
		// problems in one exception.
		if (errorMessages.length() > 0) {
			throw new ParameterException(errorMessages.toString());
		}
	}
}
