/*
 * JAX-RS client filter that tags every outgoing request with an X-Request-Module header naming the
 * calling module.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.utilization.AutomateModule;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class AutomateGeneratedRequestFilter implements ClientRequestFilter {
    private final AutomateModule automateModule;

    public AutomateGeneratedRequestFilter(AutomateModule automateModule) {
        this.automateModule = automateModule;
    }

    public AutomateGeneratedRequestFilter() {
        this.automateModule = null;
    }

    @Override
    public void filter(ClientRequestContext clientRequestContext) throws IOException {
        // Falls back to "unknown" when created with the no-argument constructor; add appends a
        // value rather than replacing an existing one.
        clientRequestContext.getHeaders().add("X-Request-Module", automateModule != null ? automateModule.getValue() : "unknown");
    }
}
