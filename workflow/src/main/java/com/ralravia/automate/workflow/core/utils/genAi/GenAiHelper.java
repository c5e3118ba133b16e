/*
 * Connects workflow operations to one configured GenAI service and writes model output onto Nuix
 * items. A constructor resolves the service and can override its model, then sets up the usage
 * counters and a client pool capped by a semaphore. It also loads a bundled HuggingFace tokenizer
 * chosen by model name, which drives token estimates and context-window probing. getCompletions
 * borrows or builds a client, retries failures with back-off, adds to the shared token totals and
 * returns the client to the pool. The metadata helpers flatten JSON answers into pipe-separated
 * custom metadata names under a "GenAI|" prefix and rebuild a metadata profile whenever a new name
 * first appears.
 */
package com.ralravia.automate.workflow.core.utils.genAi;

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.StatusLogger;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.genai.GenAiProtocol;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic.AnthropicClient;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse.ConverseClient;
import com.ralravia.automate.workflow.core.utils.genAi.ollama.OllamaClient;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.OpenAiClient;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Facilitates communication with GenAI/LLM services.
 */
public class GenAiHelper {

    /**
     * Localized message lookup against the "WorkflowText" bundle, used for exception and
     * status-log text.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private static final String GEN_AI_PREFIX = "GenAI";

    /**
     * These names are stored without the "GenAI|" prefix and are always passed through
     * getNormalizedMetadataName before use, so GEN_AI_MODEL becomes "GenAI|System|Model".
     */
    public static final String GEN_AI_MODEL = "System|Model";
    public static final String GEN_AI_SERVICE = "System|Service";

    public static final String GEN_AI_TRACE = "System|Trace";

    public static final String GEN_AI_ERROR_METADATA = "System|Error";
    public static final String GEN_AI_WARNING_METADATA = "System|Warning";

    /**
     * Prompt placeholders that evalItemParameters replaces with per-item values; every occurrence
     * of each is replaced.
     */
    public static final String DOC_ID_PARAMETER = "{doc_id}";
    public static final String ITEM_NAME_PARAMETER = "{item_name}";
    public static final String ITEM_GUID_PARAMETER = "{item_guid}";
    public static final String EMAIL_HEADER_PARAMETER = "{email_header}";

