package com.ralravia.automate.utils.security;

/**
 * Encrypts with a secret key (such as a licence key's secret), in the same form as
 * {@link IdEncryptor}, so whoever holds the key can read the values back.
 */
public class KeyEncryptor extends IdEncryptor {

    /**
     * The key is hashed as an id is, so the same key string always gives the same AES key.
     */
    public KeyEncryptor(String key) {
        super(key);
    }
}
