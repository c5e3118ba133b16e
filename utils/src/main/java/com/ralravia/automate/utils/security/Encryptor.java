package com.ralravia.automate.utils.security;

import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;

/**
 * Base class for any class that represents an encryption operation
 */
public abstract class Encryptor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Encryptor.class);
    private static Encryptor userInstance;
    private static Encryptor systemInstance;

    /**
     * Round-trips a random message through encrypt and decrypt. It is true only if the text comes
     * back equal; an IOException gives false.
     */
    public boolean test() {
        try {
            String testMessage = UidUtils.getRandom();
            String encryptedMessage = encrypt(testMessage);
            String decryptedMessage = decrypt(encryptedMessage);
            if (! testMessage.equals(decryptedMessage)) {
                return false;
            }
            // This logs at warn level even when the encryptor works.
            LOGGER.warn("Initialized encryptor " + this.getClass());
            return true;
        } catch (IOException e) {
            LOGGER.warn("Cannot initialize encryptor " + this.getClass(), e);
            return false;
        }
    }
    /**
     * Encrypts provided content
     * @param plainText Text to encrypt
     * @return Encrypted text
     */
    public abstract String encrypt(String plainText) throws IOException;

    /**
     * Decrypts provided content
     * @param cipherText Text to decrypt
     * @return Decrypted text
     */
    public abstract String decrypt(String cipherText) throws IOException;

    /**
     * Provides the user-instance
     * @return User-instance of Encryptor
     */
    public synchronized static Encryptor getUserInstance() {
        // Lazy set-up. This also replaces systemInstance, because both are always initialized
        // together.
        if (userInstance == null) {
            initializeDefaultEncryptor();
        }
        return userInstance;
    }

    /**
     * Provides the system-instance (over entire machine)
     * @return system-instance of Encryptor
     */
    public synchronized static Encryptor getSystemInstance() {
        // Lazy set-up. This also replaces userInstance, since both are always initialized
        // together.
        if (systemInstance == null) {
            initializeDefaultEncryptor();
        }
        return systemInstance;
    }
    /**
     * Creates and tests a WinDPAPIEncryptor
     * @return WinDPAPIEncryptor instance
     */
    public synchronized static Encryptor getWinDpapiEncryptor(boolean localMachine){
        // Throws rather than returning an encryptor that fails its round trip.
        Encryptor encryptor = new WinDPAPIEncyptor(localMachine);
        if (!encryptor.test()) {
            throw new IllegalStateException("Cannot test WinDPAPI Encryptor");
        }
        return encryptor;
    }
    /**
     * (Re-)Initializes the user-instance and system-instance with WinDPAPIEncryptor
     */
    public synchronized static void initializeWinDpapiEncryptor(){
        LOGGER.info("Initializing WinDPAPI encryptor");
        // The user instance (false) and the machine instance (true) are built and tested
        // separately. If the second fails, the first has already been assigned.
        userInstance = getWinDpapiEncryptor(false);
        systemInstance = getWinDpapiEncryptor(true);
    }

    /**
     * Creates and tests an IdEncryptor for the given id
     * @return IdEncryptor instance
     */
    public synchronized static Encryptor getIdEncryptor(String id){
        Encryptor encryptor = new IdEncryptor(id);
        if (!encryptor.test()) {
            throw new IllegalStateException("Cannot test ID Encryptor");
        }
        return encryptor;
    }
    /**
     * (Re-)Initializes the user-instance and system-instance with IdEncryptor
     */
    public synchronized static void initializeIdEncryptor(String id){
        LOGGER.info("Initializing ID encryptor");
        userInstance = getIdEncryptor(id);
        // Both roles share one object here, so the user and system instances encrypt the same way.
        systemInstance = userInstance;
    }
    /**
     * Get IdEncryptor without intialization
     * @return IdEncryptor instance
     */
    public synchronized static Encryptor getIdEncryptor(){
        Encryptor encryptor = new IdEncryptor();
        if (!encryptor.test()){
            throw new IllegalStateException("Cannot test ID Encryptor");
        }
        return encryptor;
    }


    /**
     * (Re-)Initializes the user-instance and system-instance with IdEncryptor
     */
    public synchronized static void initializeIdEncryptor(){
        // Unlike the id overload, this one does not log.
        userInstance = getIdEncryptor();
        systemInstance = userInstance;
    }
    /**
     * Provides the most appropriate type of default encryptor.
     * @return Encryptor instance
     */
    public synchronized static Encryptor getDefaultEncryptor(boolean localMachine){
        // The first choice is WinDPAPI but it is available only on Windows
        if (System.getProperty("os.name").contains("Windows")) {
            Encryptor encryptor = new WinDPAPIEncyptor(localMachine);
            if (encryptor.test()) {
                return encryptor;
            }
        }
        // Otherwise fall back to IdEncryptor, available for any platform
        Encryptor encryptor = new IdEncryptor();
        if (encryptor.test()) {
            return encryptor;
        }
        // We should NEVER go here
        throw new IllegalStateException("Cannot create a suitable Encryptor");
    }

    /**
     * (Re-)Initializes the user-instance and system-instance with the most appropriate type of default encryptor.
     */
    public synchronized static void initializeDefaultEncryptor(){
        LOGGER.info("Initializing default Encryptor");

        // Each call checks the platform and tests the encryptor again, so the two instances may
        // fall back independently.
        userInstance = getDefaultEncryptor(false);
        systemInstance = getDefaultEncryptor(true);
    }
}
