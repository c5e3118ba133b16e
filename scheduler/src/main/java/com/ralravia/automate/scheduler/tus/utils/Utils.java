package com.ralravia.automate.scheduler.tus.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Header helpers of the tus protocol.
 */
public class Utils {

    /**
     * The trimmed header value, or "" when the header is missing.
     */
    public static String getHeader(HttpServletRequest request, String header) {
        String value = request.getHeader(header);
        return value == null ? "" : value.trim();
    }

    /**
     * The header as a number, or null when it is missing or no number.
     */
    public static Long getLongHeader(HttpServletRequest request, String header) {
        try {
            // A missing header arrives here as "", which Long.valueOf rejects, so a missing header
            // and a malformed one both give null.
            return Long.valueOf(getHeader(request, header));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The client addresses of the request: those of an X-Forwarded-For header, then the direct
     * peer.
     */
    public static String buildRemoteIpList(HttpServletRequest request) {
        String ipAddresses = request.getRemoteAddr();
        String forwardedFor = getHeader(request, "X-Forwarded-For");
        if (!forwardedFor.isEmpty()) {
            // Forwarded addresses come first, so the list runs from the first client to the direct
            // peer. For example, a header "a, b" and peer c give "a, b, c".
            ipAddresses = forwardedFor + ", " + ipAddresses;
        }
        return ipAddresses;
    }
}
