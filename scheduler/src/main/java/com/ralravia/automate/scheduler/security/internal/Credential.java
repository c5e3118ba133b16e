package com.ralravia.automate.scheduler.security.internal;

import com.ralravia.automate.utils.general.UidUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One account of the internal credentials configuration. The password is given either in plain
 * text, or as a PBKDF2 (HMAC-SHA256) hash with its salt and iteration count, both Base64-encoded.
 */
public class Credential {
    private String id;
    private String username;
    private String email;
    private String password;
    private String salt;
    private int iterations;
    private String hash;

    /**
     * The configured id, or one derived from the username when none is configured, so that the
     * account keeps the same id across restarts.
     */
    public String getId() {
        // When neither id nor username is configured, this returns null.
        if (id == null && username != null) {
            return UidUtils.fromString(username);
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * True only if the given password matches the plain password, or else the hash; a credential
     * with neither matches nothing.
     */
    public boolean checkPassword(String candidate) {
        if (candidate == null) {
            return false;
        }
        // A plain password, when set, takes precedence, and the hash fields are then never
        // consulted.
        if (password != null) {
            return MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
        }
        // Without a hash, a salt and a positive iteration count, no comparison is possible.
        if (hash == null || salt == null || iterations <= 0) {
            return false;
        }
        try {
            byte[] expected = Base64.getDecoder().decode(hash);
            // The key length is taken from the stored hash, so a 32-byte hash asks for 256 bits of
            // output.
            PBEKeySpec spec = new PBEKeySpec(candidate.toCharArray(), Base64.getDecoder().decode(salt), iterations, expected.length * 8);
            byte[] actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            // Wipes the spec's copy of the candidate characters once the hash is computed.
            spec.clearPassword();
            return MessageDigest.isEqual(expected, actual);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
