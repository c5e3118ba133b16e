package com.ralravia.automate.utils.general;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class HashingUtils {

	public static byte[] digestSha256(byte[] data) {
		return digest("SHA-256", data);
	}

	public static byte[] digestMd5(byte[] data) {
		return digest("MD5", data);
	}

	/**
	 * Lower case hex of the SHA-256 digest of the text's UTF-8 bytes.
	 */
	public static String digestAsHex(String text) {
		// SHA-256 yields 32 bytes, so the result is always 64 hex characters, and the same text
		// always gives the same string.
		return Hex.encodeHexString(digestSha256(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			// getInstance returns a new digest object on each call, so concurrent callers never
			// share digest state.
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-256 and MD5
			throw new IllegalStateException(e);
		}
	}
}
