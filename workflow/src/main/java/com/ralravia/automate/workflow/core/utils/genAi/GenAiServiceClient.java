package com.ralravia.automate.workflow.core.utils.genAi;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.StatusLogger;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;

import java.io.IOException;
import java.util.List;

/**
 * A class to facilitate streamlined creation of GenAI clients.
 */
public class GenAiServiceClient implements AutoCloseable {
    protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiServiceClient.class);

    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    protected GenAiService genAiService;

    /**
     * Creates a new client with connection details from the gen ai service.
     * @param genAiService Details of gen ai service used by client.
     */
    public GenAiServiceClient(GenAiService genAiService) {
        this.genAiService = genAiService;
    }

    /**
     * Tests the Genai connection using the provided user credential.
     *
     * @param userCredential Credential to use for testing the connection
     * @return String The printable genAI service limits
     * @throws IOException If an error occurs during connection or authentication
     */
    public String test(GenAiUserCredential userCredential, StatusLogger statusLogger) throws IOException {
        // Works on a clone so the test credential is never stored on the shared service.
        GenAiService authenticatedService = genAiService.clone();
        authenticatedService.setUserCredential(userCredential);
        GenAiHelper genAiHelper = new GenAiHelper(authenticatedService);
        String response = genAiHelper.test();
        statusLogger.addLog(iu.getFormattedString("GenAi.Log.NamePromptTest", response));
        List<GenAiModel> genAiModels = genAiHelper.getAvailableModels();
        if (genAiModels != null && !genAiModels.isEmpty()) {
            StringBuilder modelList = new StringBuilder();
            for (GenAiModel model: genAiModels) {
                // Builds the list as "id (name), id"; the name is shown only when it differs from
                // the id.
                if (modelList.length() > 0) {
                    modelList.append(", ");
                }
                modelList.append(model.getId());
                if (model.getName() != null && !model.getId().equals(model.getName())) {
                    modelList.append(" (").append(model.getName()).append(")");
                }
            }
            statusLogger.addLog(iu.getFormattedString("GenAi.Log.ModelsAvailable", modelList.toString()));
        }
        // Called only after the prompt test and the model listing succeed, so a failure in either
        // throws before any limits are returned.
        return genAiHelper.getPrintableLimits();
    }

    /**
     * Detects the largest context window of the configured model using the provided user credential.
     *
     * @param userCredential Credential to use for the connection
     * @return The number of largest context window
     */
    public int detectContextWindow(GenAiUserCredential userCredential, StatusLogger statusLogger) {
        // Uses a cloned service so the given credential does not change the stored one.
        GenAiService authenticatedService = genAiService.clone();
        authenticatedService.setUserCredential(userCredential);
        GenAiHelper genAiHelper = new GenAiHelper(authenticatedService);
        return genAiHelper.detectContextWindow(statusLogger);
    }

    @Override
    public void close() {

    }
}
