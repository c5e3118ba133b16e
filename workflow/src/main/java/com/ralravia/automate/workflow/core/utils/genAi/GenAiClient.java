/*
 * Base class for generative-AI clients: subclasses supply the model list and the actual call,
 * while getResponse adds the shared steps around it. It rewrites system-role messages to the user
 * role unless the service enables system roles, runs getResponseInternal on a separate thread and
 * waits up to the service timeout, which defaults to 60 seconds. The worker's result or exception
 * is handed back to the caller; a worker still running after the wait produces a
 * RetryableGenAiException. raiseForStatus maps HTTP status codes to GenAiException or its
 * retryable subclass.
 */
package com.ralravia.automate.workflow.core.utils.genAi;

import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class GenAiClient {

    private static final int DEFAULT_TIMEOUT_S = 60;

    protected GenAiService genAiService;
    protected GenAiUserCredential genAiUserCredential;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiClient.class);

    public GenAiClient(GenAiService genAiService) {
        this.genAiService = genAiService;
        // The credential must be a GenAiUserCredential; any other type throws ClassCastException
        // here.
        this.genAiUserCredential = (GenAiUserCredential) genAiService.getUserCredential();
    }

    public abstract List<GenAiModel> getAvailableModels();

    protected abstract GenAiResponse getResponseInternal(GenAiRequest genAiRequest) throws IOException;

    private void normalizeRequest(GenAiRequest request){
        // A null flag counts as disabled; the caller's message objects are changed in place.
        if (genAiService.getEnableSystemRole() == null || !genAiService.getEnableSystemRole()) {
            for (GenAiMessage genAiMessage : request.getMessages()) {
                if ("system".equals(genAiMessage.getRole())) {
                    genAiMessage.setRole("user");
                }
            }
        }
    }

    public GenAiResponse getResponse(GenAiRequest request) throws IOException {
        LOGGER.info("GenAI request " + request.getId() + " started");
        normalizeRequest(request);
        // The reference and the one-element array carry the worker's result or exception out of
        // the lambda; join makes the worker's writes visible once it has finished.
        AtomicReference<GenAiResponse> responseReference = new AtomicReference<>(null);
        IOException[] exception = new IOException[]{null};

        // e.g. a 60 s timeout gives a 60000 ms join.
        int timeoutMs = getTimeoutS() * 1000;
        Thread thread = new Thread(() -> {
            try {
                responseReference.set(getResponseInternal(request));
            } catch (IOException e) {
                exception[0] = e;
            } catch (Exception e) {
                // Non-IO exceptions are wrapped so callers only see IOException; throwables that
                // are not Exceptions leave both slots null, so getResponse returns null.
                exception[0] = new IOException(e);
            }
        });
        thread.start();
        try {
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the wait with an IOException, and the worker is left
            // running.
            throw new IOException(e);
        }
        // A live thread after join means the timeout ran out; a failure to stop it is only logged,
        // and the timeout is still reported.
        if (thread.isAlive()) {
            // thread.stop() is deprecated
            try {
                thread.stop();
            } catch (Exception e) {
                LOGGER.warn("Cannot stop timed out GenAI thread", e);
            }
            // The message-only constructor is used, so msToWait stays null, e.g. "Timeout 60s".
            throw new RetryableGenAiException("Timeout " + getTimeoutS() + "s");
        }
        if (exception[0] != null) {
            throw exception[0];
        }
        return responseReference.get();
    }

    public int getTimeoutS() {
        return (genAiService.getTimeoutS() != null) ? genAiService.getTimeoutS() : DEFAULT_TIMEOUT_S;
    }

    protected void raiseForStatus(Response response) throws GenAiException {
        // 429 and 500/502/503/504 are retryable and are checked before the success range; other
        // codes such as 501 fall through to the error parsing below.
        if (response.status_code == 429 || response.status_code == 500 ||
                response.status_code == 502 || response.status_code == 503 || response.status_code == 504) {
            throw new RetryableGenAiException("Generic error HTTP/" + response.status_code);
        }
        if (response.status_code >= 200 && response.status_code < 300) {
            return;
        }
        try {
            // The body's "error" key wins over "detail", with the raw text as a fallback; e.g. 400
            // with {"error":"bad"} gives "HTTP/400, bad". The GenAiException is rethrown as is,
            // while a parse failure yields the raw-text message.
            Map<String, Object> errorResponse = SerializationUtils.fromJson(response.text);
            if (errorResponse.containsKey("error")) {
                throw new GenAiException("HTTP/" + response.status_code + ", " + errorResponse.get("error"));
            } else if (errorResponse.containsKey("detail")) {
                throw new GenAiException("HTTP/" + response.status_code + ", " + errorResponse.get("detail"));
            } else {
                throw new GenAiException("HTTP/" + response.status_code + ", " + response.text);
            }
        } catch (GenAiException e) {
            throw e;
        }catch (Exception e){
            throw new GenAiException("HTTP/" + response.status_code + ", " + response.text);
        }

    }
}
