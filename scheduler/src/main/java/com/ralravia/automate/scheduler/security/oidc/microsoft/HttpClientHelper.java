package com.ralravia.automate.scheduler.security.oidc.microsoft;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Reads the answers of Microsoft Graph calls made over a plain HttpURLConnection.
 */
public class HttpClientHelper {

    /**
     * Reads the body of the response: the normal stream for a successful status when success is
     * expected, the error stream otherwise (Graph sends a JSON body with its errors too).
     */
    public static String getResponseStringFromConn(HttpURLConnection conn, boolean isSuccess) throws IOException {
        InputStream stream = isSuccess && conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Wraps the body with its status code as {"responseCode": code, "responseMsg": body}. An error
     * status throws with the body as message.
     */
    public static JSONObject processGoodRespStr(int responseCode, String goodRespStr) throws IOException {
        if (responseCode >= 400) {
            throw new IOException("HTTP " + responseCode + ": " + goodRespStr);
        }
        JSONObject response = new JSONObject();
        response.put("responseCode", responseCode);
        if (goodRespStr == null || goodRespStr.isEmpty()) {
            response.put("responseMsg", "");
        } else {
            response.put("responseMsg", new JSONObject(goodRespStr));
        }
        return response;
    }
}
