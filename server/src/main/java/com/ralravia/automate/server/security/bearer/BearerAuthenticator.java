/*
 * Authenticates bearer tokens by comparing the presented token with a hex digest of this server's
 * instance id joined to the configured API secret. A match yields an ApiBearerUser and anything
 * else yields an empty Optional, which Dropwizard treats as a failed login. The token-derivation
 * overloads are public, so other code can compute the same expected token, including a
 * nonce-salted variant that authenticate does not check.
 */
package com.ralravia.automate.server.security.bearer;

import com.ralravia.automate.dropwizard.utils.security.bearer.ApiBearerUser;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.general.HashingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class BearerAuthenticator implements Authenticator<String, BearerUser> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BearerAuthenticator.class);

    private final ServerApplication serverApplication;
    private final ServerConfiguration serverConfiguration;

    private Map<String,BearerUser> apiUserToToken;


    /**
     * The map is created empty and is not read or written anywhere in this class.
     */
    public BearerAuthenticator(ServerApplication serverApplication, ServerConfiguration serverConfiguration) {
        this.serverApplication = serverApplication;
        this.serverConfiguration = serverConfiguration;
        apiUserToToken = new ConcurrentHashMap<>();
    }

    public String getTokenFromApiSecret(){
        return getTokenFromApiSecret(serverApplication.getInstanceId());
    }

    /**
     * The plaintext is the instance id followed directly by the secret, so for a given instance
     * and secret the token never changes; for example, id "abc" and secret "s" always hash "abcs".
     */
    public String getTokenFromApiSecret(String instanceId){
        String plaintext = instanceId+serverConfiguration.getApiSecret();
        return HashingUtils.digestAsHex(plaintext);
    }

    /**
     * The nonce is prepended, so each nonce gives a different token for the same instance and
     * secret; authenticate does not use this variant.
     */
    public String getTokenFromApiSecret(String instanceId, String nonce){
        String plaintext = nonce+instanceId+serverConfiguration.getApiSecret();
        return HashingUtils.digestAsHex(plaintext);
    }


    @Override
    public Optional<BearerUser> authenticate(String token) throws AuthenticationException {
        ApiBearerUser user = null;

        // Only the token for this server's own instance id is accepted; tokens derived for another
        // instance id or with a nonce do not match.
        if (token.equals(getTokenFromApiSecret())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Token is for SSO authentication");
            }
            user = new ApiBearerUser();
        }

        
        // An empty Optional rather than an exception tells Dropwizard the credentials were
        // rejected.
        if (user == null){
            return Optional.empty();
        }

        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("User session is valid: "+user.toString());
        }
        return Optional.of(user);
    }
}
