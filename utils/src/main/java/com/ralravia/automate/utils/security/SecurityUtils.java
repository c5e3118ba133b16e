package com.ralravia.automate.utils.security;

import com.ralravia.automate.utils.general.HashingUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;

public class SecurityUtils {

	/**
	 * This one generator is shared by all the random helpers below.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();
	private static final String HMAC_ALGORITHM = "HmacSHA512";
	private static final int SHORT_HASH_LENGTH = 8;

	/**
	 * 32 random bytes as lower case hex.
	 */
	public static String getSecureRandomSecret() {
		byte[] secret = new byte[32];
		secureRandom.nextBytes(secret);
		// 32 bytes give 64 hex characters.
		return Hex.encodeHexString(secret);
	}

	public static int getSecureRandomInt() {
		return secureRandom.nextInt();
	}

	public static String getRandomAlphaNumericString(int length) {
		// With start and end both 0 and letters and numbers requested, the pool is ASCII letters
		// and digits, drawn from secureRandom. A negative length throws IllegalArgumentException.
		return RandomStringUtils.random(length, 0, 0, true, true, null, secureRandom);
	}

	/**
	 * The token a server and the scheduler both derive from their shared API secret: the hex SHA-256
	 * of the instance id followed by the secret.
	 */
	public static String getTokenFromApiSecret(String apiSecret, String instanceId) {
		// Both sides must join the instance id and then the secret in this order. Swapping them
		// gives a different token.
		return HashingUtils.digestAsHex(instanceId + apiSecret);
	}

	/**
	 * As {@link #getTokenFromApiSecret(String, String)}, with the nonce put first.
	 */
	public static String getTokenFromApiSecret(String apiSecret, String instanceId, String nonce) {
		// A different nonce gives a different token for the same secret and instance.
		return HashingUtils.digestAsHex(nonce + instanceId + apiSecret);
	}

	public static byte[] computeSha256(String text) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String computeSha256Hex(String text) throws NoSuchAlgorithmException {
		return Hex.encodeHexString(computeSha256(text));
	}

	/**
	 * The first 8 hex digits of the SHA-256 of the text: a short code that stands for a message
	 * without showing it.
	 */
	public static String computeShortSha256Hex(String text) {
		// 8 hex digits carry only 32 bits, so distinct texts can share a code.
		return HashingUtils.digestAsHex(text).substring(0, SHORT_HASH_LENGTH);
	}

	public static String computeMd5Hex(byte[] data) throws NoSuchAlgorithmException {
		// The 16 digest bytes give 32 hex characters.
		return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(data));
	}

	/**
	 * HMAC-SHA512 of the payload's UTF-8 bytes under the key's UTF-8 bytes.
	 */
	public static byte[] computeHmac(String payload, String key) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(HMAC_ALGORITHM);
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
		return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
	}

	public static String computeHmacHex(String payload, String key) throws NoSuchAlgorithmException, InvalidKeyException {
		return Hex.encodeHexString(computeHmac(payload, key));
	}

	/**
	 * Whether the signature is the HMAC of the payload under the key, compared in constant time.
	 */
	public static boolean validateHmac(byte[] signature, String payload, String key) throws NoSuchAlgorithmException, InvalidKeyException {
		// A null signature gives false rather than an exception, and a signature of a different
		// length never matches.
		return MessageDigest.isEqual(computeHmac(payload, key), signature);
	}

	public static byte[] computeHmac256(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		// Unlike computeHmac, the data and key here are raw bytes with no UTF-8 conversion.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}
}
