/*
 * Produces UUID-formatted identifiers. fromString derives one deterministically from text and a
 * salt by hashing, getRandom hashes a random string the same way, and getShortId cuts an
 * identifier down to a short prefix.
 */
package com.ralravia.automate.utils.general;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;

public class UidUtils {

    private static final Random random = new SecureRandom();

    public static String fromString(String text) {
        // Uses a fixed built-in salt, so the same text always yields the same identifier.
        return fromString(text, "O7r>Tsl]esp^.bvf");
    }

    public static String fromString(String text, String salt1, String salt2) {
        return fromString(text, salt1 + "-" + salt2);
    }

    public static String fromString(String text, String salt) {
        return getUUID(text, salt).toString();
    }

    private static UUID getUUID(String text, String salt) {
        // The salt wraps the text on both sides. Only the first 16 digest bytes are used, bytes
        // 0–7 as the high half and 8–15 as the low half, taken as they are.
        byte[] digestBytes = HashingUtils.digestSha256((salt + text + salt).getBytes(StandardCharsets.UTF_8));
        ByteBuffer byteBuffer = ByteBuffer.wrap(digestBytes, 0, 8);
        long mostSigBits = byteBuffer.getLong();
        byteBuffer = ByteBuffer.wrap(digestBytes, 8, 8);
        long leastSigBits = byteBuffer.getLong();
        UUID uuid = new UUID(mostSigBits, leastSigBits);
        return uuid;
    }

    public static String getRandom() {
        // Draws 32 random letters and digits from the SecureRandom instance.
        String randomString = RandomStringUtils.random(32, 0, 0, true, true, null, random);
        String value = fromString(randomString);
        return value;
    }

    /**
     * Keeps the part before the first dash, then at most maxLength characters of it, e.g.
     * "1a2b3c4d-…" with 5 gives "1a2b3".
     */
    public static String getShortId(String id, int maxLength) {
        String[] splits = id.split("-");
        id = splits[0];
        return id.substring(0, Math.min(maxLength, id.length()));
    }

    public static String getShortId(String id) {
        return getShortId(id, 5);
    }
}
