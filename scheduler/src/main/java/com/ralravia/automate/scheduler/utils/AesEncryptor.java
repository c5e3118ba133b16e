package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.SymmetricKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-time AES keys for values a client sends protected (such as masked job parameters).
 * <p>
 * A new key is a random 256-bit AES key and a random IV seed, both Base64. Its id is the key and
 * seed sealed with the Scheduler's own {@link com.ralravia.automate.utils.security.Encryptor}, so
 * the Scheduler keeps no key store: the id alone gives the key back. A value is encrypted with
 * AES/GCM (128-bit tag) under an IV made of the first 12 bytes of SHA-256(seed + ":" + value
 * name), and sent Base64-encoded.
 */
public class AesEncryptor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AesEncryptor.class);
    private static final String SEPARATOR = ":";

    private final SchedulerApplication schedulerApplication;
    private final SecureRandom random = new SecureRandom();

    public AesEncryptor(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    public SymmetricKey generateNewKey() {
        // 32 bytes make the 256-bit key. The 16-byte seed only feeds the IV hash, so its length
        // does not set the IV size.
        byte[] key = new byte[32];
        byte[] ivSeed = new byte[16];
        random.nextBytes(key);
        random.nextBytes(ivSeed);
        SymmetricKey symmetricKey = new SymmetricKey();
        symmetricKey.setKey(Base64.getEncoder().encodeToString(key));
        symmetricKey.setIvSeed(Base64.getEncoder().encodeToString(ivSeed));
        try {
            // The sealed text is "key:seed". Base64 never contains ":", so decryptKey can split it
            // back into exactly two parts.
            symmetricKey.setId(schedulerApplication.getEncryptor().encrypt(symmetricKey.getKey() + SEPARATOR + symmetricKey.getIvSeed()));
        } catch (IOException e) {
            // No key is handed out without an id, because the id is the only way to get the key
            // back.
            throw new IllegalStateException("Cannot seal one-time key", e);
        }
        return symmetricKey;
    }

    /**
     * The key sealed in the id, or null when the id cannot be opened or holds a key of another
     * size than keySize bits.
     */
    public SymmetricKey decryptKey(String keyId, int keySize) {
        try {
            String[] parts = schedulerApplication.getEncryptor().decrypt(keyId).split(SEPARATOR);
            // The decoded key length in bits must equal keySize. For example, 32 bytes times 8 is
            // 256. Malformed Base64 throws IllegalArgumentException, which is caught below.
            if (parts.length != 2 || Base64.getDecoder().decode(parts[0]).length * 8 != keySize) {
                return null;
            }
            SymmetricKey symmetricKey = new SymmetricKey();
            symmetricKey.setId(keyId);
            symmetricKey.setKey(parts[0]);
            symmetricKey.setIvSeed(parts[1]);
            return symmetricKey;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot open one-time key", e);
            return null;
        }
    }

    /**
     * The plain text of the named value, or null when it does not decrypt with the key.
     */
    public String decrypt(String name, SymmetricKey symmetricKey, String cipherText) {
        if (symmetricKey == null || cipherText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(symmetricKey.getKey()), "AES"),
                    new GCMParameterSpec(128, getIv(symmetricKey, name)));
            // doFinal checks the 128-bit tag. A wrong key, a wrong value name or altered text
            // throws a GeneralSecurityException, and text that is not Base64 throws
            // IllegalArgumentException. Both give null.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The name must be the same one the sender used, or the IV differs and the tag check fails.
     * Each name under one seed gives its own IV.
     */
    private static byte[] getIv(SymmetricKey symmetricKey, String name) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((symmetricKey.getIvSeed() + SEPARATOR + name).getBytes(StandardCharsets.UTF_8));
        // 12 bytes is the usual GCM IV length. The other 20 bytes of the 32-byte digest are
        // dropped.
        return Arrays.copyOf(digest, 12);
    }
}
