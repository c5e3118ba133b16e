/*
 * Enables Nuix cases for shared access by calling a Derby Control Service through the scheduler.
 * The constructor builds the client from job parameters. If a parameter or security error occurs,
 * the client stays null and both public methods leave the case untouched. prepareExistingCase
 * works from a case folder and sends each subcase of a compound case, or the case itself, through
 * callDerbyControlOnSimpleCase. reopenCreatedCase takes an open simple case, closes it, calls the
 * service and opens it again. Service failures become operation warnings rather than exceptions.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.derbycontrol.DerbyControlCaseInfo;
import com.ralravia.automate.workflow.core.utils.derbycontrol.DerbyControlServiceRestClient;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuix.Case;
import nuix.CaseFactory;

public class DerbyControlUtils {	

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DerbyControlUtils.class);
	/**
	 * Looks up localized log and warning texts from the WorkflowText bundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Null when setup failed; both public methods check it before doing anything.
     */
    private DerbyControlServiceRestClient derbyControlServiceClient;

	private Operation operation;
	private ExecutionContext executionContext;

	public DerbyControlUtils(ExecutionContext executionContext, Operation operation) {

		this.executionContext = executionContext;
		this.operation = operation;

		initializeDerbyControlServiceClient();
	}

	protected void initializeDerbyControlServiceClient() {

		try {

			String derbyControlServiceId = executionContext.evalParametersIfSet("{derby_control_service_id}", operation);

			String schedulerUrl = executionContext.evalParametersIfSet("{scheduler_url}", operation).trim();

			String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();

			Set<String> whitelistedCertFingerprints = new HashSet<>();
			// The fingerprint is optional: a ParameterException is only logged and the set stays
			// empty.
			try {
				whitelistedCertFingerprints.add((executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", operation).trim()));
			} catch (ParameterException e) {
				LOGGER.info("Not using custom Scheduler cert fingerprint", e);
			}

			derbyControlServiceClient = new DerbyControlServiceRestClient(derbyControlServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
			derbyControlServiceClient.setReattemptEnabled(false);
			derbyControlServiceClient.setOperation(operation);

		} catch (GeneralSecurityException | ParameterException e) {
			LOGGER.info("Not using Derby Control Service, " + ExceptionUtils.getExceptionPrintableMessage(e, false));
		}

	}

	/**
	 * Returns false without calling the service when the Nuix version is below Version(100, 0,
	 * ""), and true after a successful call. Throws IOException for a missing GUID or for any
	 * service failure.
	 */
	private boolean callDerbyControlOnSimpleCase(String location) throws IOException {

		LOGGER.info("Handling simple case at " + location);

		// Need to get case guid from Nuix
            
		String caseGuid = NuixCaseUtils.getNuixCaseGuid(location);

		if (executionContext.nuixVersion.compareTo(new Version(100, 0, "")) < 0) { 
			operation.addExecutionLog(iu.getFormattedString("UseCaseOperation.Warning.SkipDerbyControlService", executionContext.nuixVersion));
			return false;
		} else {

			if (caseGuid == null) {
				LOGGER.info("Skipping Derby Control Service because case GUID cannot be extracted");
				throw new IOException("Cannot detect case GUID");
			}

			try {
				DerbyControlCaseInfo derbyControlCaseInfo = new DerbyControlCaseInfo(caseGuid,location);
				derbyControlServiceClient.callDerbyControlService(derbyControlCaseInfo);
			} catch (Exception e) {
				LOGGER.error("Cannot warm-up Derby Control Service", e);
				throw(new IOException(e));
			}
		}

		return true;
	}

	public void prepareExistingCase(String location) {

		// only used for existing cases

		if(derbyControlServiceClient != null) {

			CaseType caseType = NuixCaseUtils.getNuixCaseType(location);
			if (caseType == null) {
				LOGGER.warn("Cannot prepare case because case type cannot be determined");
			}
			else
			{
				boolean success = false;

				// Only COMPOUND is split into subcases; SIMPLE and ELASTIC both go through the
				// simple-case path.
				if(caseType.equals(CaseType.COMPOUND))
				{
					LOGGER.info("Handling compound case");
					List<Path> subCases = NuixCaseUtils.getNuixSubCasePaths(location);

					LOGGER.info("Detected " + subCases.size() + " subcases");
					// success starts true and is ANDed with each subcase, so results true then
					// false give false. A compound case with no subcases stays true and still logs
					// the access message.
					success = true;
                    for (Path subCase : subCases) {
						boolean subcaseSuccess = false;
						// A failing subcase adds a warning and the loop continues with the
						// remaining subcases.
						try {
							subcaseSuccess = callDerbyControlOnSimpleCase(subCase.toString());
						} catch (IOException e) {
							operation.addWarning(iu.getFormattedString("UseCaseOperation.Warning.CannotUseDerbyControlServiceException", ExceptionUtils.getExceptionPrintableMessage(e)));
						}
						success = success && subcaseSuccess;
					}
				} else {
					try {
						success = callDerbyControlOnSimpleCase(location);
					} catch (IOException e) {
						operation.addWarning(iu.getFormattedString("UseCaseOperation.Warning.CannotUseDerbyControlServiceException", ExceptionUtils.getExceptionPrintableMessage(e)));
					}
				}
				if (success) {
					operation.addExecutionLog(iu.getString("UseCaseOperation.Log.CaseEnabledForSimultaneousAccess"));
				}
			}
		}
	}

	public Case reopenCreatedCase(Case nuixCase, CaseFactory caseFactory) throws IOException {

		if(derbyControlServiceClient != null ) {

			Path nuixCasePath = Paths.get(nuixCase.getLocation().getPath());

			if (nuixCase.isCompound()) {
				LOGGER.info("Skipping Derby Control Service because case is compound");
				return nuixCase;

			} else {
				// Close case, call Derby Control Service
			LOGGER.info("Closing case ...");
			// The case info is built before close because it reads the GUID and location from the
			// open case.
			DerbyControlCaseInfo derbyControlCaseInfo = new DerbyControlCaseInfo(nuixCase.getGuid(), nuixCase.getLocation().toString());
			nuixCase.close();

				try {
					LOGGER.info("Calling Derby Control Service ...");
					derbyControlServiceClient.callDerbyControlService(derbyControlCaseInfo);
					operation.addExecutionLog(iu.getString("UseCaseOperation.Log.CaseEnabledForSimultaneousAccess"));
				} catch (Exception e) {
					LOGGER.error("Cannot warm-up Derby Control Service", e);
					operation.addWarning(iu.getString("UseCaseOperation.Warning.CannotUseDerbyControlService"));
				}

				LOGGER.info("Re-opening case ...");
				// The case is reopened whether or not the service call worked, and callers must
				// use the returned Case because the one passed in has been closed.
				nuixCase = caseFactory.open(nuixCasePath.toString());
				return nuixCase;
			}


		} else {
			return nuixCase;
		}
	}
}
