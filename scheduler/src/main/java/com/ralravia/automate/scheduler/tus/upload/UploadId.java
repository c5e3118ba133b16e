package com.ralravia.automate.scheduler.tus.upload;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * The id of an upload, kept in its URL-safe form (the form used in upload URLs and in the store).
 * Two ids are equal when their URL-safe forms are.
 */
public class UploadId {
    private String urlSafeValue;

    /**
     * Takes a raw or an already URL-encoded value.
     */
    public UploadId(Object value) {
        String text = value == null ? null : value.toString();
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("The upload ID value cannot be blank");
        }
        String decoded;
        try {
            decoded = URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decoded = null;
        }
        // A value that decoding leaves unchanged is taken as raw and encoded ("a b" becomes
        // "a+b"). A value that decoding changes ("a%20b") or cannot decode is kept as given. A
        // UUID passes through unchanged, so ids from UUIDs compare equal however they arrive.
        this.urlSafeValue = text.equals(decoded) ? URLEncoder.encode(text, StandardCharsets.UTF_8) : text;
    }

    public String getUrlSafeValue() {
        return urlSafeValue;
    }

    @Override
    public String toString() {
        return urlSafeValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UploadId)) {
            return false;
        }
        return Objects.equals(urlSafeValue, ((UploadId) o).urlSafeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(urlSafeValue);
    }
}
