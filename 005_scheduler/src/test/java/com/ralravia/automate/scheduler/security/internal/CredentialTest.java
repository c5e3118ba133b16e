package com.ralravia.automate.scheduler.security.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class CredentialTest {

    @Test
    void plainPasswordMatchesOnlyItself() {
        Credential credential = new Credential();
        credential.setPassword("s3cret");
        assertTrue(credential.checkPassword("s3cret"));
        assertFalse(credential.checkPassword("S3cret"));
        assertFalse(credential.checkPassword(null));
    }

    @Test
    void hashedPasswordIsCheckedWithItsSaltAndIterations() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes();
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("s3cret".toCharArray(), salt, 1000, 256)).getEncoded();
        Credential credential = new Credential();
        credential.setSalt(Base64.getEncoder().encodeToString(salt));
        credential.setIterations(1000);
        credential.setHash(Base64.getEncoder().encodeToString(hash));
        assertTrue(credential.checkPassword("s3cret"));
        assertFalse(credential.checkPassword("wrong"));

        credential.setIterations(999);
        assertFalse(credential.checkPassword("s3cret"));
    }
}
