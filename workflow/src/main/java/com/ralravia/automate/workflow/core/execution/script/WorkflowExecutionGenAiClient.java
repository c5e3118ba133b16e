/*
 * Lets workflow scripts send chat messages to a configured generative AI service through a
 * GenAiHelper built from that service. Scripts pass messages as plain maps. getResponse turns each
 * map into a GenAiMessage, wraps the messages in a request with a random id and returns the
 * helper's completion, while getResponseMessage reduces that to the reply text. setModel replaces
 * the helper with one bound to the chosen model, so later calls use that model.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around {@link GenAiHelper} for calling a Gen AI service from workflow scripts
 */
public class WorkflowExecutionGenAiClient {
    /**
     * Replaced by setModel; genAiService is kept so that the replacement can be built from the
     * same service.
     */
    private GenAiHelper genAiHelper;
    private GenAiService genAiService;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionGenAiClient.class);

    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public WorkflowExecutionGenAiClient(GenAiService genAiService) {
        this.genAiService = genAiService;
        initialize();
    }

    private void initialize() {
        genAiHelper = new GenAiHelper(genAiService);
    }

    public String getServiceName() {
        return genAiHelper.getPrintableServiceName();
    }

    public String getModel() {
        return genAiHelper.getModel();
    }
    /**
     * Returns only the reply text; see getResponse for how each map is read.
     */
    public String getResponseMessage(List<Map<String, String>> genAiChatRequestMessages)
            throws IOException, InterruptedException {
        GenAiResponse genAiResponse = getResponse(genAiChatRequestMessages);
        return genAiResponse.getMessage().getContent();
    }

    public List<GenAiModel> getAvailableModels() {
        if (genAiHelper == null) {
            throw new IllegalStateException("Cannot get available models because Gen AI client was not initialized");
        }

        return genAiHelper.getAvailableModels();
    }

    public void setModel(String model) throws GenAiException {
        // The field is assigned only after the new helper is constructed, so if construction
        // throws GenAiException the previous helper and model stay in use.
        genAiHelper = new GenAiHelper(genAiService, model);
    }

    public GenAiResponse getResponse(List<Map<String, String>> genAiChatRequestMessages)
            throws IOException, InterruptedException {
        if (genAiHelper == null) {
            throw new IllegalStateException("Cannot get chat completions because Gen AI client was not initialized");
        }

        // Each map is read for the keys role, content, imageBase64 and imageMimeType; absent keys
        // come back null. A map without imageBase64 becomes a text-only message.
        List<GenAiMessage> messages = new ArrayList<>();
        for (Map<String, String> message : genAiChatRequestMessages) {
            String role = message.get("role");
            String content = message.get("content");
            String imageBase64 = message.get("imageBase64");
            String imageMimeType = message.get("imageMimeType");

            if (imageBase64 == null) {
                messages.add(new GenAiMessage(role, content));
            } else {
                if (imageMimeType == null) {
                    // Example: a map with role "user", content and imageBase64 but no
                    // imageMimeType is sent with one DataElement typed image/png.
                    imageMimeType = "image/png";
                }

                messages.add(new GenAiMessage(role, content,
                        Collections.singletonList(new DataElement(imageMimeType, imageBase64))));
            }
        }

        // Each request gets a fresh random id from UidUtils.
        GenAiRequest request = new GenAiRequest(UidUtils.getRandom(), messages);
        return genAiHelper.getCompletions(request);
    }
}
