/*
 * Adds no behaviour of its own: it overrides nothing, so every call runs the implementations
 * inherited from RelativityRestV1Client, unlike Relativity11RestV1Client, which replaces many of
 * them.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;

import java.security.GeneralSecurityException;
import java.util.Set;

/**
 * Client designed to communicate with the Relativity 12 REST v1 API.
 */
public class Relativity12RestV1Client extends RelativityRestV1Client{

    /**
     * Being protected, instances are created only from this package or subclasses; all arguments
     * go straight to the superclass.
     */
    protected Relativity12RestV1Client(RelativityService relativityService, RelativityUserCredential userCredential, String clientName, LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
        super(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);
    }
}
