/*
 * Turns a Relativity impersonation JWT into a bearer user. The token is verified with HMAC-SHA256
 * using the service's shared secret, it must carry an expiry that has not passed, and its claims
 * are then read into a RelativityImpersonatedUser.
 */
package com.ralravia.automate.scheduler.security.relativity;

import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ralravia.automate.utils.models.internal.user.RelativityUserImpersonationService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RelativityImpersonationUtils {

    private static final String USER_EMAIL_CLAIM = "email";
    private static final String USER_ARTIFACT_ID_CLAIM = "artifactId";

    public static RelativityImpersonatedBearerUser getUserFromToken(RelativityUserImpersonationService relativityUserImpersonationService, String token) throws JwkException, JWTVerificationException {

        // Decoding only parses the token. The verify call that follows checks the signature
        // against the service secret and throws JWTVerificationException on a mismatch.
        DecodedJWT jwt = JWT.decode(token);
        Algorithm algorithm = Algorithm.HMAC256(relativityUserImpersonationService.getSecret().getBytes(StandardCharsets.UTF_8));
        algorithm.verify(jwt);

        // A token with no expiry is refused outright rather than treated as never expiring.
        if (jwt.getExpiresAt() == null) {
            throw new JwkException("Token is missing expiration date");
        } else if (jwt.getExpiresAt().before(new Date())) {
            throw new JwkException("Token expired");
        }

        try {
            RelativityImpersonatedUser relativityImpersonatedUser = new RelativityImpersonatedUser();
            relativityImpersonatedUser.setUserEmail(jwt.getClaim(USER_EMAIL_CLAIM).asString());
            // The artifact id claim is read as an integer and stored as its decimal string, so
            // 1234 becomes "1234".
            relativityImpersonatedUser.setUserId("" + jwt.getClaim(USER_ARTIFACT_ID_CLAIM).asInt());
            // Group membership is not taken from the token, so the user always carries an empty
            // group list.
            List<RelativityObject> relativityGroups = new ArrayList<>();
            relativityImpersonatedUser.setUserGroups(relativityGroups);
            RelativityImpersonatedBearerUser user = new RelativityImpersonatedBearerUser(relativityImpersonatedUser);
            return user;
        } catch (Exception e) {
            throw new JwkException("Cannot decode Relativity User", e);
        }
    }
}
