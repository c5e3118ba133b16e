/*
 * Records the outgoing request's headers on a webhook call as "Name: value" lines joined by
 * newlines, then lets the request proceed unchanged. The text is stored before the request is
 * sent, so it is kept even if the call then fails.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.webhook.WebhookCall;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class implements an OkHttp interceptor for capturing request headers.
 */
public class HeadersCaptureInterceptor implements Interceptor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(HeadersCaptureInterceptor.class);
    /**
     * Each request passing through this interceptor overwrites the header text of this one call
     * object.
     */
    private WebhookCall webhookCall;

    /**
     * Constructor capturing a webhook call as a parameter.
     *
     * @param webhookCall
     *            Webhook call.
     */
    public HeadersCaptureInterceptor(WebhookCall webhookCall) {
        this.webhookCall = webhookCall;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Headers headers = request.headers();

        StringBuilder stringBuilder = new StringBuilder();
        // Each name appears once, and headers.get returns only the last value of a header sent
        // several times.
        for (String headerName : headers.names()) {
            if(stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append(headerName);
            stringBuilder.append(": ");
            stringBuilder.append(headers.get(headerName));
        }
        webhookCall.setRequestHeaders(stringBuilder.toString());
        return chain.proceed(request);
    }

}
