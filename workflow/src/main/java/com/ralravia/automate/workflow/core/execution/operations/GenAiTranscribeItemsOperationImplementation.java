/*
 * Sends item images through a generative AI transcription prompt and stores the answer either in a
 * custom metadata field or in the item's text, which is replaced or appended to. startTriggered
 * resolves the page separator, the metadata field name and the prompt before delegating to the
 * superclass. getPrompts supplies one entry whose name is the metadata field, or "Transcription"
 * in text mode. The per-page hooks can keep each page's transcription as custom metadata under a
 * name built from the prompt name, a "|" and the page number, skip pages already stored, or clear
 * them. Each access to an item's custom metadata here is synchronized on the item.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.workflow.core.execution.options.genai.ResultsLocation;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nuix.Item;

public class GenAiTranscribeItemsOperationImplementation extends GenAiGenericPromptOnImagesOperation implements ThirdPartyServiceOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrItemsOperation.class);

    public String transcriptionPrompt;
    public ResultsLocation resultsLocation;
    public boolean replaceText;
    public String metadataFieldName;
    /**
     * Resolved once in startTriggered and only read when text is appended rather than replaced.
     */
    private String effectiveTextSeparator;
    private static final String DEFAULT_SEPARATOR = "\n\n------\n\n";
    public boolean keepIndividualPagesTranscriptions;
    public boolean skipExistingPages;

    @Override
    public OperationType getOperationType() {
        return OperationType.TRANSCRIBE;
    }

    @Override
    public Activity getActivity() {
        return Activity.AI;
    }

    @Override
    public String getOperationName() {
        return iu.getString("GenAiTranscribeItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.GEN_AI_TRANSCRIBE_ITEMS;
    }

    @Override
    public void startTriggered() throws Exception {
        // Validate our parameters and make sure we handle user choosing parameters to cause other parts of the workflow
        // to generate our separator value.
        try {
            // A thrown ParameterException is swallowed and the field keeps whatever it held, so an
            // unset parameter falls through to the default below.
            effectiveTextSeparator = executionContext.evalParametersIfSet("{transcribe_page_separator}", this);
        } catch (ParameterException e) {
            // Ignore failure due to not being set
        }

        if (effectiveTextSeparator == null) {
            effectiveTextSeparator = DEFAULT_SEPARATOR;
        } else {
            // Logged only for a custom separator, so the default never appears in the execution
            // log.
            addExecutionLog(iu.getFormattedString("NativeOcrItemsOperation.Log.CustomSeparator", effectiveTextSeparator));
        }

        // The field name is only evaluated for metadata output, the only mode whose prompt entry
        // uses it.
        if (resultsLocation.equals(ResultsLocation.CUSTOM_METADATA)) {
            metadataFieldName = executionContext.evalParameters(metadataFieldName, this);
        }
        transcriptionPrompt = executionContext.evalParameters(transcriptionPrompt, this);

        switch (resultsLocation) {
            case CUSTOM_METADATA:
                addExecutionLog(iu.getFormattedString("GenAiOperation.Log.StoreResultInMetadataField", metadataFieldName));
                break;
            case TEXT:
                if (replaceText) {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.ReplaceText"));
                } else {
                    addExecutionLog(iu.getFormattedString("GenAiOperation.Log.AppendText"));
                }
                break;
        }

        // Delegation comes last, so by the time the superclass starts, the prompt and field name
        // hold evaluated values.
        super.startTriggered();
    }

    @Override
    public List<Object[]> getPrompts() {
        // Provide the appropriate metadata field name and prompt string. Guaranteed to only have one entry
        switch (resultsLocation) {
            case CUSTOM_METADATA:
                return Collections.singletonList(new Object[]{metadataFieldName, transcriptionPrompt});
            case TEXT:
                // In text mode the fixed name "Transcription" is the prompt name, so per-page
                // metadata keys are derived from it.
                return Collections.singletonList(new Object[]{"Transcription", transcriptionPrompt});
            default:
                throw new IllegalStateException("Unsupported results location: " + resultsLocation);
        }
    }

    @Override
    public void applyPromptResult(Item item, String promptName, String result) throws IOException {
        switch (resultsLocation) {
            case CUSTOM_METADATA:
                super.applyPromptResult(item, promptName, result);
                break;
            case TEXT:
                if (replaceText) {
                    item.modify(new ReplaceTextFromStringModifierCallback(result));
                } else {
                    // Append mode rewrites the whole text: existing "Hello" and result "World"
                    // with the default separator become "Hello\n\n------\n\nWorld".
                    String updatedText = item.getTextObject().toString() + effectiveTextSeparator + result;
                    item.modify(new ReplaceTextFromStringModifierCallback(updatedText));
                }
                break;
            default:
                throw new IllegalStateException("Unsupported results location: " + resultsLocation);
        }
    }

    @Override
    public void clearPreviousResults(Item item) {
        switch (resultsLocation) {
            case CUSTOM_METADATA:
                super.clearPreviousResults(item);
                break;
            // Existing text is left alone here, so repeated runs in append mode keep adding
            // transcriptions after further separators.
            case TEXT:
                // Do nothing
                break;
            default:
                throw new IllegalStateException("Unsupported results location: " + resultsLocation);
        }
    }

    @Override
    public void logPrompts() {
        addExecutionLog(iu.getFormattedString("Operation.Log.TranscriptionPrompt", GenAiHelper.indentMultiLineText(transcriptionPrompt)));
    }

    @Override
    protected boolean skipPage(Item item, String promptName, int pageNumber) {
        // Pages are skipped only when per-page results are kept and skipping is enabled; a page
        // counts as done when its custom metadata value is not null.
        if (keepIndividualPagesTranscriptions && skipExistingPages) {
            String effectiveName = getEffectiveMetadataName(promptName);
            synchronized(item) {
                return item.getCustomMetadata().get(effectiveName + "|" + pageNumber) != null;
            }
        }

        return false;
    }

    @Override
    protected void storePageResult(Item item, String promptName, int pageNumber, String result) throws IOException {
        if (keepIndividualPagesTranscriptions) {
            // With prompt name "Transcription" and page 3, the page result goes through the
            // superclass under the effective name of "Transcription|3"; with keeping off, nothing
            // is stored.
            super.applyPromptResult(item, getEffectiveMetadataName(promptName + "|" + pageNumber), result);
        }
    }

    @Override
    protected void clearPageResults(Item item, String promptName) {
        // Per-page entries are removed only when they are not being kept, matching every key that
        // starts with the effective name of the prompt name plus "|".
        if (!keepIndividualPagesTranscriptions) {
            // Keys are gathered first and removed in a second pass, so the key set is not changed
            // while it is being iterated.
            List<String> keysToRemove = new ArrayList<>();
            String keyPrefix = getEffectiveMetadataName(promptName + "|");
            // Need to make sure no one else is concurrently messing with custom metadata
            synchronized (item) {
                for (String key : item.getCustomMetadata().keySet()) {
                    if (key.startsWith(keyPrefix)) {
                        keysToRemove.add(key);
                    }
                }

                for (String key : keysToRemove) {
                    item.getCustomMetadata().remove(key);
                }
            }
        }
    }

    @Override
    protected List<String> getResponsesFromPageResponses(Item item, Map<Integer, String> pageResponses, String promptName, int pages) {
        // Builds one entry per page from 1 to pages, preferring this run's response, then stored
        // page metadata, then "". With pages = 3, responses for 1 and 3 only, and nothing stored
        // for page 2, the result is ["a", "", "c"]; pages = 0 gives an empty list.
        if (keepIndividualPagesTranscriptions) {
            List<String> responses = new ArrayList<>();

            for (int pageNumber = 1; pageNumber <= pages; pageNumber++) {
                if (pageResponses.containsKey(pageNumber)) {
                    // We're going to use our current responses if we have them
                    responses.add(pageResponses.get(pageNumber));
                } else {
                    // We're going to pull our response from a previous step if we've stored the page metadata and assume the entire transcript
                    // will be there
                    synchronized (item) {
                        Object metadataResponse = item.getCustomMetadata().get(getEffectiveMetadataName(promptName + "|" + pageNumber));
                        if (metadataResponse != null) {
                            responses.add(metadataResponse.toString());
                        } else {
                            // Add an empty string so our results contain all of the parts we have.
                            responses.add("");
                        }
                    }
                }
            }
            return responses;
        } else {
            // Without kept page results, combining the pages is left entirely to the superclass.
            return super.getResponsesFromPageResponses(item, pageResponses, promptName, pages);
        }

    }
}
