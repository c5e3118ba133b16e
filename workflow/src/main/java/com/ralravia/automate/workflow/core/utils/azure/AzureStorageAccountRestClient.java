/*
 * Calls an Azure Storage account's REST API with an account SAS token that it signs from the
 * account name and key. The constructor builds the token once, gets a named client from
 * WsRsRestClientFactory and, if a system property is set, a log file path. The public operations
 * pass a method and a path to callApi, which appends the token, sends the request and turns 4xx
 * and 5xx replies into RestException. close releases the client and removes it from the factory
 * under the same name.
 */
package com.ralravia.automate.workflow.core.utils.azure;

import com.ralravia.automate.utils.api.script.RestException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.SecurityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AzureStorageAccountRestClient implements AutoCloseable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureStorageAccountRestClient.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private final String accountUrl;
    private final String accountName;
    private final String accountKey;
    private final String sasToken;
    private final Client client;
    private Path logFilePath;

    public AzureStorageAccountRestClient(String accountUrl, String accountName, String accountKey) throws GeneralSecurityException, UnsupportedEncodingException {
        this.accountUrl = accountUrl;
        this.accountName = accountName;
        this.accountKey = accountKey;

        // This must come after the assignments above, because the signer reads accountName and
        // accountKey. The token is made once with a 3600-second lifetime counted from
        // construction, and every call reuses it.
        this.sasToken = generateAccountSasToken(3600);

        // The registry key is the class name, a colon and accountName, and it must match the key
        // that close removes.
        this.client = WsRsRestClientFactory.getClientWithWhitelistValidation(this.getClass().getSimpleName() + ":" + accountName, new HashSet<String>(), true);

        // Without this property, logFilePath stays null and writeToLogFile does nothing.
        String logFileName = System.getProperty("automate.azureStorageAccount.log");
        if (logFileName != null) {
            logFilePath = Paths.get(logFileName);
        }
    }

    @Override
    public void close()  {
        // A failed close is logged only at debug level, so the factory entry below is still
        // removed.
        try {
            client.close();
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot close client", e);
            }
        }
        WsRsRestClientFactory.remove(this.getClass().getSimpleName() + ":" + accountName);
    }

    public AzureStorageAccountInfo getAccountInfo() throws RestException {
        String endpoint = "/?restype=account&comp=properties";
        // The headers are copied into the info object before try-with-resources closes the
        // response.
        try (Response response = callApi("GET", endpoint)) {
            return new AzureStorageAccountInfo(response.getHeaders());
        }
    }
    public void createContainer(String containerName) throws RestException {
        String endpoint = "/" + containerName + "?restype=container";
        // The response is closed at once, and a failure reaches the caller as the RestException
        // thrown inside callApi.
        callApi("PUT", endpoint).close();
    }
    public void deleteContainer(String containerName) throws RestException {
        String endpoint = "/" + containerName + "?restype=container";
        callApi("DELETE", endpoint).close();
    }
    /**
     * Signs the newline-joined values below with the Base64-decoded account key and returns them
     * as a query string. accountKey must be valid Base64, or decode throws
     * IllegalArgumentException.
     */
    public String generateAccountSasToken(int expirationInSeconds) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        String version = "2021-10-04";
        String services = "bqtf";
        String resourceTypes = "sco";
        String protocol = "https";

        String permissions = "rwdxlacuptfi"; // all
        String ip = "";
        DateTime startDateTime = DateTime.now(DateTimeZone.UTC);
        String start = FormattingUtils.dateTimeToIsoString(startDateTime);
        // With an expirationInSeconds of 3600, the expiry is one hour after the start, both in
        // UTC.
        DateTime expiryDateTime = startDateTime.plusSeconds(expirationInSeconds);
        String expiry = FormattingUtils.dateTimeToIsoString(expiryDateTime);

        // Each value sent in the query string below is the same one joined here, so changing one
        // side alone breaks the signature.
        String signatureValues = String.join("\n", accountName, permissions, services, resourceTypes, start, expiry, ip, protocol, version, "", "");
        byte[] signatureBytes = SecurityUtils.computeHmac256(signatureValues.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(accountKey));

        String signature = Base64.getEncoder().encodeToString(signatureBytes);

        // Start, expiry and signature are URL-encoded because ISO times contain colons and Base64
        // may contain '+', '/' and '='.
        return "sv=" + version +
                "&ss=" + services +
                "&srt=" + resourceTypes +
                "&sp=" + permissions +
                "&st=" + URLEncoder.encode(start, "UTF-8") +
                "&se=" + URLEncoder.encode(expiry, "UTF-8") +
                "&spr=" + protocol +
                "&sig=" + URLEncoder.encode(signature, "UTF-8");
    }

    private Response callApi(String method, String endpoint) throws RestException {
        String url = this.accountUrl;
        // A slash is added only when it is missing, so 'c?restype=container' and
        // '/c?restype=container' give the same URL.
        if (!endpoint.startsWith("/")) {
            url += "/" + endpoint;
        } else {
            url += endpoint;
        }

        // The entry is logged before the token is appended, so the SAS token stays out of the log
        // file.
        String logEntry = "------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n" +
                method + " " + url + "\n";
        writeToLogFile(logEntry);

        // For example, '/c?restype=container' already has a query, so it gets '&' before the
        // token.
        if (!url.contains("?")) {
            url += "?";
        } else {
            url += "&";
        }

        url += this.sasToken;

        Invocation.Builder builder = this.client.target(url).request();
        Response response;

        switch (method) {
            case "GET":
                response = builder.get();
                break;
            case "PUT":
                // A PUT sends an empty JSON object as its body.
                response = builder.put(Entity.json(new HashMap<>()));
                break;
            case "DELETE":
                response = builder.delete();
                break;
            default:
                // Any other method fails here, before a request is sent.
                throw new IllegalArgumentException("Method not implemented for Azure storage account REST API: " + method);
        }

        writeToLogFile("Response HTTP/" + response.getStatus());

        // Only statuses 400 through 599 count as errors, so other statuses, including 3xx, are
        // returned as success.
        if (response.getStatus() >= 400 && response.getStatus() < 600) {
            // Buffer the entity so we can read it for the exception message and still close the response without error.
            response.bufferEntity();
            String errorString = response.readEntity(String.class);
            String errorMessage = "HTTP/" + response.getStatus() + " " + errorString;
            writeToLogFile(errorMessage);
            throw new RestException(errorMessage);
        }

        // The caller owns this response and must close it.
        return response;
    }

    private void writeToLogFile(String entry) {
        if (logFilePath != null) {
            try {
                // Each entry is appended in UTF-8 after a newline, and a write failure is logged
                // but never stops the API call.
                FileUtils.writeStringToFile(logFilePath.toFile(), "\n" +  entry, StandardCharsets.UTF_8, true);
            } catch (IOException e) {
                LOGGER.error("Error writing to Purview log", e);
            }
        }
    }
}
