package com.ralravia.automate.utils.azure;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.Instant;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AzureStorageClient {
    // Initialize logger and Internationalization utils
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureStorageClient.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");


    /**
     * Checks to see if the SAS token has expired. If the token will expire soon (within five minutes), the error is returned as an imminent expiration.
     *
     * @param storageAccountSasToken The storage account SAS token to check
     * @param tokenLabel             A label to identify the token
     * @return an error message if the SAS token has expired or is about to expire; otherwise, null
     */
    public String validateStorageAccountSasToken(String storageAccountSasToken, String tokenLabel) throws UnsupportedEncodingException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Validating storage account SAS Token");
        }
        // A null or blank token reports a missing token. The label is appended to the message key,
        // so each label needs its own resource entries.
        if (storageAccountSasToken == null || storageAccountSasToken.trim().length() == 0) {
            return this.iu.getString("AzCopy.Exception.StorageAccountSasTokenRequired" + tokenLabel);
        }

        //Decode token
        storageAccountSasToken = URLDecoder.decode(storageAccountSasToken, "UTF-8");

        // Only the first "se" parameter is examined. With no "se" at all the token is treated as
        // valid and null is returned.
        String[] vars = storageAccountSasToken.split("&");
        for (String keyValuePair : vars) {
            //Find SAS token expiration field
            String[] pairSplit = keyValuePair.split("=");
            if (pairSplit[0].equalsIgnoreCase("se")) {
                // "se" must be an ISO-8601 instant, such as 2024-01-01T00:00:00Z. Otherwise
                // Instant.parse throws, and a missing value throws ArrayIndexOutOfBounds.
                long expiryMillis = Instant.parse(pairSplit[1]).toEpochMilli();
                long currentMillis = (new org.joda.time.DateTime(DateTimeZone.UTC)).getMillis();
                if (currentMillis > expiryMillis) {
                    return this.iu.getFormattedString(
                            "AzCopy.Exception.StorageAccountSasTokenExpired" + tokenLabel,
                            FormattingUtils.dateTimeToInternationalDateTimeString(new org.joda.time.DateTime(expiryMillis)));
                } else if (currentMillis > expiryMillis - 300000L) {  //5 minutes before expiration
                    return this.iu.getFormattedString(
                            "AzCopy.Exception.StorageAccountSasTokenExpirationImminent" + tokenLabel,
                            FormattingUtils.dateTimeToInternationalDateTimeString(new org.joda.time.DateTime(expiryMillis)));
                }
                break;
            }
        }
        return null;
    }
}
