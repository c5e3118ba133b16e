/*
 * Gives Discover-backed operations a shared REST client and per-run fields for a case id, stage
 * name and progress. Subclasses must call initializeDiscoverClient before using
 * discoverRestClient, because the client is built only there. All shared fields are transient.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestClient;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class DiscoverOperation extends Operation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DiscoverOperation.class);

    protected transient String discoverCaseId;
    protected transient DiscoverRestClient discoverRestClient;

    protected transient String stageName;
    protected transient double percentageComplete;

    protected void initializeDiscoverClient() throws ParameterException, GeneralSecurityException {
        // The hostname and certificate fingerprints come from workflow parameters. The API token
        // comes from a protected parameter and is trimmed, so surrounding whitespace does not
        // reach the client.
        String discoverHostname = executionContext.evalParameters("{wfn_discover_hostname}", this);
        String discoverApiToken = executionContext.evalProtectedParameter("{wfn_discover_api_token_protected}").trim();

        // The fingerprint parameter is parsed as JSON and copied into a set, so duplicate
        // fingerprints collapse into one.
        Set<String> discoverWhitelistedCertificateFingerprints = new HashSet<>((Collection<String>) SerializationUtils.fromJson(executionContext.evalParameters("{wfn_discover_whitelisted_cert_fingerprints}", this)));
        discoverRestClient = new DiscoverRestClient(discoverHostname, discoverApiToken, new DummyLogChannel(), discoverWhitelistedCertificateFingerprints);
        // Links the client back to this operation after construction.
        discoverRestClient.setOperation(this);
    }

}
