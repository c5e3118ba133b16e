/*
 * Decodes the middle (claims) segment of a JWT token and returns it as a map parsed from JSON,
 * without checking the signature. A null token or one without exactly three segments gives an
 * empty map instead of an error.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.exceptions.JwtException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class JwtUtils {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JwtUtils.class);

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getTokenClaimsNoVerify(String token) throws JwtException {
		Map<String, Object> result = new HashMap<>();
		if (token == null) {
			LOGGER.debug("JWT token is null");
			return result;
		}
		// A dot separates header, claims and signature, so "a.b.c" gives three parts, while "a.b"
		// gives two and returns the empty map.
		String[] splits = token.split("\\.");
		if (splits.length != 3) {
			LOGGER.debug("JWT token splits expected 3, got " + splits.length);
			return result;
		}
		// JWT segments are base64url encoded
		String decodedClaims = new String(Base64.getUrlDecoder().decode(splits[1]), StandardCharsets.UTF_8);
		// Only the claims segment is parsed; the header and signature are not used.
		result = SerializationUtils.fromJson(decodedClaims, Map.class);
		return result;
	}
}
