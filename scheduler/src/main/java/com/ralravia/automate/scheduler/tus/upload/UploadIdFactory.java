package com.ralravia.automate.scheduler.tus.upload;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes new (random UUID) upload ids and reads the id from the URI of a request to an upload. The
 * upload URI is a regular expression (it may hold the dataset id pattern); the id is what follows
 * it in the request URI.
 */
public class UploadIdFactory {

    private String uploadURI = "/";
    private Pattern uploadUriPattern;

    public synchronized void setUploadURI(String uploadURI) {
        // The compiled pattern is extended with an optional slash and matched with lookingAt, so a
        // trailing $ would anchor it before the id and no id could follow.
        if (uploadURI == null || !uploadURI.startsWith("/") || uploadURI.endsWith("$")) {
            throw new IllegalArgumentException("The upload URI must start with / and not end with $");
        }
        this.uploadURI = uploadURI;
        // "^.*" lets any prefix, such as a context path, come before the upload URI. Example: with
        // "/files", the request "/ctx/files/<uuid>" leaves "<uuid>" after the match.
        this.uploadUriPattern = Pattern.compile("^.*" + uploadURI + (uploadURI.endsWith("/") ? "" : "/?"));
    }

    public String getUploadURI() {
        return uploadURI;
    }

    /**
     * The id in the request URI, or null when the URI names no upload (such as the creation URI)
     * or the rest of it is no upload id.
     */
    public synchronized UploadId readUploadId(String requestURI) {
        // The pattern stays null until setUploadURI is called, so no id can be read before then.
        if (requestURI == null || uploadUriPattern == null) {
            return null;
        }
        Matcher matcher = uploadUriPattern.matcher(requestURI.trim());
        if (!matcher.lookingAt()) {
            return null;
        }
        String pathId = requestURI.trim().substring(matcher.end());
        try {
            // Only a UUID is accepted; anything else after the upload URI, including extra path
            // segments, gives null.
            return new UploadId(UUID.fromString(pathId));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public UploadId createId() {
        return new UploadId(UUID.randomUUID());
    }

    /**
     * True when the request URI is the upload URI itself (where uploads are created).
     */
    public synchronized boolean isUploadURI(String requestURI) {
        return requestURI != null && Pattern.matches("^.*" + uploadURI + "/?$", requestURI.trim());
    }
}
