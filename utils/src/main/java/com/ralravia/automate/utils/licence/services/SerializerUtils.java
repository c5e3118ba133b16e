/*
 * Converts objects to and from JSON with Gson, either as strings or as UTF-8 files, optionally
 * encrypting the whole JSON text with an IdEncryptor built from a caller key. The encrypted paths
 * wrap the plain ones, encrypting after serializing and decrypting before parsing, so both sides
 * must use the same key.
 */
package com.ralravia.automate.utils.licence.services;

import com.google.gson.Gson;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.GenericType;

public class SerializerUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SerializerUtils.class);

    /**
     * The GenericType supplies the full generic type, so generic targets such as lists keep their
     * element types when parsed.
     */
    public <ObjectType> ObjectType deserialize(Path path, GenericType<ObjectType> objectType) throws IOException {
        byte[] serializedBytes = Files.readAllBytes(path);
        return this.deserialize(new String(serializedBytes, StandardCharsets.UTF_8), objectType);
    }

    /**
     * The whole file is read into memory and decoded as UTF-8 before decryption.
     */
    public <ObjectType> ObjectType deserializeEncrypted(String key, Path path, GenericType<ObjectType> objectType) throws IOException {
        byte[] serializedBytes = Files.readAllBytes(path);
        IdEncryptor idEncryptor = new IdEncryptor(key);
        String decrypted = idEncryptor.decrypt(new String(serializedBytes, StandardCharsets.UTF_8));
        return this.deserialize(decrypted, objectType);
    }

    public <ObjectType> ObjectType deserialize(String s, GenericType<ObjectType> objectType){
        // A new Gson instance is made for each call.
        Gson gson = new Gson();
        ObjectType object = gson.fromJson(s,objectType.getType());
        return object;
    }

    public <ObjectType> String serialize(ObjectType object){
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * Files.write with no options creates the file or truncates an existing one.
     */
    public void serialize(Object object, Path path) throws IOException {
        byte[] serializedBytes = this.serialize(object).getBytes(StandardCharsets.UTF_8);
        Files.write(path, serializedBytes);
    }

    /**
     * Only the encrypted text is written, so this file must be read back with deserializeEncrypted
     * and the same key.
     */
    public void serializeEncrypted(String key, Object object, Path path) throws IOException {
        IdEncryptor idEncryptor = new IdEncryptor(key);
        String encrypted = idEncryptor.encrypt(this.serialize(object));
        Files.write(path, encrypted.getBytes(StandardCharsets.UTF_8));
    }
}
