package com.ralravia.automate.utils.security;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The earlier id-based form, still read: AES-128-CBC under the first 16 bytes of the SHA-256 of
 * the id; the text form is Base64 of the random 16-byte IV followed by the cipher text.
 */
public class LegacyIdEncryptor extends Encryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * This is one AES block. The first 16 bytes of every stored value are read back as this IV.
     */
    private static final int IV_LENGTH = 16;
    private static final SecureRandom secureRandom = new SecureRandom();

    private final SecretKeySpec key;

    public LegacyIdEncryptor(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            // Only 16 of the 32 digest bytes are kept, giving AES-128. For the same id this key
            // differs from IdEncryptor's, so neither form reads the other.
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot derive key", e);
        }
    }

    @Override
    public String encrypt(String plainText) throws IOException {
        // A null plain text throws NullPointerException here, rather than returning null as
        // IdEncryptor does.
        try {
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] cipherBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Padding rounds the cipher text up to the next whole block: 5 bytes give 16, and 16
            // bytes give 32. With the IV added, 5 bytes of text become 32 bytes, which is 44
            // Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherBytes.length).put(iv).put(cipherBytes).array());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt", e);
        }
    }

    @Override
    public String decrypt(String cipherText) throws IOException {
        try {
            byte[] bytes = Base64.getDecoder().decode(cipherText);
            // Padding always adds at least one block, so a valid value is always longer than the
            // IV alone.
            if (bytes.length <= IV_LENGTH) {
                throw new IOException("Cannot decrypt: text too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new IOException("Cannot decrypt", e);
        }
    }
}
