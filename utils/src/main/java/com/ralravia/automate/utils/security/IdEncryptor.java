package com.ralravia.automate.utils.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with AES-256-GCM under a key derived (SHA-256) from an id; the text form is Base64 of
 * the random 12-byte IV followed by the cipher text. Without an id, the host name is the id, so
 * only this machine reads back what it wrote.
 */
public class IdEncryptor extends Encryptor {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The first 12 bytes of every stored value are read back as the IV, so changing this length
     * makes earlier values unreadable.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom secureRandom = new SecureRandom();

    private final SecretKeySpec key;

    public IdEncryptor() {
        // The key follows the host name, so values written before the machine is renamed cannot be
        // read after it.
        this(getHostId());
    }

    public IdEncryptor(String id) {
        try {
            // SHA-256 always yields 32 bytes, which makes this AES-256. A null id throws
            // NullPointerException here, not IllegalStateException.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot derive key", e);
        }
    }

    private static String getHostId() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If the lookup fails, values are written under the key for "localhost" and cannot be
            // read later under the real host name.
            return "localhost";
        }
    }

    @Override
    public String encrypt(String plainText) throws IOException {
        if (plainText == null) {
            return null; // an unset secret (e.g. no engine account password) is stored unset
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each call makes the same text encrypt differently every time. GCM
            // must never reuse an IV under one key.
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the cipher text with its tag. For example, 5 bytes of
            // text give 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherBytes.length).put(iv).put(cipherBytes).array());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt", e);
        }
    }

    @Override
    public String decrypt(String cipherText) throws IOException {
        try {
            byte[] bytes = Base64.getDecoder().decode(cipherText);
            // A value of exactly 12 bytes passes this check and then fails in doFinal, which finds
            // no tag.
            if (bytes.length < IV_LENGTH) {
                throw new IOException("Cannot decrypt: text too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new IOException("Cannot decrypt", e);
        }
    }
}
