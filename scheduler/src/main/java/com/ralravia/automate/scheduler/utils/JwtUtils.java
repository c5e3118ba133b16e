/*
 * Copies every claim of a decoded token into a plain map keyed by claim name, with each value read
 * as a string.
 */
package com.ralravia.automate.scheduler.utils;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.HashMap;
import java.util.Map;

public class JwtUtils {

    public static Map<String, Object> getClaimsFromToken(DecodedJWT token){
        Map<String, Object> userInfo = new HashMap<>();
        Map<String, Claim> claims = token.getClaims();

        for (String claimName : claims.keySet()) {
            Claim claim = claims.get(claimName);
            // asString yields null for claims whose JSON value is not a string, so such claims are
            // stored with a null value.
            userInfo.put(claimName, claim.asString());
        }
        return userInfo;
    }

}
