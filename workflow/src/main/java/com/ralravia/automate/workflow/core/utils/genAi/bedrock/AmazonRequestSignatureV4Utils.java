package com.ralravia.automate.workflow.core.utils.genAi.bedrock;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests to AWS services with Signature Version 4 (HMAC-SHA256).
 */
public class AmazonRequestSignatureV4Utils {

	private static final String ALGORITHM = "AWS4-HMAC-SHA256";

	/**
	 * Adds the headers of a signed request to the given ones: Host, X-Amz-Date,
	 * X-Amz-Content-Sha256 and Authorization. Every given header is signed.
	 *
	 * @param path the request path as it is sent, used as the canonical URI
	 * @param query the query string without its "?", or null
	 * @param isoDateTime the request time in UTC, as yyyyMMdd'T'HHmmss'Z'
	 * @return the given header map, with the added headers
	 */
	public static Map<String, String> calculateAuthorizationHeaders(String method, String host, String path, String query,
			Map<String, String> headers, byte[] body, String isoDateTime, String awsAccessKey, String awsSecretKey,
			String awsRegion, String awsService) throws GeneralSecurityException {
		// The hash is computed once and used both in the X-Amz-Content-Sha256 header and as the
		// last line of the canonical request, so the two always match.
		String bodySha256 = hex(MessageDigest.getInstance("SHA-256").digest(body));
		// The first eight characters are the yyyyMMdd part; a shorter timestamp throws
		// StringIndexOutOfBoundsException.
		String date = isoDateTime.substring(0, 8);
		// These are added before canonicalization so they are signed too; the caller's map is
		// changed in place.
		headers.put("Host", host);
		headers.put("X-Amz-Date", isoDateTime);
		headers.put("X-Amz-Content-Sha256", bodySha256);

		// Canonical headers: lower case names, sorted, values trimmed with inner runs of spaces
		// folded
		TreeMap<String, String> canonicalHeaders = new TreeMap<>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Two names that differ only in case become a single signed header.
			canonicalHeaders.put(header.getKey().toLowerCase(Locale.US), header.getValue().trim().replaceAll(" +", " "));
		}
		StringBuilder canonicalRequest = new StringBuilder();
		canonicalRequest.append(method).append('\n');
		// The path is not encoded again here, so it must already be in the form that is sent.
		canonicalRequest.append(path == null || path.isEmpty() ? "/" : path).append('\n');
		canonicalRequest.append(canonicalQuery(query)).append('\n');
		for (Map.Entry<String, String> header : canonicalHeaders.entrySet()) {
			canonicalRequest.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		}
		// The empty line ends the header block and is required even though each header line
		// already ends with a newline.
		canonicalRequest.append('\n');
		String signedHeaders = String.join(";", canonicalHeaders.keySet());
		canonicalRequest.append(signedHeaders).append('\n');
		canonicalRequest.append(bodySha256);

		String scope = date + "/" + awsRegion + "/" + awsService + "/aws4_request";
		String stringToSign = ALGORITHM + "\n" + isoDateTime + "\n" + scope + "\n"
				+ hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.toString().getBytes(StandardCharsets.UTF_8)));

		// The key chains HMACs over date, region, service and the terminator, so a signature holds
		// only for that scope.
		byte[] signingKey = hmac(("AWS4" + awsSecretKey).getBytes(StandardCharsets.UTF_8), date);
		signingKey = hmac(signingKey, awsRegion);
		signingKey = hmac(signingKey, awsService);
		signingKey = hmac(signingKey, "aws4_request");
		String signature = hex(hmac(signingKey, stringToSign));

		headers.put("Authorization", ALGORITHM + " Credential=" + awsAccessKey + "/" + scope
				+ ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
		return headers;
	}

	/**
	 * Parameters sorted by name, names and values percent-encoded (all but A-Z a-z 0-9 - _ . ~).
	 */
	private static String canonicalQuery(String query) {
		if (query == null || query.isEmpty()) {
			return "";
		}
		TreeMap<String, List<String>> parameters = new TreeMap<>();
		// Parts are not decoded first, so the query must be given unencoded; an existing "%20"
		// would become "%2520".
		for (String parameter : query.split("&")) {
			int equals = parameter.indexOf('=');
			String name = equals < 0 ? parameter : parameter.substring(0, equals);
			String value = equals < 0 ? "" : parameter.substring(equals + 1);
			// Names are encoded before sorting, so the order follows the encoded form. A part
			// without '=' gets an empty value, for example "a" becomes "a=".
			parameters.computeIfAbsent(encode(name), k -> new ArrayList<>()).add(encode(value));
		}
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
			// Repeated names are kept with their values sorted, for example "b=2&a=1&b=1" gives
			// "a=1&b=1&b=2".
			parameter.getValue().sort(null);
			for (String value : parameter.getValue()) {
				pairs.add(parameter.getKey() + "=" + value);
			}
		}
		return String.join("&", pairs);
	}

	private static String encode(String text) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Masking maps signed bytes to 0-255, so every UTF-8 byte above 127 is escaped, for
			// example "é" becomes "%C3%A9".
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
				encoded.append(c);
			} else {
				encoded.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return encoded.toString();
	}

	private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