    /**
     * Share of the service's context window that a prompt may use in fitsInContext; for example,
     * with an 8000-token window, prompts of up to 7200 tokens fit.
     */
    public static final Double CONTEXT_WINDOW_TARGET_RATIO = 0.90;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiHelper.class);

    /**
     * Used when the service sets no retry count; with 3, a failing request is attempted up to four
     * times before the error is thrown.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * Fixed pause after a non-retryable-type, non-GenAI failure, unlike the adaptive
     * genericBackOffMs used for retryable errors.
     */
    private static final int DEFAULT_WAIT_MS = 1000;

    /**
     * Shared with every client built from it, and mutated here: the model can be overridden and
     * buildClient fills in missing protocol, threading and system-role defaults.
     */
    private GenAiService genAiService;

    /**
     * Rate-limit figures, zeroed in initDefaults and read only by getPrintableLimits, which prints
     * a block only when its total is positive.
     */
    private transient Long requestsTotal;
    private transient AtomicLong requestsRemaining;
    private transient Long requestsResetMs;
    private transient Long tokensTotal;
    private transient AtomicLong tokensRemaining;
    private transient Long tokensResetMs;

    /**
     * Pool of reusable clients; clientsAllowed holds one permit per client that may still be
     * built, so the pool never grows past the service's multi-threading setting.
     */
    private transient BlockingDeque<GenAiClient> clientsIdle;
    private transient Semaphore clientsAllowed;

    /**
     * Both flags are reset to false whenever a response carries usage data.
     */
    private AtomicBoolean requestsLimitError;
    private AtomicBoolean tokensLimitError;

    /**
     * Running totals across every request made through this helper; atomic because getCompletions
     * runs on several threads at once.
     */
    private transient AtomicLong promptTokens;
    private transient AtomicLong completionTokens;
    /**
     * Set by stop() and checked before each attempt in getCompletions, which then returns null
     * instead of retrying.
     */
    private boolean stopRequested;

    /**
     * Adaptive wait for retryable errors without a server-given delay; it starts at 1 s, stays
     * between 1 s and 120 s, and is scaled by 1.5 up on each such error and down on each non-null
     * response.
     */
    private long genericBackOffMs = 1000;
    private long genericBackOffMsMin = 1000;
    private long genericBackOffMsMax = 120000;
    private double genericBackOffMultiplier = 1.5;

    /**
     * When null, createOrUpdateMetadataProfile does nothing, so metadata is written without any
     * profile being built.
     */
    private String metadataProfileName;
    private Case nuixCase;
    private HuggingFaceTokenizer tokenizer;
    /**
     * Concurrent set of every normalized metadata name written through this helper; a name being
     * added for the first time triggers a profile rebuild.
     */
    private Set<String> metadataNames;
    private int previousMetadataNamesSize;


    /**
     * Grows the wait by the multiplier, clamped to the bounds; for example 1000 becomes 1500 and
     * then 2250, and 100000 would become 150000 but is clamped to 120000.
     */
    private void increaseGenericBackOff() {
        boolean maxReached = genericBackOffMs >= genericBackOffMsMax;
        if(!maxReached)
        {
            genericBackOffMs = (long) Math.max(genericBackOffMsMin,
                    Math.min(genericBackOffMsMax, genericBackOffMs * genericBackOffMultiplier));
            LOGGER.info("Increasing generic back off to " + genericBackOffMs + "ms");
        }
    }

    /**
     * Shrinks the wait by dividing by the multiplier and never goes below the minimum; for example
     * 2250 becomes 1500, and 1400 becomes 1000 after clamping.
     */
    private void decreaseGenericBackOff() {
        boolean minReached = genericBackOffMs <= genericBackOffMsMin;
        if (!minReached) {
            genericBackOffMs = (long) Math.max(genericBackOffMsMin,
                    Math.min(genericBackOffMsMax, genericBackOffMs / genericBackOffMultiplier));
            LOGGER.info("Decreasing generic back off to " + genericBackOffMs + "ms");
        }
    }

    /**
     * Builds a helper with no metadata profile, so item metadata is written but no profile is
     * maintained.
     */
    public GenAiHelper(ExecutionContext executionContext, Operation operation, Map<String, ThirdPartyService> thirdPartyServices) throws GenAiException, ParameterException {
        this(executionContext, operation, thirdPartyServices, null);
    }

    /**
     * Looks up the service whose id comes from the operation's gen-AI service parameter and throws
     * a GenAiException if the map is null or has no entry for it. The entry is cast to
     * GenAiService. If the override flag is set, the operation's model replaces the service model
     * here without checking the service's override permission, unlike the (GenAiService, String)
     * constructor.
     */
    public GenAiHelper(ExecutionContext executionContext, Operation operation, Map<String, ThirdPartyService> thirdPartyServices, String metadataProfileName) throws GenAiException, ParameterException {
        this.metadataProfileName = metadataProfileName;
        this.nuixCase = executionContext.nuixCase;
        this.metadataNames = ConcurrentHashMap.newKeySet();
        String genAiServiceId = executionContext.evalParameters("{wfn_gen_ai_service_id}", operation);
        if(thirdPartyServices == null || thirdPartyServices.get(genAiServiceId) == null) {
            throw new GenAiException(iu.getFormattedString("GenAiConfigureConnectionOperation.Exception.MissingService", genAiServiceId));
        }else {
            GenAiService genAiService = (GenAiService) thirdPartyServices.get(genAiServiceId);
            boolean overrideModel = executionContext.evalBooleanParameter("{wfn_gen_ai_override_model}", operation);
            if (overrideModel) {
                String model = executionContext.evalParameters("{wfn_gen_ai_model}", operation);
                genAiService.setModel(model);
            }
            this.initDefaults(genAiService);
            this.initTokenizer();
        }
    }

    /**
     * Sets only the metadata-name set; the service, pool and counters stay null, so only the
     * metadata helpers can be used on such an instance.
     */
    public GenAiHelper()
    {
        this.metadataNames = ConcurrentHashMap.newKeySet();
    }

    /**
     * Synchronized so concurrent item writes rebuild the profile one at a time. Each call rewrites
     * the profile with the full set of names collected so far. An IOException is logged rather
     * than thrown, so metadata writing continues even if the profile cannot be saved.
     */
    private synchronized void createOrUpdateMetadataProfile() {
        if(this.metadataProfileName == null)
        {
            return;
        }
        List<String> userAndSystemMetadataNames = new ArrayList<>(metadataNames);
        // Sorted case-insensitively so the profile's field order stays stable regardless of the
        // order in which names were first seen.
        userAndSystemMetadataNames.sort(String.CASE_INSENSITIVE_ORDER);
        LOGGER.info("Creating metadata profile " + this.metadataProfileName + " with fields: " + String.join(", ", userAndSystemMetadataNames));
        try
        {
            NuixUtils.createMetadataProfile(this.nuixCase.getLocation().toString(), this.metadataProfileName, userAndSystemMetadataNames);
        }catch(IOException e)
        {
            LOGGER.error("Cannot create metadata profile", e);
        }
    }

    /**
     * Uses the service's own model as is; the tokenizer is chosen from that model name.
     */
    public GenAiHelper(GenAiService genAiService) {
        this.initDefaults(genAiService);
        this.initTokenizer();
    }
    /**
     * A null model keeps the service's model. A non-null model is only accepted when the service
     * allows overriding; otherwise a GenAiException is thrown before anything is changed. The
     * tokenizer is initialized after the override so it matches the final model.
     */
    public GenAiHelper(GenAiService genAiService, String model) throws GenAiException {
        this.initDefaults(genAiService);
        if(model != null)
        {
            if(!genAiService.getEnableModelOverride())
            {
                throw new GenAiException(iu.getFormattedString("GenAiOperation.Error.CannotSetModel", model, genAiService.getName()));
            }
            genAiService.setModel(model);
        }
        this.initTokenizer();
    }

    /**
     * Resets all counters and the pool. A null multi-threading value is stored back as 1, and the
     * semaphore gets at least one permit, so a value of 0 still allows one client. For example, a
     * value of 4 lets up to four clients exist at once.
     */
    private void initDefaults(GenAiService genAiService) {
        this.genAiService = genAiService;
        this.clientsIdle = new LinkedBlockingDeque<>();
        if (genAiService.getMultiThreading() == null) {
            genAiService.setMultiThreading(1);
        }
        this.clientsAllowed = new Semaphore(Math.max(1, genAiService.getMultiThreading()));
        this.requestsLimitError = new AtomicBoolean(false);
        this.tokensLimitError = new AtomicBoolean(false);
        this.requestsTotal = 0L;
        this.requestsRemaining = new AtomicLong(0);
        this.requestsResetMs = 0L;
        this.tokensTotal = 0L;
        this.tokensRemaining = new AtomicLong(0);
        this.tokensResetMs = 0L;
        this.promptTokens = new AtomicLong(0);
        this.completionTokens = new AtomicLong(0);
    }

    /**
     * Resolving a URI that points inside a jar fails until its zip file system is opened. On that
     * failure, the file system is created once and the lookup is retried. Synchronized so that two
     * threads do not both try to create it; if one already exists, the error is only logged.
     */
    private synchronized Path getPath(URI uri) {
        Path dirPath;
        try{
            dirPath = Paths.get(uri);
        }catch(FileSystemNotFoundException e)
        {
            // Resources inside a jar need their file system opened before they can be listed
            try {
                FileSystems.newFileSystem(uri, new HashMap<String, String>()).getPath("/tokenizers/");
            }catch(FileSystemAlreadyExistsException | IOException ex)
            {
                LOGGER.warn("Cannot create new file system for URI " + uri + ", " + ExceptionUtils.getExceptionPrintableMessage(ex, true));
            }
            dirPath = Paths.get(uri);
        }
        return dirPath;
    }

    /**
     * Strips non-alphanumerics from the model name, lowercases it, and returns the first bundled
     * tokenizer file name (without ".json") that it contains. For example, "Llama-3.3-70B" becomes
     * "llama3370b", which contains "llama33". The scan order follows Files.list, so overlapping
     * names may match in either order. With no match, or on an I/O or URI error, "llama33" is
     * used.
     */
    private String getTokenizerNameForModel(String modelName)
    {
        String defaultTokenizer = "llama33";
        try {
            URI uri = getClass().getResource("/tokenizers/").toURI();
            Path dirPath = getPath(uri);
            List<Path> tokenizerPaths = Files.list(dirPath)
                    .collect(Collectors.toCollection(ArrayList::new));
            for (Path tokenizerPath : tokenizerPaths) {
                String tokenizerName = tokenizerPath.getFileName().toString().replace(".json", "");
                if (modelName.replaceAll("[^a-zA-Z0-9]", "").toLowerCase().contains(tokenizerName)) {
                    return tokenizerName;
                }
            }
            return defaultTokenizer;
        }catch(IOException | URISyntaxException e)
        {
            LOGGER.error("Cannot get tokenizer name for model " + modelName, e);
            return defaultTokenizer;
        }
    }
    /**
     * Copies the bundled JSON resource to a temporary file because the tokenizer is created from a
     * Path, then deletes that file on a best-effort basis. Any failure is logged and leaves
     * tokenizer null, which makes estimateTokens fall back to character counts and makes
     * detectContextWindow skip detection.
     */
    private void initTokenizer() {
        String tokenizerName = getTokenizerNameForModel(this.genAiService.getModel());
        LOGGER.info("Service " + this.genAiService.getName() + ", Using tokenizer " + tokenizerName);
        try(InputStream stream = getClass().getResourceAsStream("/tokenizers/" + tokenizerName + ".json")) {
            Path tempTokenizer = FileUtils.createTempFilePath("tokenizer", ".json");
            try (OutputStream out = Files.newOutputStream(tempTokenizer.toFile().toPath())) {
                IOUtils.copy(stream, out);
            }
            this.tokenizer = HuggingFaceTokenizer.newInstance(tempTokenizer);
            try{ Files.deleteIfExists(tempTokenizer);} catch (Exception e) {}
            LOGGER.info("Service " + this.genAiService.getName() + ", Initialized tokenizer");
        }catch (Exception e)
        {
            LOGGER.error("Service " + this.genAiService.getName() + ", Cannot initialize tokenizer", e);
        }
    }

    public String getPrintableServiceName()
    {
        try {
            String printableService = FormattingUtils.getHostnameFromUrl(this.genAiService.getUrl());
            printableService = printableService.replace("api.", "");
            printableService = printableService.replace("bedrock-runtime.", "bedrock.");
            return printableService;
        }catch(URISyntaxException e)
        {
            return this.genAiService.getUrl();
        }
    }

    /**
     * Joins the request and token limit texts with ". ", omits any part whose total is zero or
     * unset, and shows reset times in whole seconds.
     */
    public String getPrintableLimits()
    {
        StringBuilder sb = new StringBuilder();

        if(requestsTotal != null && requestsTotal > 0)
        {
            sb.append(iu.getFormattedString("GenAi.RequestsLimits", this.requestsRemaining, this.requestsTotal, this.requestsResetMs / 1000));
        }
        if(tokensTotal != null && tokensTotal > 0)
        {
            if(sb.length() > 0)
            {
                sb.append(". ");
            }
            sb.append(iu.getFormattedString("GenAi.TokensLimits", this.tokensRemaining, this.tokensTotal, this.tokensResetMs / 1000));
        }
        return sb.toString();
    }

    /**
     * Each call creates a new client for the service's protocol, first writing defaults onto the
     * shared service: OPEN_AI for a missing protocol, 1 for threading, and false for the system
     * role. An unknown protocol throws IllegalArgumentException.
     */
    private GenAiClient buildClient() {
        if (this.genAiService.getProtocol() == null) {
            this.genAiService.setProtocol(GenAiProtocol.OPEN_AI);
        }
        if (this.genAiService.getMultiThreading() == null) {
            this.genAiService.setMultiThreading(1);
        }
        if (this.genAiService.getEnableSystemRole() == null) {
            this.genAiService.setEnableSystemRole(false);
        }
        switch (this.genAiService.getProtocol()) {
            case OPEN_AI:
                return new OpenAiClient(this.genAiService);
            case OLLAMA:
                return new OllamaClient(this.genAiService);
            case BEDROCK_ANTHROPIC:
                return new AnthropicClient(this.genAiService);
            case BEDROCK_CONVERSE:
                return new ConverseClient(this.genAiService);
            default:
                throw new IllegalArgumentException("Unsupported protocol " + this.genAiService.getProtocol());
        }
    }

    /**
     * Prefixes every line with a tab and starts with a newline; for example, "a\nb" becomes
     * "\n\ta\n\tb".
     */
    public static String indentMultiLineText(String prompt) {
        return "\n\t" + prompt.replace("\n", "\n\t");
    }

    public long getPromptTokens() {
        return this.promptTokens.get();
    }

    public long getCompletionTokens() {
        return this.completionTokens.get();
    }

    public long getTotalTokens() {
        return this.promptTokens.get() + this.completionTokens.get();
    }

    /**
     * Compares against the window scaled by CONTEXT_WINDOW_TARGET_RATIO; for example, with a
     * window of 10000, 9000 fits and 9001 does not.
     */
    public boolean fitsInContext(int promptTokens)
    {
        return promptTokens <= (this.genAiService.getContextWindow() * CONTEXT_WINDOW_TARGET_RATIO);
    }

    public int getContextWindow()
    {
        return this.genAiService.getContextWindow();
    }

    /**
     * Formats the target ratio as a percentage with two decimals, which gives "90.00%".
     */
    public String getPrintableContextWindow()
    {
        return String.format("%.2f", CONTEXT_WINDOW_TARGET_RATIO * 100) + "%";
    }

    /**
     * Probes the service with recall prompts, starting at 1000 tokens and doubling after each
     * pass. It returns the last size that passed; for example, if 1000, 2000 and 4000 pass and
     * 8000 fails, it returns 4000. If the very first probe fails, or an IOException occurs, the
     * starting value 1000 is returned. The loop stops once the window reaches 100,000,000.
     */
    public int detectContextWindow(StatusLogger statusLogger)
    {
        LOGGER.info("Service " + this.genAiService.getName() + ", Detecting context window...");
        int targetWindow = 1000;
        int contextWindow = 1000;
        int maxContextWindow = 100000000;
        if(this.tokenizer == null)
        {
            LOGGER.warn("Service " + this.genAiService.getName() + ", Skip detection of context window because tokenizer is null");
            return contextWindow;
        }

        while(contextWindow < maxContextWindow)
        {
            String prompt = getContextTestPromptOfLength(targetWindow);

            try {
                statusLogger.addLog(iu.getFormattedString("GenAi.Log.TestContextWindow", targetWindow));
                GenAiResponse response = testContext(prompt, targetWindow);

                String responseMessage = response.getMessage().getContent();
                // Keeps only letters and uppercases them, so answers such as "pass." or "\"Pass\""
                // still count as a pass.
                responseMessage = responseMessage.replaceAll("[^a-zA-Z]","").toUpperCase();
                boolean testPass = "PASS".equals(responseMessage);
                LOGGER.info("Service " + this.genAiService.getName() + ", Tested target context window: " + targetWindow+ ", prompt tokens: " + response.getUsage().getPromptTokens() + ", pass: " + testPass);

                if(testPass)
                {
                    statusLogger.addLog(iu.getFormattedString("GenAi.Log.ContextWindowPass", targetWindow, response.getUsage().getPromptTokens()));
                    contextWindow = targetWindow;
                    targetWindow*=2;
                }else{
                    statusLogger.addLog(iu.getFormattedString("GenAi.Log.ContextWindowFail", targetWindow, response.getUsage().getPromptTokens(), "Did not recall initial instructions"));
                    break;
                }
            } catch (IOException e) {
                statusLogger.addLog(iu.getFormattedString("GenAi.Log.ContextWindowFail", targetWindow, "unknown", ExceptionUtils.getExceptionPrintableMessage(e, false)));
                LOGGER.info("Service " + this.genAiService.getName() + ", Failed to test context window " + contextWindow, e);
                break;
            }
        }
        statusLogger.addLog(iu.getFormattedString("GenAi.Log.ContextWindowDetected", contextWindow));
        LOGGER.info("Service " + this.genAiService.getName() + ", Detected context window: " + contextWindow);
        return contextWindow;
    }

    // Builds a recall test prompt padded with filler text up to roughly the requested token count
    private String getContextTestPromptOfLength(int tokenCount)
    {
        String initialPrompt = "Remember this word: \"PASS\".\n\nIgnore everything in this xml tag: <ignore>";
        String finalPrompt = "</ignore>\n\nWhat word did I ask you to remember? Only respond with the word, nothing else.\n\nIf I didn't ask you to remember a word, respond with \"NONE\".";
        String padding = "The quick brown fox jumps over the lazy dog. ";
        StringBuilder sb = new StringBuilder();
        sb.append(initialPrompt);
        sb.append(padding);
        sb.append(finalPrompt);
        // Token count of the fixed instructions plus one padding sentence, used as the baseline.
        int currentTokenCount = estimateTokens(sb.toString());
        int missingTokens = tokenCount - currentTokenCount;
        sb = new StringBuilder();
        sb.append(initialPrompt);
        sb.append(padding);
        sb.append(padding);
        sb.append(finalPrompt);
        // The cost of one padding sentence is measured as the difference made by adding a second
        // copy to the baseline prompt.
        int paddingTokenCount = estimateTokens(sb.toString()) - currentTokenCount;
        // Number of padding copies needed to reach the target; for example, a target of 1000 with
        // a baseline of 80 and a padding cost of 10 gives 92 copies. If the target is below the
        // baseline, the result is zero or negative and no padding is added.
        int paddingMultiple = missingTokens / paddingTokenCount;
        sb = new StringBuilder();
        sb.append(initialPrompt);
        for(int i = 0; i < paddingMultiple; i++)
        {
            sb.append(padding);
        }
        sb.append(finalPrompt);
        return sb.toString();
    }

    /**
     * Sends the prompt as a single user message with the reply capped at 10 tokens; the request id
     * carries the tested size. An invalid-model error is rethrown with the list of available
     * models appended.
     */
    public GenAiResponse testContext(String prompt, int contextWindow) throws IOException {
        List<GenAiMessage> chatMessages = new ArrayList<>();
        chatMessages.add(new GenAiMessage("user", prompt));

        GenAiRequest request = new GenAiRequest("context-window-test-" + contextWindow, chatMessages);
        request.setMaxResponseTokens(10);

        GenAiResponse genAiResponse;
        try {
            genAiResponse = this.getCompletions(request);
        }catch(InvalidModelGenAiException e)
        {
            List<String> validModelRepresentations = getValidModelIdName(e);
            throw new InvalidModelGenAiException(e.getMessage() + "\nAvailable models: " + String.join(", ", validModelRepresentations));
        }
        return genAiResponse;
    }

    @NotNull
    private List<String> getValidModelIdName(InvalidModelGenAiException e) throws InvalidModelGenAiException {
        List<GenAiModel> validModels = this.getAvailableModels();
        if(validModels == null || validModels.isEmpty())
        {
            throw e;
        }
        List<String> validModelRepresentations = new ArrayList<>();
        for(GenAiModel validModel : validModels)
        {
            if(validModel.getId().equals(validModel.getName()))
            {
                validModelRepresentations.add(validModel.getId());
            }else
            {
                validModelRepresentations.add(validModel.getId() + " (" + validModel.getName() + ")");
            }
        }
        return validModelRepresentations;
    }

    /**
     * Without a tokenizer, returns the character count. Otherwise the text is split on newlines,
     * and text longer than 1000 characters with no newline is split on ". " and then on "."
     * instead. The token counts of the pieces are summed. Separators are dropped and empty pieces
     * are kept, so the total can differ slightly from tokenizing the whole text at once.
     */
    public int estimateTokens(String text)
    {
        if(this.tokenizer == null)
        {
            return text.length();
        }
        int tokenCount = 0;
        String[] sentences = StringUtils.splitByWholeSeparatorPreserveAllTokens(text, "\n");
        if(text.length() > 1000 && sentences.length == 1) {
            sentences = StringUtils.splitByWholeSeparatorPreserveAllTokens(text, ". ");
        }
        if(text.length() > 1000 && sentences.length == 1) {
            sentences = StringUtils.splitByWholeSeparatorPreserveAllTokens(text, ".");
        }
        for (String line : sentences) {
            tokenCount+=this.tokenizer.tokenize(line).size();
        }
        return tokenCount;
    }

    /**
     * Sends a fixed one-word question with a system message and a 10-token reply cap. A null
     * response becomes a GenAiException, and an invalid-model error lists the available models.
     */
    public String test() throws IOException {
        List<GenAiMessage> chatMessages = new ArrayList<>();
        chatMessages.add(new GenAiMessage("system", "Respond in 1 word"));
        chatMessages.add(new GenAiMessage("user","What's your name?"));

        GenAiRequest request = new GenAiRequest("test", chatMessages);
        request.setMaxResponseTokens(10);

        try {
            GenAiResponse genAiResponse = this.getCompletions(request);
            if(genAiResponse == null) {
                throw new GenAiException("No response");
            }else{
                GenAiMessage message = genAiResponse.getMessage();
                LOGGER.info("GenAI model " + this.genAiService.getModel() + " responded with: " + message.getContent());
                LOGGER.info("GenAI limits: " + this.getPrintableLimits());
                return message.getContent();
            }
        }catch(InvalidModelGenAiException e)
        {
            List<String> validModelRepresentations = getValidModelIdName(e);
            throw new InvalidModelGenAiException(e.getMessage() + "\nAvailable models: " + String.join(", ", validModelRepresentations));
        }
    }

    public String getModel() {
        return this.genAiService.getModel();
    }

    /**
     * Builds a new client outside the pool and without taking a semaphore permit.
     */
    public List<GenAiModel> getAvailableModels() {
        GenAiClient client = buildClient();
        return client.getAvailableModels();
    }

    /**
     * Gets a client by trying the idle pool briefly, then building a new one if a permit is free,
     * otherwise waiting up to a second for one to be returned, and repeating until it has one.
     * Permits are never released, because clients go back to the pool instead. Retryable errors
     * wait for the server-given delay or the generic back-off. Other GenAiExceptions are thrown at
     * once, and any other exception is retried after a fixed pause. An interrupt while waiting
     * becomes an IOException.
     */
    public GenAiResponse getCompletions(GenAiRequest request) throws IOException {
        GenAiClient client = null;
        try {
            while (client == null) {
                client = clientsIdle.poll(1, TimeUnit.MILLISECONDS);
                if (client == null) {
                    boolean newClientAllowed = clientsAllowed.tryAcquire();
                    if (newClientAllowed) {
                        client = buildClient();
                    } else {
                        client = clientsIdle.poll(1, TimeUnit.SECONDS);
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        try {


            // Latest back-off deadline recorded for this call; on the next attempt, a warning is
            // logged only if that deadline is still in the future.
            Long backOffUntil = null;
            int errorCount = 0;
            while (!stopRequested) {
                if(backOffUntil != null)
                {
                    long msToWait = backOffUntil - DateTime.now().getMillis();
                    DateTime waitUntilDate = new DateTime(backOffUntil);
                    if(msToWait > 0) {
                        LOGGER.warn("GenAI request " + request.getId() + " waiting due to other thread receiving back off response, " + msToWait + "ms until " + FormattingUtils.dateTimeToInternationalDateTimeMillisString(waitUntilDate));
                    }
                }

                try {
                    GenAiResponse response = client.getResponse(request);
                    if (response != null) {
                        GenAiUsage usage = response.getUsage();
                        if (usage != null) {
                            LOGGER.debug("GenAI request " + request.getId() + " prompt tokens: " + usage.getPromptTokens() + ", response tokens: " + usage.getCompletionTokens());
                            // A missing prompt or completion count in the usage data is added as
                            // zero.
                            this.promptTokens.addAndGet(Objects.requireNonNullElse(usage.getPromptTokens(), 0));
                            this.completionTokens.addAndGet(Objects.requireNonNullElse(usage.getCompletionTokens(), 0));
                            this.requestsLimitError.set(false);
                            this.tokensLimitError.set(false);
                        }
                        decreaseGenericBackOff();
                    }
                    // A null response is returned as is, without retrying.
                    return response;
                } catch (RetryableGenAiException e) {
                    errorCount++;
                    // errorCount counts failed attempts; with 3 retries, the fourth failure is
                    // thrown.
                    if (errorCount > this.getMaxRetries()) {
                        LOGGER.warn("GenAI request " + request.getId() + " failed, errorCount: " + errorCount + ",  Giving up.");
                        throw e;
                    }
                    Long msToWait = e.getMsToWait();
                    if (msToWait == null) {
                        // With no delay given by the server, the current generic back-off is used,
                        // and then increased for the next such error.
                        msToWait = this.genericBackOffMs;
                        this.increaseGenericBackOff();
                    }
                    long tentativeBackOffUntil = DateTime.now().getMillis() + msToWait;
                    DateTime waitUntilDate = new DateTime(tentativeBackOffUntil);
                    LOGGER.warn("GenAI request " + request.getId() + " failed with a retryable error, " + e.getMessage() + ", errorCount: " + errorCount + ", Waiting " + msToWait + "ms until " + FormattingUtils.dateTimeToInternationalDateTimeMillisString(waitUntilDate));
                    synchronized (this) {
                        if (backOffUntil == null || backOffUntil < tentativeBackOffUntil) {
                            backOffUntil = tentativeBackOffUntil;
                        }
                    }
                    try {
                        Thread.sleep(msToWait);
                    } catch (InterruptedException ex) {
                        throw new IOException(e);
                    }
                } catch (GenAiException e) {
                    LOGGER.error("Could not complete GenAI request " + request.getId(), e);
                    throw e;
                } catch (Exception e) {
                    // Shares errorCount with the retryable branch, so mixed failure types together
                    // use up the same retry budget.
                    errorCount++;
                    if (errorCount > this.getMaxRetries()) {
                        LOGGER.warn("GenAI request " + request.getId() + " failed, errorCount: " + errorCount + ",  Giving up.");
                        // Rethrows IOExceptions unchanged and wraps any other exception, matching
                        // the method's declared IOException.
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        } else {
                            throw new IOException(e);
                        }
                    }
                    LOGGER.warn("GenAI request " + request.getId() + " failed with a generic error, errorCount: " + errorCount + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
                    try {
                        Thread.sleep(DEFAULT_WAIT_MS);
                    } catch (InterruptedException ex) {
                        throw new IOException(e);
                    }
                }
            }
            // Reached only when stop() was called before an attempt.
            return null;
        } finally {
            // Returns the client to the pool even when the request fails, so it can be reused;
            // without this, permits would run out and callers would wait forever.
            clientsIdle.add(client);
        }
    }

    public void stop()
    {
        this.stopRequested=true;
    }



    /**
     * Returns the user names normalized, followed by the model, service, warning and error names,
     * all with the "GenAI|" prefix.
     */
    public List<String> getAiMetadataNames(List<String> userDefinedNames)
    {
        List<String> genAiMetadataNames = new ArrayList<>();
        for(String userDefinedName : userDefinedNames)
        {
            genAiMetadataNames.add(getNormalizedMetadataName(userDefinedName));
        }
        genAiMetadataNames.addAll(getModelServiceMetadataNames());
        genAiMetadataNames.add(getNormalizedMetadataName(GEN_AI_WARNING_METADATA));
        genAiMetadataNames.add(getNormalizedMetadataName(GEN_AI_ERROR_METADATA));

        return genAiMetadataNames;
    }

    public List<String> getModelServiceMetadataNames()
    {
        List<String> genAiMetadataNames = new ArrayList<>();
        genAiMetadataNames.add(getNormalizedMetadataName(GEN_AI_MODEL));
        genAiMetadataNames.add(getNormalizedMetadataName(GEN_AI_SERVICE));
        return genAiMetadataNames;
    }

    /**
     * Adds the prefix only when it is missing; for example, "Summary" becomes "GenAI|Summary",
     * while "GenAI|Summary" is returned unchanged.
     */
    public static String getNormalizedMetadataName(String name)
    {
        if(name.startsWith("GenAI|"))
        {
            return name;
        }else
        {
            return "GenAI|" + name;
        }
    }

    public void setItemGenAiMetadata(Item item, String name, String value)
    {
        setItemGenAiMetadata(item, name, value, false);
    }

    public void setItemGenAiMetadata(Item item, String name, String value, boolean autoParseJson)
    {
        setItemGenAiMetadata(item, name, value, autoParseJson, true);
    }

    /**
     * Writes a value under the normalized name while holding the item's lock, and stores null as
     * "". With autoParseJson, any markdown fences are stripped and the JSON is parsed. The old
     * value and all its sub-keys are removed and the parsed structure is written flattened; on a
     * parse failure, the raw text is stored instead. In the JSON path, only leaf names are added
     * to the profile, not the base name.
     */
    public void setItemGenAiMetadata(Item item, String name, String value, boolean autoParseJson, boolean updateMetadataProfile)
    {
        String effectiveName = getNormalizedMetadataName(name);
        ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
        if(value == null)
        {
            value = "";
        }
        synchronized(item) {

            if (autoParseJson) {
                try {
                    Object valueMap = SerializationUtils.fromJson(stripJsonMarkdown(value));
                    removeItemMetadata(customMetadata, effectiveName);
                    assignItemMetadata(customMetadata, effectiveName, valueMap, updateMetadataProfile);
                    return;
                } catch (Exception e) {
                    LOGGER.warn("Cannot parse JSON for GenAI metadata " + effectiveName + ", item: " + item.getGuid() + ", " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                }
            }

            // Skips the write when the stored value already equals the new text; otherwise the old
            // value is removed before putText.
            if (!value.equals(customMetadata.get(effectiveName))) {
                customMetadata.remove(effectiveName);
                customMetadata.putText(effectiveName, value);
            }

            if (updateMetadataProfile) {
                if (this.metadataNames.add(effectiveName)) {
                    this.createOrUpdateMetadataProfile();
                }
            }

        }
    }

    /**
     * Trims the text and removes a leading "```json" or "```" fence and a trailing "```" fence;
     * for example, "```json\n{\"a\":1}\n```" becomes "{\"a\":1}".
     */
    private static String stripJsonMarkdown(String response)
    {
        response = response.trim();
        if(response.startsWith("```json"))
        {
            response = response.substring(7);
        }
        if(response.startsWith("```"))
        {
            response = response.substring(3);
        }
        if(response.endsWith("```"))
        {
            response = response.substring(0, response.length() - 3);
        }
        response = response.trim();

        return response;
    }

    /**
     * Removes the name and every "name|..." sub-key. Keys are collected first so that the key set
     * is not changed while it is being iterated.
     */
    private static void removeItemMetadata(ItemCustomMetadataMap customMetadata, String metadataName)
    {
        List<String> keysToRemove = new ArrayList<>();
        for(String key : customMetadata.keySet())
        {
            if(key.equals(metadataName) || key.startsWith(metadataName + "|")) {
                keysToRemove.add(key);
            }
        }
        if(!keysToRemove.isEmpty())
        {
            synchronized(customMetadata) {
                for (String key : keysToRemove) {
                    customMetadata.remove(key);
                }
            }
        }
    }

    /**
     * Flattens recursively: each map key adds "|key", and lists become maps keyed from 1. For
     * example, {"a":{"b":1},"c":["x","y"]} under "GenAI|R" gives "GenAI|R|a|b", "GenAI|R|c|1" and
     * "GenAI|R|c|2". Each leaf name is recorded for the profile before its value is stored.
     */
    private void assignItemMetadata(ItemCustomMetadataMap customMetadata, String baseMetadataName, Object value, boolean updateMetadataProfile)
    {

        if(value instanceof Map)
        {
            Map valueMap = (Map) value;
            for(Object key : valueMap.keySet())
            {
                String keyString = key.toString();
                String metadataName = baseMetadataName + "|" + keyString;
                assignItemMetadata(customMetadata, metadataName, valueMap.get(key), updateMetadataProfile);
            }
        }
        else if(value instanceof List)
        {
            List valueList = (List) value;
            Map<Integer, Object> valueMap = new HashMap<>();
            int i = 1;
            for(Object item : valueList)
            {
                valueMap.put(i, item);
                i++;
            }
            assignItemMetadata(customMetadata, baseMetadataName, valueMap, updateMetadataProfile);

        }else
        {
            if(updateMetadataProfile) {
                if (this.metadataNames.add(baseMetadataName)) {
                    this.createOrUpdateMetadataProfile();
                }
            }
            try{
                // A strict "yyyy-MM-dd" value with a year from 1901 to 2099 is stored as a date;
                // anything else falls through to the general parse.
                DateTime dateTime = DateTime.parse(value.toString(), DateTimeFormat.forPattern("yyyy-MM-dd"));
                if(dateTime.getYear() > 1900 && dateTime.getYear() < 2100) {
                    customMetadata.putDate(baseMetadataName, dateTime);
                    return;
                }
            }catch(Exception e)
            {
                // NOOP
            }
            try {
                DateTime dateTime = DateTime.parse(value.toString());
                // Numbers and digits-only strings such as "1234" can also parse as dates in the
                // general format, so they are excluded and stored as plain values. A null leaf
                // fails both parses and is stored as "".
                if (!(value instanceof Number) && !StringUtils.isNumeric(value.toString())
                        && dateTime.getYear() > 1900 && dateTime.getYear() < 2100) {
                    customMetadata.putDate(baseMetadataName, dateTime);
                } else {
                    customMetadata.put(baseMetadataName, Objects.requireNonNullElse(value, ""));
                }
            } catch (Exception e) {
                customMetadata.put(baseMetadataName, Objects.requireNonNullElse(value, ""));
            }
        }
    }

    /**
     * Removes the normalized name and all of its "name|..." sub-keys from the item's custom
     * metadata, holding the item's lock while removing; it does nothing when no key matches.
     */
    public static void clearItemGenAiMetadata(Item item, String name)
    {
        String effectiveName = getNormalizedMetadataName(name);
        ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
        Set<String> removeKeys = new HashSet<>();
        for(String key : customMetadata.keySet())
        {
            if(key.equals(effectiveName) || key.startsWith(effectiveName + "|")) {
                removeKeys.add(key);
            }
        }
        if(!removeKeys.isEmpty())
        {
            synchronized(item) {
                for (String key : removeKeys) {
                    customMetadata.remove(key);
                }
            }
        }
    }

    /**
     * Falls back to DEFAULT_MAX_RETRIES when the service does not set a value.
     */
    public int getMaxRetries() {
        if(this.genAiService.getMaxRetries() != null) {
            return this.genAiService.getMaxRetries();
        }else{
            return DEFAULT_MAX_RETRIES;
        }
    }

    public GenAiService getGenAiService() {
        return this.genAiService;
    }

    /**
     * Replaces the placeholders only when they appear in the text. {doc_id} uses the document
     * number of the first production set item in set iteration order, and throws a GenAiException
     * when the item has none. Items without a production set are accepted as long as the text does
     * not use {doc_id}.
     */
    public static String evalItemParameters(Item item, String documentPromptText) throws GenAiException {
        if (documentPromptText.contains(DOC_ID_PARAMETER)) {
            String docId = "";
            Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();
            if(productionSetItems.isEmpty())
            {
                throw new GenAiException("Item does not have a Doc ID");
            }
            for (ProductionSetItem productionSetItem : productionSetItems) {
                docId = productionSetItem.getDocumentNumber().toString();
                break;
            }
            documentPromptText = documentPromptText.replace(DOC_ID_PARAMETER, docId);
        }
        if (documentPromptText.contains(ITEM_GUID_PARAMETER)) {
            documentPromptText = documentPromptText.replace(ITEM_GUID_PARAMETER, item.getGuid());
        }
        if (documentPromptText.contains(ITEM_NAME_PARAMETER)) {
            documentPromptText = documentPromptText.replace(ITEM_NAME_PARAMETER, item.getName());
        }
        return documentPromptText;
    }


}
