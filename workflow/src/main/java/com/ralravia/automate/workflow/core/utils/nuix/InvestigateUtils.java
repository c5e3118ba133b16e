package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.investigate.Group;
import com.ralravia.automate.workflow.core.utils.investigate.InvestigateServiceRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class allows to remotely interact with Nuix Investigate.
 **/
public class InvestigateUtils {
    // Logging
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(InvestigateUtils.class);
    // Internationalization
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    // Investigate service
    private InvestigateServiceRestClient investigateServiceClient;
    // Operation
    private Operation operation;
    // Execution context
    private ExecutionContext executionContext;

    /**
     * Constructor.
     * @param executionContext Nuix workflow execution context.
     * @param operation Nuix workflow operation.
     * @throws IOException If something went wrong configuring the Investigate client.
     */
    public InvestigateUtils(ExecutionContext executionContext, Operation operation) throws IOException {
        this.executionContext = executionContext;
        this.operation = operation;

        // Both fields must be assigned before this call, because client setup reads the execution
        // context and the operation.
        initializeInvestigateServiceClient();
    }

    /**
     * Initiates the Investigate service client, via Scheduler service REST API.
     * @throws IOException If the investigate service ID parameter is not set, or if something went wrong
     * configuring the Scheduler client.
     */
    protected void initializeInvestigateServiceClient() throws IOException {
        // Get investigate service ID and throw an exception if not set
        String investigateServiceId;
        try {
            // The service ID is required; a ParameterException here is turned into an IOException
            // carrying the localized missing-service message, and no client is created.
            investigateServiceId = executionContext.evalParametersIfSet("{investigate_service_id}",
                                                                        operation);
        } catch (ParameterException e) {
            LOGGER.error("Cannot evaluate Investigate parameter", e);
            throw new IOException(iu.getString("InvestigateService.Error.MissingInvestigateService"));
        }

        // Configure Investigate service REST client
        try {
            // Get Scheduler connection configuration
            String schedulerUrl = executionContext.evalParametersIfSet(
                "{scheduler_url}",
                operation).trim();
            // The bearer token comes from a protected parameter, which is evaluated without the
            // operation, unlike the other parameters here.
            String bearerToken = executionContext.evalProtectedParameter(
                "{job_bearer_token_protected}").trim();
            // The fingerprint set stays empty when no custom Scheduler certificate fingerprint is
            // configured; that case is only logged, not treated as an error.
            Set<String> whitelistedCertFingerprints = new HashSet<>();
            try {
                whitelistedCertFingerprints.add(executionContext.evalParametersIfSet(
                    "{scheduler_cert_fingerprint}",
                    operation).trim());
            } catch (ParameterException e) {
                LOGGER.info("Not using custom Scheduler cert fingerprint", e);
            }

            // Create client without reattempts if the first attempt fails
            investigateServiceClient = new InvestigateServiceRestClient(investigateServiceId,
                                                                        schedulerUrl,
                                                                        bearerToken,
                                                                        whitelistedCertFingerprints);
            // Reattempts are turned off, so a failed request surfaces at once as an exception from
            // the calling method instead of being retried.
            investigateServiceClient.setReattemptEnabled(false);
            investigateServiceClient.setOperation(operation);
        } catch (GeneralSecurityException | ParameterException e) {
            // Security and parameter failures during setup are both rethrown as IOException, so
            // callers need to handle only one exception type.
            LOGGER.error("Cannot setup Investigate service", e);
            throw new IOException(
                iu.getFormattedString("InvestigateService.Error.GenericError",
                    ExceptionUtils.getExceptionPrintableMessage(e, false)));
        }
    }

    /**
     * Gets the Investigate groups.
     * @return A list of Investigate groups.
     * @throws IOException If something went wrong trying to get the groups.
     */
    public List<Group> getGroups() throws IOException {
        try {
            LOGGER.info("Getting Investigate groups");
            // Any exception from the REST client, checked or not, is logged and rethrown as an
            // IOException with the localized API error message.
            return investigateServiceClient.getGroups();
        } catch (Exception e) {
            LOGGER.error("Error getting Investigate groups", e);
            throw new IOException(iu.getFormattedString(
                "InvestigateService.Error.ApiError",
                ExceptionUtils.getExceptionPrintableMessage(e, false)));
        }
    }

    /**
     * Adds an Investigate group to an Investigate case.
     * @param groupId Investigate group ID.
     * @param caseGuid Nuix Investigate case GUID.
     * @throws IOException If something went wrong trying to add the group to the case.
     */
    public void addGroupToCase(Integer groupId, String caseGuid) throws IOException {
        try {
            LOGGER.info("Adding Investigate group " + groupId + " to " + caseGuid);
            // Failures are wrapped the same way as in getGroups, using the same API error message
            // key.
            investigateServiceClient.addGroupToCase(groupId, caseGuid);
        } catch (Exception e) {
            LOGGER.error("Error getting Investigate groups", e);
            throw new IOException(iu.getFormattedString(
                "InvestigateService.Error.ApiError",
                ExceptionUtils.getExceptionPrintableMessage(e, false)));
        }
    }
}
