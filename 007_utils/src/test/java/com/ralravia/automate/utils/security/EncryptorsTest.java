package com.ralravia.automate.utils.security;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EncryptorsTest {

    @Test
    void idEncryptorRoundTripNeedsSameId() throws IOException {
        String cipherText = new IdEncryptor("session").encrypt("secret details");
        assertNotEquals("secret details", cipherText);
        assertEquals("secret details", new IdEncryptor("session").decrypt(cipherText));
        assertThrows(IOException.class, () -> new IdEncryptor("utilization").decrypt(cipherText));
    }

    @Test
    void legacyIdEncryptorRoundTrip() throws IOException {
        String cipherText = new LegacyIdEncryptor("key").encrypt("<workflow/>");
        assertEquals("<workflow/>", new LegacyIdEncryptor("key").decrypt(cipherText));
    }
}
