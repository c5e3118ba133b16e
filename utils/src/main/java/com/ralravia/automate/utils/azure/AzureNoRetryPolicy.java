/*
 * Replaces the Azure retry policy with one that sends the request down the rest of the pipeline
 * once per process call. The async and sync paths both first turn a non-replayable body into a
 * replayable one. They then pass a copy of the request to a clone of the next policy, and any
 * failure goes straight back to the caller without another attempt.
 */
package com.ralravia.automate.utils.azure;

import com.azure.core.http.HttpPipelineCallContext;
import com.azure.core.http.HttpPipelineNextPolicy;
import com.azure.core.http.HttpPipelineNextSyncPolicy;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.policy.RetryPolicy;
import com.azure.core.util.BinaryData;
import com.azure.core.util.logging.ClientLogger;

import reactor.core.publisher.Mono;

/*
Retry policy that makes a single attempt without retrying
 */
public class AzureNoRetryPolicy extends RetryPolicy {
    /**
     * The logger is created for RetryPolicy rather than this subclass, so its entries appear under
     * that class name.
     */
    private static final ClientLogger LOGGER = new ClientLogger(RetryPolicy.class);

    @Override
    public Mono<HttpResponse> process(HttpPipelineCallContext context, HttpPipelineNextPolicy next) {
        HttpRequest originalHttpRequest = context.getHttpRequest();
        BinaryData originalRequestBody = originalHttpRequest.getBodyAsBinaryData();
        // A null or already replayable body is used as is; otherwise the body is first buffered
        // asynchronously into replayable form, then the single attempt runs.
        if (originalRequestBody == null || originalRequestBody.isReplayable()) {
            return attemptAsync(context, next, originalHttpRequest);
        } else {
            return originalRequestBody.toReplayableBinaryDataAsync().flatMap(replayableBody -> {
                context.getHttpRequest().setBody(replayableBody);
                return attemptAsync(context, next, originalHttpRequest);
            });
        }
    }

    @Override
    public HttpResponse processSync(HttpPipelineCallContext context, HttpPipelineNextSyncPolicy next) {
        HttpRequest originalHttpRequest = context.getHttpRequest();
        BinaryData originalRequestBody = originalHttpRequest.getBodyAsBinaryData();

        // Synchronous counterpart of the async branch: a non-replayable body is buffered in place
        // on the context's request before the attempt.
        if (originalRequestBody != null && !originalRequestBody.isReplayable()) {
            context.getHttpRequest().setBody(context.getHttpRequest().getBodyAsBinaryData().toReplayableBinaryData());
        }

        return attemptSync(context, next, originalHttpRequest);
    }

    private Mono<HttpResponse> attemptAsync(final HttpPipelineCallContext context, final HttpPipelineNextPolicy next, final HttpRequest originalHttpRequest) {
        // The request is copied before sending, so policies further down work on their own
        // instance.
        context.setHttpRequest(originalHttpRequest.copy());
        // Cloning next lets the rest of the pipeline run from this point; errors are re-emitted
        // unchanged, so nothing triggers a second attempt.
        return next.clone().process()
                .flatMap(Mono::just)
                .onErrorResume(Exception.class, Mono::error);
    }

    private HttpResponse attemptSync(final HttpPipelineCallContext context, final HttpPipelineNextSyncPolicy next, final HttpRequest originalHttpRequest) {
        HttpResponse httpResponse;
        try {
            context.setHttpRequest(originalHttpRequest.copy());
            httpResponse = next.clone().processSync();
        } catch (RuntimeException err) {
            // Runtime failures are logged as errors and rethrown; no retry follows.
            throw LOGGER.logExceptionAsError(err);
        }

        return httpResponse;
    }
}
