/*
 * Runs the transcription by reusing the OCR-images pipeline it extends, but with a GenAI-backed
 * OcrUtils in place of a local OCR engine. The services map must be injected through
 * setThirdPartyServices before initializeOcrUtils runs. That method then resolves the service id
 * parameter, picks the matching GenAiService, checks its credentials, and builds the GenAiHelper
 * and GenAiOcrUtils. Both later overrides depend on state set there: evalEffectiveWorkers reads
 * the service's thread count, and logConsumption reads token totals from the helper, so it needs
 * initializeOcrUtils to have completed first. getPrerequisites also requires a
 * connection-configure operation to appear earlier in the same workflow.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.ocr.Consumption;
import com.ralravia.automate.workflow.core.utils.ocr.GenAiConsumption;
import com.ralravia.automate.workflow.core.utils.ocr.GenAiOcrUtils;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenAiTranscribeFilesOperationImplementation extends OcrImagesOperationImplementation implements ThirdPartyServiceOperation {
    /**
     * Keyed by service id and filled only through setThirdPartyServices. If it is still null, or
     * lacks the resolved id, initializeOcrUtils throws a missing-service error.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;
    public String contextPrompt;
    public String transcriptionPrompt;
    public boolean temperatureEnabled;
    public double temperature;
    public boolean maxTokensEnabled;
    public int maxTokens;

    /**
     * Both are set only by a successful initializeOcrUtils. Until then they stay null, and
     * evalEffectiveWorkers falls back to one worker.
     */
    private transient GenAiHelper genAiHelper;
    private transient GenAiService genAiService;

    @Override
    public String getOperationName() {
        return iu.getString("GenAiTranscribeFilesOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.GEN_AI_TRANSCRIBE_FILES;
    }

    @Override
    public Activity getActivity() {
        return Activity.AI;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.TRANSCRIBE;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // Trimming first means a path made only of spaces is reported as missing, just like an
        // empty one.
        if (sourceImagesFolder.trim().length() == 0) {
            prerequisites.add(iu.getString("NativeOcrImagesOperation.Prerequisites.SourceImagesFolderMustBeSpecified"));
        }
        if (destinationTextFolder.trim().length() == 0) {
            prerequisites.add(iu.getString("NativeOcrImagesOperation.Prerequisites.DestinationTextFolderMustBeSpecified"));
        }
        // Walks the workflow in order and stops at either the first configure operation or this
        // operation, whichever comes first, comparing by identity. For example, [Configure,
        // Transcribe] passes, but [Transcribe, Configure] adds the missing-configure prerequisite.
        boolean detectedConfigure = false;
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if (o instanceof GenAiConfigureConnectionOperation) {
                detectedConfigure = true;
                break;
            } else if (o == this) {
                // A configure operation must come before this one
                break;
            }
        }
        if (!detectedConfigure) {
            prerequisites.add(iu.getString("GenAiPromptOnDocumentsOperation.Prerequisites.MissingConfigureOperation"));
        }
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }

    @Override
    protected OcrUtils initializeOcrUtils() throws IOException {
        String genAiServiceId = null;
        try {
            // The service id comes from evaluating a workflow parameter. A ParameterException is
            // wrapped in an IOException to fit the method's signature.
            genAiServiceId = executionContext.evalParameters("{wfn_gen_ai_service_id}", this);
        } catch (ParameterException e) {
            throw new IOException(e);
        }
        if (thirdPartyServices != null && thirdPartyServices.get(genAiServiceId) != null) {
            genAiService = (GenAiService) thirdPartyServices.get(genAiServiceId);
            GenAiUserCredential userCredential = (GenAiUserCredential) genAiService.getUserCredential();
            // Fails before any request is sent when the service needs authentication but has no
            // credential attached.
            if (genAiService.getAuthenticationRequired() && userCredential == null) {
                throw new IllegalStateException(iu.getString("GenAiConfigureConnectionOperation.Exception.MissingCredentials"));
            }
            genAiHelper = new GenAiHelper(genAiService);
            // Temporary OCR files go under an OCRTemp folder inside the destination path, and the
            // prompts and sampling options are passed straight through to GenAiOcrUtils.
            return new GenAiOcrUtils(executionContext, this, destinationPath.resolve("OCRTemp"), contextPrompt, transcriptionPrompt, genAiHelper, temperatureEnabled, temperature, maxTokensEnabled, maxTokens);
        } else {
            throw new IllegalStateException(iu.getFormattedString("GenAiConfigureConnectionOperation.Exception.MissingService", genAiServiceId));
        }
    }

    @Override
    protected int evalEffectiveWorkers() {
        // Uses the service's multiThreading value when one is set. Otherwise it uses one worker,
        // which covers both an unset value and a service not yet initialized.
        if (genAiService != null && genAiService.getMultiThreading() != null ) {
            return genAiService.getMultiThreading();
        }
        return 1;
    }

    @Override
    protected void logConsumption() {
        // Writes three log lines: prompt, completion and total tokens, as accumulated in the
        // helper.
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.PromptTokens", genAiHelper.getPromptTokens()));
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.CompletionTokens", genAiHelper.getCompletionTokens()));
        addExecutionLog(iu.getFormattedString("GenAiOperation.Log.TotalTokens", genAiHelper.getTotalTokens()));
    }

    @Override
    protected void logHeader(BufferedWriter reportWriter) {
        try {
            // Writes a 14-column CSV header in which prompt and completion token counts sit just
            // before Status and Details. The line ends with CRLF and is flushed at once.
            reportWriter.append("Time,File Path,File Size (b),File Pages,Page Index,Document Name,Document Pages,Text Path,Text Size (b),PDF Path,Prompt Tokens,Completion Tokens,Status,Details");
            reportWriter.append("\r\n");
            reportWriter.flush();
        } catch (IOException exc) {
            // A write failure is only logged, so the run continues without a header.
            LOGGER.warn("Error creating new summary OCR file.", exc);
        }
    }

    @Override
    protected boolean getExtensionSupported(String extension) {
        // Every file extension is accepted, so this override excludes no file by type.
        return true;
    }

    @Override
    protected Consumption getNullConsumption() {
        // Supplies a GenAiConsumption built with both constructor arguments null.
        return new GenAiConsumption(null, null);
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}
