/*
 * Runs the notification step on its own thread, sending one email when email is enabled. SMTP
 * settings come either from a configured third-party service, looked up in the map given through
 * setThirdPartyServices, or from the step's own fields after placeholder evaluation. Recipients,
 * subject and body are then evaluated and the optional workflow log, last report and extra files
 * are gathered. The mail goes through a REST client in the service case and through EmailUtils
 * otherwise. Failures become warnings rather than errors, and the thread ends by marking the step
 * stopped or finished, while getPercentageComplete clamps the progress it reports.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.EmailUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.internal.smtp.EmailModel;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.utils.smtp.SmtpRestClient;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class NotifyOperationImplementation extends NotifyOperation implements ThirdPartyServiceOperation {

    /**
     * Logs under NotifyOperation's class rather than this subclass.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotifyOperation.class);
    /**
     * Runtime-only state marked transient so standard serialization of the operation skips it.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;
    private transient SmtpService smtpService;
    private transient SmtpRestClient client;

    public transient Semaphore interractiveWindowClosed;
    /**
     * Written by the worker thread and read by getPercentageComplete.
     */
    private transient double percentageComplete = 0;

    /**
     * Verifies the service settings first, then resolves the service and copies its connection
     * values over the form fields. When the evaluated id matches no service it throws
     * IllegalStateException, which the worker thread turns into a warning.
     */
    private void initializeSmtpClient() throws ParameterException, GeneralSecurityException {
        ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(), SmtpService.class.getSimpleName(), ParameterType.SMTP_SERVICE);
        // The id is evaluated before the lookup, so a placeholder such as the default
        // smtp_service_id becomes the actual map key.
        this.smtpServiceId = this.executionContext.evalParameters(this.smtpServiceId, this);
        if(this.thirdPartyServices != null && this.thirdPartyServices.get(this.smtpServiceId) != null) {
            this.smtpService = (SmtpService)this.thirdPartyServices.get(this.smtpServiceId);
            this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.SmtpService", this.smtpService.getName()));
            // Scheduler URL and the job's bearer token are passed to the REST client that sends
            // the mail.
            String schedulerUrl = this.executionContext.evalParametersIfSet("{scheduler_url}", this).trim();
            String bearerToken = this.executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();
            // Fingerprints are the union of the service's list and the scheduler's fingerprint; a
            // failure while copying the service list is logged and the step continues.
            Set<String> whitelistedCertFingerprints = new HashSet<>();
            if(this.smtpService.getWhitelistedCertFingerprints() != null) {
                try {
                    whitelistedCertFingerprints.addAll(this.smtpService.getWhitelistedCertFingerprints());
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }
            // If the scheduler fingerprint parameter cannot be evaluated, the step logs at info
            // level and continues without it.
            try {
                whitelistedCertFingerprints.add(this.executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim());
            } catch (ParameterException e) {
                LOGGER.info("Not using custom Scheduler cert fingerprint", e);
            }

            this.client = new SmtpRestClient(this.smtpServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
            // Username-password and OIDC authorization-code methods count as authenticated and
            // every other method does not; on this path the flag only affects the SMTP options
            // line in the execution log.
            if(this.smtpService.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.USERNAME_PASSWORD || this.smtpService.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE) {
                this.smtpAuthentication = true;
            } else {
                this.smtpAuthentication = false;
            }
            this.emailSmtpServer = this.smtpService.getHost();
            // Example: a service with a null port leaves the form port, such as the default 25, in
            // place.
            this.emailSmtpPort = this.smtpService.getPort() != null ? this.smtpService.getPort() : this.emailSmtpPort;
            this.emailFrom = this.smtpService.getFrom();
            // A null TLS setting from the service counts as false.
            this.emailTLS = Boolean.TRUE.equals(this.smtpService.getTls());
        } else {
            throw new IllegalStateException(iu.getFormattedString("NotifyOperation.Error.MissingSmtpService", this.smtpServiceId));
        }
    }

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");
        NotifyOperationImplementation currentOperation = this;
        // All sending runs on this thread, so startTriggered returns at once and callers track
        // progress through the execution state.
        this.startTriggerThread = new Thread(() -> {
            try {
                // With email off, the thread goes straight to progress and finishing.
                if (this.email) {
                    if (this.useSmtpService) {
                        this.initializeSmtpClient();
                    } else {
                        // The hand-typed path evaluates placeholders in server, sender and
                        // username; the port and TLS values are used as typed.
                        this.emailSmtpServer = this.executionContext.evalParameters(this.emailSmtpServer, this);
                        this.emailFrom = this.executionContext.evalParameters(this.emailFrom, this);
                        this.smtpUsername = this.executionContext.evalParameters(this.smtpUsername, this);
                        this.smtpPassword = this.executionContext.evalProtectedParameter(this.smtpPassword);
                    }

                    this.emailTo = this.executionContext.evalParameters(this.emailTo, this);
                    this.emailCc = this.executionContext.evalParameters(this.emailCc, this);
                    this.emailBcc = this.executionContext.evalParameters(this.emailBcc, this);

                    // On a failed evaluation the warning is recorded and the unevaluated subject
                    // template is sent.
                    try {
                        this.emailSubject = this.executionContext.evalParameters(this.emailSubject, this, true);
                    } catch (ParameterException e) {
                        this.addWarning(e.getLocalizedMessage());
                    }

                    // Collapses a doubled word left by placeholder substitution, turning "Case
                    // Case Alpha" into "Case Alpha"; the body gets the same treatment below.
                    this.emailSubject = this.emailSubject.replace("Case Case", "Case");

                    // Catches Throwable, so any failure while building the body leaves the
                    // template text in place and adds only a warning.
                    try {
                        this.emailMessage = this.executionContext.evalParameters(this.emailMessage, currentOperation, true);
                    } catch (Throwable e) {
                        this.addWarning(e.getLocalizedMessage());
                    }

                    this.emailMessage = this.emailMessage.replace("Case Case", "Case");

                    this.addExecutionLog(iu.getString("NotifyOperation.Log.EmailNotification"));
                    this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailServer", this.emailSmtpServer, this.emailSmtpPort));
                    // Example: TLS on and authentication off logs "TLS"; both on logs "TLS,
                    // Authenticated"; both off logs no options line.
                    if (this.emailTLS || this.smtpAuthentication) {
                        List<String> smtpOptions = new ArrayList<>();
                        if (this.emailTLS) {
                            smtpOptions.add("TLS");
                        }

                        if (this.smtpAuthentication) {
                            smtpOptions.add("Authenticated");
                        }

                        this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.SMTPOptions", String.join(", ", smtpOptions)));
                    }

                    this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailFrom", this.emailFrom));
                    this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailTo", this.emailTo));
                    if (!FormattingUtils.isTextEmpty(this.emailCc)) {
                        this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailCc", this.emailCc));
                    }
                    if (!FormattingUtils.isTextEmpty(this.emailBcc)) {
                        this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailBcc", this.emailBcc));
                    }
                    this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailSubject", this.emailSubject));
                    // Holds the evaluated log text, not a path; it stays null when the log is not
                    // attached.
                    String workflowLog = null;
                    if (this.attachWorkflowLog) {
                        this.addExecutionLog(iu.getString("NotifyOperation.Log.AttachWorkflowLogToEmail"));
                        workflowLog = this.executionContext.evalParameters("{workflow_log}", currentOperation, true);
                    }

                    String reportFilePath = null;
                    if (this.attachReport) {
                        this.addExecutionLog(iu.getString("NotifyOperation.Log.AttachReportToEmail"));

                        // If no reporting step has run, evaluation throws and the path stays null;
                        // if the file is missing, a warning is added and the path is reset to
                        // null.
                        try {
                            reportFilePath = this.executionContext.evalParameters("{last_report_file}", this);
                            File reportFile = new File(reportFilePath);
                            if (!reportFile.exists()) {
                                this.addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotAttachReportBecauseFileDoesNotExist", reportFilePath));
                                reportFilePath = null;
                            }
                        } catch (ParameterException e) {
                            this.addWarning(iu.getString("NotifyOperation.Warning.CannotAttachNoReportingOperationExecuted"));
                        }
                    }

                    // A LinkedHashSet drops repeated paths and keeps the first-seen order.
                    LinkedHashSet<String> attachments = new LinkedHashSet<>();
                    for (Object[] attachment : this.additionalAttachments) {
                        String attachmentName = (String) attachment[0];
                        if (attachmentName == null || attachmentName.trim().length() <= 0) {
                            continue;
                        }
                        // Each path is evaluated before its existence check, and a missing file
                        // adds a warning but does not stop the send.
                        attachmentName = this.executionContext.evalParameters(attachmentName, this);
                        if (Files.exists(Paths.get(attachmentName))) {
                            this.addExecutionLog(iu.getFormattedString("NotifyOperation.Log.AttachFile", attachmentName));
                            attachments.add(attachmentName);
                        } else {
                            this.addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotAttachFileBecauseFileDoesNotExist", attachmentName));
                        }
                    }

                    try {
                        // The service path bundles everything into one request for the REST
                        // client; the direct path builds the SMTP connection itself and adds
                        // credentials only when authentication is on.
                        if (this.useSmtpService) {
                            SmtpEmail emailModel = new SmtpEmail();
                            emailModel.setFrom(this.emailFrom);
                            emailModel.setTo(this.emailTo);
                            emailModel.setCc(this.emailCc);
                            emailModel.setBcc(this.emailBcc);
                            emailModel.setSubject(this.emailSubject);
                            emailModel.setMessage(this.emailMessage);
                            emailModel.setAdditionalAttachments(attachments);
                            emailModel.setReportFilePath(reportFilePath);
                            emailModel.setWorkflowLog(workflowLog);
                            emailModel.setHtmlFormat(this.emailMessageIsHtml);
                            this.client.sendEmail(emailModel);
                        } else {
                            EmailModel emailModel = new EmailModel(this.emailSmtpServer, this.emailSmtpPort, this.emailMessageIsHtml, this.emailTLS);
                            if (this.smtpAuthentication) {
                                emailModel.setSmtpUser(this.smtpUsername, this.smtpPassword);
                            }
                            emailModel.setParticipants(this.emailFrom, this.emailTo, this.emailCc, this.emailBcc);
                            emailModel.setMessage(this.emailSubject, this.emailMessage);
                            emailModel.setAdditionalMessages(attachments, reportFilePath, workflowLog);
                            EmailUtils.sendEmail(emailModel);
                        }
                    } catch (Exception e) {
                        // Send failures become a warning, and the thread still goes on to mark the
                        // step finished.
                        LOGGER.warn("Cannot send email", e);
                        this.addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotSendEmail", e.getLocalizedMessage()));
                    }
                }

                // Progress is set to half whether or not an email was sent.
                this.percentageComplete = 0.5D;
                // A stop request is honoured only here, after sending; returning skips
                // trackFinished, so the step ends as stopped.
                if (this.executionState == ExecutionState.STOPPING) {
                    this.trackStopped();
                    return;
                }
            } catch (Throwable e) {
                // Any other failure, including a missing service, becomes a warning and falls
                // through to trackFinished.
                LOGGER.error("Error execution operation", e);
                this.addWarning(iu.getFormattedString("NotifyOperation.Warning.ErrorExecutionOperation", e.getLocalizedMessage()));
            }

            this.trackFinished();
        });
        this.startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        this.startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Until FINISHED the value is capped at 0.9999, and once started it is at least 0.0001;
        // for example, 0 while running reports 0.0001 and 0.5 reports 0.5, while NOT_STARTED
        // reports 0.
        double result = this.percentageComplete;
        if (this.executionState != ExecutionState.FINISHED) {
            result = Math.min(result, 0.9999D);
        }

        if (this.executionState != ExecutionState.NOT_STARTED) {
            result = Math.max(result, 1.0E-4D);
        }

        return result;
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}
