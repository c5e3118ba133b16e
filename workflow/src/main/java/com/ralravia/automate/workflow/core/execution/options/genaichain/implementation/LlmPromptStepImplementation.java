/*
 * Sends one chat-completion request and returns the reply text as the step output. The request
 * messages are built in order: earlier conversation messages when preservePreviousContext is true,
 * then the evaluated system prompt, then the evaluated user prompt. The new system, user and reply
 * messages are also appended to the input's previousLlmMessages list, which is changed in place so
 * the conversation accumulates on the input object. The trace records the service, model,
 * printable prompt and token counts.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.LlmPromptStep;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nuix.Item;

public class LlmPromptStepImplementation extends LlmPromptStep {

    /**
     * Being transient, this field is skipped by Java serialization of the step.
     */
    transient protected InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        StepOutput stepOutput = new StepOutput();

        StepTrace trace = new StepTrace();
        stepOutput.setTrace(trace);

        List<String> logLines = new ArrayList<>();
        GenAiHelper genAiHelper;
        // A new GenAiHelper is built on every call from the operation's execution context and
        // third-party services. Configuration failures are rethrown as an unchecked
        // IllegalStateException, so the step fails instead of returning a trace.
        try {
            genAiHelper = new GenAiHelper(genAiChainOperation.getExecutionContext(), genAiChainOperation, genAiChainOperation.getThirdPartyServices());
        } catch (ParameterException | GenAiException e) {
            throw new IllegalStateException(e);
        }
        GenAiService genAiService = genAiHelper.getGenAiService();
        String model = genAiService.getModel();
        String printableService = genAiHelper.getPrintableServiceName();
        trace.setService(printableService);
        trace.setModel(model);

        List<String> printablePromptLines = new ArrayList<>();
        String id = UUID.randomUUID().toString();

        List<GenAiMessage> messages = new ArrayList<>();

        // Earlier messages are copied only when preservePreviousContext is exactly Boolean.TRUE,
        // so null counts as false. The log line is added only when at least one message is
        // included.
        if (Boolean.TRUE.equals(preservePreviousContext) && input.getPreviousLlmMessages() != null) {
            // Initialise messages with previous messages in order
            messages.addAll(input.getPreviousLlmMessages());
            if (!input.getPreviousLlmMessages().isEmpty()) {
                logLines.add("Included previous messages: " + input.getPreviousLlmMessages() + "\n");
            }
        }

        // The list is created when absent because the system, user and reply messages below are
        // added to it even when context is not preserved.
        if (input.getPreviousLlmMessages() == null) {
            input.setPreviousLlmMessages(new ArrayList<>());
        }

        List<String> previousOutputs = new ArrayList<>(input.getPreviousOutputs());
        Collections.reverse(previousOutputs); // reverse to get most recent at index 0


        // Eval user prompt and system prompt parameters
        if (this.systemPrompt != null) {
            String effectiveSystemPrompt = null;
            effectiveSystemPrompt = evaluateParameter(this.systemPrompt, input, genAiChainOperation);

            // The same message goes into the input's history, the printable prompt and this
            // request. The history therefore already holds it if the request later fails.
            GenAiMessage systemMessage = new GenAiMessage("system", effectiveSystemPrompt);
            input.getPreviousLlmMessages().add(systemMessage);
            printablePromptLines.add(systemMessage.toString());
            messages.add(systemMessage);
        }

        if (this.userPrompt != null) {
            String effectiveUserPrompt = null;
            effectiveUserPrompt = evaluateParameter(this.userPrompt, input, genAiChainOperation);

            GenAiMessage userMessage = new GenAiMessage("user", effectiveUserPrompt);
            input.getPreviousLlmMessages().add(userMessage);
            printablePromptLines.add(userMessage.toString());
            messages.add(userMessage);
        }

        // The printable prompt holds only this call's system and user messages, separated by a
        // blank line; included earlier messages appear in the log instead.
        trace.setPrompt(String.join("\n\n", printablePromptLines));

        GenAiRequest request = new GenAiRequest(id, messages);
        try {
            // The reply content becomes the output, and the reply message is appended to the
            // history after the system and user messages. An IOException is rethrown unchecked, so
            // no token counts are recorded.
            GenAiResponse completions = genAiHelper.getCompletions(request);
            stepOutput.setOutput(completions.getMessage().getContent());

            input.getPreviousLlmMessages().add(completions.getMessage());

            trace.setPromptTokens(completions.getUsage().getPromptTokens());
            trace.setResponseTokens(completions.getUsage().getCompletionTokens());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The log is set only when earlier messages were included.
        if (!logLines.isEmpty()) {
            trace.setLog(String.join("\n", logLines));
        }

        return stepOutput;
    }

    public void setIu(InternationalizationUtils iu) {
        this.iu = iu;
    }

    public InternationalizationUtils getIu() {
        return iu;
    }
}
