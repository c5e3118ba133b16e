package com.ralravia.automate.utils.security;

import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.github.windpapi4j.WinDPAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Protects text with the Windows Data Protection API, for the current user or (localMachine) for
 * any user of this machine; the text form is Base64. Off Windows every call fails with an
 * IOException.
 */
public class WinDPAPIEncyptor extends Encryptor {
    /**
     * This is fixed at construction, so every call on one instance uses the same flags.
     */
    private final boolean localMachine;

    public WinDPAPIEncyptor() {
        this(false);
    }

    public WinDPAPIEncyptor(boolean localMachine) {
        this.localMachine = localMachine;
    }

    /**
     * A new WinDPAPI is built for each call, and nothing is kept between calls.
     */
    private WinDPAPI getWinDpapi() throws IOException {
        if (!WinDPAPI.isPlatformSupported()) {
            throw new IOException("Windows DPAPI is not available on this platform");
        }
        try {
            if (localMachine) {
                // UI_FORBIDDEN keeps the API from showing any prompt. LOCAL_MACHINE lets any user
                // of this machine unprotect the result.
                return WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN, WinDPAPI.CryptProtectFlag.CRYPTPROTECT_LOCAL_MACHINE);
            }
            return WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
        } catch (InitializationFailedException e) {
            throw new IOException("Cannot initialize Windows DPAPI", e);
        }
    }

    @Override
    public String encrypt(String plainText) throws IOException {
        try {
            // A null plain text throws NullPointerException, not IOException.
            return Base64.getEncoder().encodeToString(getWinDpapi().protectData(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (WinAPICallFailedException e) {
            throw new IOException("Cannot encrypt", e);
        }
    }

    @Override
    public String decrypt(String cipherText) throws IOException {
        try {
            // Bad Base64 becomes an IOException. A null text throws NullPointerException, which is
            // not caught here.
            return new String(getWinDpapi().unprotectData(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (WinAPICallFailedException | IllegalArgumentException e) {
            throw new IOException("Cannot decrypt", e);
        }
    }
}
