/*
 * Applies Aspose licenses to four libraries (Cells, Email, Pdf and Words) from Base64 text
 * constants embedded in the class, then runs the project's own initialisation hooks for Email, Pdf
 * and Words. The entry point calls one method per library, and each method tries every candidate
 * license in turn. Each attempt sits in its own try block, so a string that fails to decode or is
 * rejected is logged and skipped, and the next attempt still runs. No state is kept between calls.
 * The only record of which license succeeded is the log, because every method returns void and
 * never throws.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.data.util.aspose.AsposeEmail;
import com.ralravia.data.util.aspose.AsposePdf;
import com.ralravia.data.util.aspose.AsposeWords;

/**
 * Stateless holder of static methods. Every call builds fresh License objects and decodes the
 * strings again, so calling it twice simply repeats all the attempts.
 */
public class AsposeUtils {
    /**
     * Shared by every method. Attempts and successes are logged at info level, license failures at
     * debug level, and initialisation failures at error level, so a rejected license is invisible
     * unless debug logging is on.
     */
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(AsposeUtils.class);

    /**
     * Base64 text of a license file. It is decoded to bytes and streamed to setLicense, and only
     * the Cells method uses it.
     */
    private static final String asposeBl2021 = "PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPlJhbXBpdmEgSW5jLjwvTGljZW5zZWRUbz4NCiAgICA8RW1haWxUbz5kYm90ZWFudUByYW1waXZhLmNvbTwvRW1haWxUbz4NCiAgICA8TGljZW5zZVR5cGU+RGV2ZWxvcGVyIE9FTTwvTGljZW5zZVR5cGU+DQogICAgPExpY2Vuc2VOb3RlPkxpbWl0ZWQgdG8gMSBkZXZlbG9wZXIsIHVubGltaXRlZCBwaHlzaWNhbCBsb2NhdGlvbnM8L0xpY2Vuc2VOb3RlPg0KICAgIDxPcmRlcklEPjE5MTEyODA2NTgyODwvT3JkZXJJRD4NCiAgICA8VXNlcklEPjQwNzc0MzwvVXNlcklEPg0KICAgIDxPRU0+VGhpcyBpcyBhIHJlZGlzdHJpYnV0YWJsZSBsaWNlbnNlPC9PRU0+DQogICAgPFByb2R1Y3RzPg0KICAgICAgPFByb2R1Y3Q+QXNwb3NlLkNlbGxzIGZvciBKYXZhPC9Qcm9kdWN0Pg0KICAgIDwvUHJvZHVjdHM+DQogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+ZTBkMDczMGQtOTI1Mi00MTVhLWIxYzAtYmRlYmQ5Mjg4Mzc3PC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDIwMTEyODwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPm4yRkpiajhVQnZGOFNibURTZHdnRDMrZDlsZnN2SVdaaWFjM2p6RHRLRUNObFk4WVR6ZlRSSG5TQi85ZUZtUGlqV3JMVStaeGsydkpMemQwRkpHTzN1MkhlV0w3dlU3MFYyei9pdGVqWGlac2oyQy8xRzJocHBCL0loaW5NYjBMTUp6bkpUZVc2ZVZFZXpSWC9YQVRoZ3hielRNcW9jSG9yZE9VKzNwaE5rdz08L1NpZ25hdHVyZT4NCjwvTGljZW5zZT4=";
    /**
     * Same format as the constant above, and also tried only for Cells, straight after it.
     */
    private static final String asposeBl2023 = "PD94bWwgdmVyc2lvbj0iMS4wIj8+DQo8TGljZW5zZT4NCiAgPERhdGE+DQogICAgPExpY2Vuc2VkVG8+UmFtcGl2YSBUZWNobm9sb2d5IEluYy48L0xpY2Vuc2VkVG8+DQogICAgPEVtYWlsVG8+ZGJvdGVhbnVAcmFtcGl2YS5jb208L0VtYWlsVG8+DQogICAgPExpY2Vuc2VUeXBlPkRldmVsb3BlciBPRU08L0xpY2Vuc2VUeXBlPg0KICAgIDxMaWNlbnNlTm90ZT4xIERldmVsb3BlciBBbmQgVW5saW1pdGVkIERlcGxveW1lbnQgTG9jYXRpb25zPC9MaWNlbnNlTm90ZT4NCiAgICA8T3JkZXJJRD4yMzAzMDEyMDU2MTI8L09yZGVySUQ+DQogICAgPFVzZXJJRD42NDAzNDU8L1VzZXJJRD4NCiAgICA8T0VNPlRoaXMgaXMgYSByZWRpc3RyaWJ1dGFibGUgbGljZW5zZTwvT0VNPg0KICAgIDxQcm9kdWN0cz4NCiAgICAgIDxQcm9kdWN0PkFzcG9zZS5DZWxscyBmb3IgSmF2YTwvUHJvZHVjdD4NCiAgICA8L1Byb2R1Y3RzPg0KICAgIDxFZGl0aW9uVHlwZT5Qcm9mZXNzaW9uYWw8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+NDYwNzBhYWItNzA2Yi00ZTkyLWE0ODUtMDVjOTAwNTQ3NDQ2PC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDI0MDIyOTwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPkVHcFRIU0N5NnNNOEFXQ3FuWUJYUUtlbUVyR3kwVHhkTmEyRHpCUGlHRzdPV050SUF2T2h3M2JjOW43TDdSMkRSVnNxSnFJeFJEVUNZNFlwSVltcDN1czg1eDNyVTNrVUdqMmRwK05oVFNmUTdlT1ZiU1VpTnkzMG1xMm1SN1lUSm9IcVJDcWlVdW1ybkFGRllXV1hQY0IxVW5GTHkxejBpWGlPbElvM3ZrQWVKcFdCY0N0Rk45UnJiQlNvWC8wSTZYYThWVGpXaElLUVpMakJOTHBES0hTeDNadjFjNkJGVlRNeE8zVHdIcmNNMHN4bDBwa0NmdEVkelU1TE8xNm1GUzV4aGl2UUZOWjhQQXE1ekhUcWNxWmV4S1hIVEZrRTNWOEZOS20xNklzM3Z4ZTIzWDRubVR0OFkvZzRRSG9PVlZwdUxLSWpubUVLaXM3MjVQLzJkZz09PC9TaWduYXR1cmU+DQo8L0xpY2Vuc2U+";
    /**
     * Tried for all four libraries, always as the first candidate for Email, Pdf and Words.
     */
    private static final String asposeNuix2023 = "PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPk51aXggTGltaXRlZDwvTGljZW5zZWRUbz4NCiAgICA8RW1haWxUbz5hc3Bvc2Utc3VwcG9ydEBudWl4LmNvbTwvRW1haWxUbz4NCiAgICA8TGljZW5zZVR5cGU+U2l0ZSBPRU08L0xpY2Vuc2VUeXBlPg0KICAgIDxMaWNlbnNlTm90ZT5VcCBUbyAxMCBEZXZlbG9wZXJzIEFuZCBVbmxpbWl0ZWQgRGVwbG95bWVudCBMb2NhdGlvbnM8L0xpY2Vuc2VOb3RlPg0KICAgIDxPcmRlcklEPjIyMTAwNTAwNTcyNDwvT3JkZXJJRD4NCiAgICA8VXNlcklEPjM5MjY2ODwvVXNlcklEPg0KICAgIDxPRU0+VGhpcyBpcyBhIHJlZGlzdHJpYnV0YWJsZSBsaWNlbnNlPC9PRU0+DQogICAgPFByb2R1Y3RzPg0KICAgICAgPFByb2R1Y3Q+QXNwb3NlLlRvdGFsIFByb2R1Y3QgRmFtaWx5PC9Qcm9kdWN0Pg0KICAgIDwvUHJvZHVjdHM+DQogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+MDkxNmNjMTgtZGE1My00YWZiLWI3YjgtZmY3YmJiNzU1NjNlPC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDIzMTAxMDwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPnI3clV1SXVEYWMwdE13UFl2azc2RVd5WGZMWlpKSk9QSHdYeGl3STJEa1JZa2daSnJoTHVKcksxMVNtL3FHUm9TSytDMjc5SVBTbDJmT3o5OGR1ZXJneThYVngyTzZZbDlld2NHcVE0dzlPN3FvMDZ3MmJmeS8zWE9RYUdUOG5USVJCNFVROGtlekVJVXh6bDBkWDdkQ1VIT2pHV0Y1eElPV3F4eE9rem5uZz08L1NpZ25hdHVyZT4NCjwvTGljZW5zZT4=";
    /**
     * Tried for all four libraries, after the 2023 constant.
     */
    private static final String asposeNuix2024 = "PExpY2Vuc2U+CiAgPERhdGE+CiAgICA8TGljZW5zZWRUbz5OdWl4IExpbWl0ZWQ8L0xpY2Vuc2VkVG8+CiAgICA8RW1haWxUbz5hc3Bvc2Utc3VwcG9ydEBudWl4LmNvbTwvRW1haWxUbz4KICAgIDxMaWNlbnNlVHlwZT5TaXRlIE9FTTwvTGljZW5zZVR5cGU+CiAgICA8TGljZW5zZU5vdGU+VXAgVG8gMTAgRGV2ZWxvcGVycyBBbmQgVW5saW1pdGVkIERlcGxveW1lbnQgTG9jYXRpb25zPC9MaWNlbnNlTm90ZT4KICAgIDxPcmRlcklEPjIzMTExMDAyNTcwMDwvT3JkZXJJRD4KICAgIDxVc2VySUQ+MzkyNjY4PC9Vc2VySUQ+CiAgICA8T0VNPlRoaXMgaXMgYSByZWRpc3RyaWJ1dGFibGUgbGljZW5zZTwvT0VNPgogICAgPFByb2R1Y3RzPgogICAgICA8UHJvZHVjdD5Bc3Bvc2UuVG90YWwgUHJvZHVjdCBGYW1pbHk8L1Byb2R1Y3Q+CiAgICA8L1Byb2R1Y3RzPgogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPgogICAgPFNlcmlhbE51bWJlcj4wZjg1YmYzNC04YzNmLTQ0NmQtODViZi0xMjI3M2IzZGQ0Y2Y8L1NlcmlhbE51bWJlcj4KICAgIDxTdWJzY3JpcHRpb25FeHBpcnk+MjAyNDEyMTU8L1N1YnNjcmlwdGlvbkV4cGlyeT4KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPgogICAgPExpY2Vuc2VJbnN0cnVjdGlvbnM+aHR0cHM6Ly9wdXJjaGFzZS5hc3Bvc2UuY29tL3BvbGljaWVzL3VzZS1saWNlbnNlPC9MaWNlbnNlSW5zdHJ1Y3Rpb25zPgogIDwvRGF0YT4KICA8U2lnbmF0dXJlPk9pMTZaczR2NmgyR1BQZEJjcStMWThrZExRcGJqUTh0TEMxTW5uMCttYkJmTmhBenlKR2VkUEVhY25jdkZuMDg1SE5mRm55VXZja2tZMThQTEZwWVJIMkh0K1RDNXFjcjA3R1l1Y0F2d3VoLzhJSnk5Nk52UkUzSzlUOEg0TEVTK0ZHYjR1MTA3SnNDWERNODJRckFaL1c4OEQvZTJUUVQvcEoyNlc1SldZMD08L1NpZ25hdHVyZT4KPC9MaWNlbnNlPg==";
    /**
     * Tried last for all four libraries. A success here comes after any earlier successful attempt
     * in the same method.
     */
    private static final String asposeNuix2025 = "PExpY2Vuc2U+CiAgPERhdGE+CiAgICA8TGljZW5zZWRUbz5OdWl4IExpbWl0ZWQ8L0xpY2Vuc2VkVG8+CiAgICA8RW1haWxUbz5hc3Bvc2Utc3VwcG9ydEBudWl4LmNvbTwvRW1haWxUbz4KICAgIDxMaWNlbnNlVHlwZT5TaXRlIE9FTTwvTGljZW5zZVR5cGU+CiAgICA8TGljZW5zZU5vdGU+VXAgVG8gMTAgRGV2ZWxvcGVycyBBbmQgVW5saW1pdGVkIERlcGxveW1lbnQgTG9jYXRpb25zPC9MaWNlbnNlTm90ZT4KICAgIDxPcmRlcklEPjI0MTIxNjA2MzQxNTwvT3JkZXJJRD4KICAgIDxVc2VySUQ+MzkyNjY4PC9Vc2VySUQ+CiAgICA8T0VNPlRoaXMgaXMgYSByZWRpc3RyaWJ1dGFibGUgbGljZW5zZTwvT0VNPgogICAgPFByb2R1Y3RzPgogICAgICA8UHJvZHVjdD5Bc3Bvc2UuVG90YWwgUHJvZHVjdCBGYW1pbHk8L1Byb2R1Y3Q+CiAgICA8L1Byb2R1Y3RzPgogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPgogICAgPFNlcmlhbE51bWJlcj5mMTNhZTRkNS05YTVlLTQ4MWYtODY5NC02NzhiYjI2NjY1ODI8L1NlcmlhbE51bWJlcj4KICAgIDxTdWJzY3JpcHRpb25FeHBpcnk+MjAyNjAxMDc8L1N1YnNjcmlwdGlvbkV4cGlyeT4KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPgogICAgPExpY2Vuc2VJbnN0cnVjdGlvbnM+aHR0cHM6Ly9wdXJjaGFzZS5hc3Bvc2UuY29tL3BvbGljaWVzL3VzZS1saWNlbnNlPC9MaWNlbnNlSW5zdHJ1Y3Rpb25zPgogIDwvRGF0YT4KICA8U2lnbmF0dXJlPnN1MTdDRWlNaWI2eUhDNGV3UzJKY05QbXNqUnRyK3lmaHJ0NEFHQ3ZKcjgyenZiaDIwL0Ria09POFRWaUZCSUZFcEgxWlY2NFFxUjVGOHpYOXY5ek5DcEhmT2RrR284eFRDWVBVTnBYNC9yaEZhempSUkMySTNUMHFtdm0xTXVITjVuV1I1VXB6czNUR1c3TGdvOEVsRktJRHU1bXkrRUs2UEdESEVlNjFMM1VqVk5yVktCdENyYjR0S1Y4dHIvdURkT3NTVWY1SnNZNmpaRkJjU3FlWkU5UG5sTURLTmxTd2tqV2RmWVRvZHlqckJqSlgxMFpqVEFWVW14YzlzVGlsUWgwR2lZNFJONng4WXkwNGxVRVNlUmptUC84aGg2cVp5OGM2eE9WQ1JkVmpNTktCNUY1STh0MXhpVVBqa2ptSVRUdXZFS0xOMTlKdmk4cmdCYkdQQT09PC9TaWduYXR1cmU+CjwvTGljZW5zZT4=";

    /**
     * Runs the four library setups in a fixed order: Cells, Email, Pdf, Words. None of them
     * throws, so a failure in one never stops the later ones.
     */
    public static void applyAsposeLicense() {
        applyAsposeCellsLicense();
        applyAsposeEmailLicense();
        applyAsposePdfLicense();
        applyAsposeWordsLicense();
    }

    /**
     * Tries five license strings against the Cells library, oldest first. It does not stop after a
     * success, so all five attempts run every time.
     */
    public static void applyAsposeCellsLicense() {
        //Aspose.Cells license Automate 2021
        try {
            LOGGER.info("Testing Aspose Automate 2021 license");
            com.aspose.cells.License license = new com.aspose.cells.License();
            // Decoding uses the basic Base64 decoder, which throws IllegalArgumentException on
            // characters outside its alphabet. The catch below handles that like a rejected
            // license.
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeBl2021);
            // setLicense reads the license from an in-memory stream over the decoded bytes. If it
            // throws, control goes to the catch, and the "applied" log line below is skipped.
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            // This handler logs only the message, not the exception, so its cause does not appear
            // in the log.
            LOGGER.debug("Cannot apply Aspose Automate 2021 license");
        }

        //Aspose.Cells license Automate 2023
        try {
            LOGGER.info("Testing Aspose Automate 2023 license");
            com.aspose.cells.License license = new com.aspose.cells.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeBl2023);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            // From this point on, each Cells failure is logged with its exception, which gives the
            // reason for rejection at debug level.
            LOGGER.debug("Cannot apply Aspose Automate 2023 license", err);
        }

        //Aspose.Cells license 2023
        try {
            // Comments and log messages call these attempts "2023", "2024" and "2025", and they
            // use the constants with the matching year in their names.
            LOGGER.info("Testing Aspose Contoso 2023 license");
            com.aspose.cells.License license = new com.aspose.cells.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2023);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Contoso 2023 license", err);
        }

        //Aspose.Cells license 2024
        try {
            LOGGER.info("Testing Aspose Contoso 2024 license");
            com.aspose.cells.License license = new com.aspose.cells.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2024);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Contoso 2024 license", err);
        }

        //Aspose.Cells license 2025
        try {
            LOGGER.info("Testing Aspose Contoso 2025 license");
            com.aspose.cells.License license = new com.aspose.cells.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2025);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Contoso 2025 license", err);
        }
    }

    /**
     * Tries the three later license strings against the Email library, then calls its
     * initialisation hook whatever the license results were.
     */
    public static void applyAsposeEmailLicense() {
        //Aspose.Email license 2023
        try {
            LOGGER.info("Testing Aspose Email Contoso 2023 license");
            com.aspose.email.License license = new com.aspose.email.License();
            // Same decode-and-apply sequence as the Cells attempts, but it uses the Email
            // library's License class.
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2023);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Email Contoso 2023 license", err);
        }

        //Aspose.Email license 2024
        try {
            LOGGER.info("Testing Aspose Email Contoso 2024 license");
            com.aspose.email.License license = new com.aspose.email.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2024);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Email Contoso 2024 license", err);
        }

        //Aspose.Email license 2025
        try {
            LOGGER.info("Testing Aspose Email Contoso 2025 license");
            com.aspose.email.License license = new com.aspose.email.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2025);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Email Contoso 2025 license", err);
        }

        // Make sure Aspose Email is initialised before it is used
        try{
            // Runs only after all three license attempts have finished, so any license that was
            // accepted is already set when initialisation starts.
            AsposeEmail.ensureInitialised();
            LOGGER.info("Aspose Email initialized");
        } catch (Throwable t){
            // The catch takes Throwable, not Exception, so Errors thrown during initialisation are
            // also logged instead of propagating to the caller.
            LOGGER.error("Aspose Email not initialized", t);
        }
    }

    /**
     * Mirrors the Email method for the Pdf library: the same three license strings in the same
     * order, then its initialisation hook.
     */
    public static void applyAsposePdfLicense() {
        //Aspose.Pdf license 2023
        try {
            LOGGER.info("Testing Aspose Pdf Contoso 2023 license");
            com.aspose.pdf.License license = new com.aspose.pdf.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2023);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Pdf Contoso 2023 license", err);
        }

        //Aspose.Pdf license 2024
        try {
            // A failure of the 2023 attempt does not stop this one. Each attempt creates its own
            // License instance.
            LOGGER.info("Testing Aspose Pdf Contoso 2024 license");
            com.aspose.pdf.License license = new com.aspose.pdf.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2024);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Pdf Contoso 2024 license", err);
        }

        //Aspose.Pdf license 2025
        try {
            LOGGER.info("Testing Aspose Pdf Contoso 2025 license");
            com.aspose.pdf.License license = new com.aspose.pdf.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2025);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Pdf Contoso 2025 license", err);
        }

        // Make sure Aspose Pdf is initialised before it is used
        try{
            // Called once, after the license loop. Whatever it throws is caught below and logged
            // at error level.
            AsposePdf.ensureInitialised();
            LOGGER.info("Aspose Pdf initialized");
        } catch (Throwable t){
            LOGGER.error("Aspose Pdf not initialized", t);
        }
    }

    /**
     * Mirrors the Email and Pdf methods for the Words library. It runs last in the full sequence.
     */
    public static void applyAsposeWordsLicense() {
        //Aspose.Words license 2023
        try {
            LOGGER.info("Testing Aspose Words Contoso 2023 license");
            com.aspose.words.License license = new com.aspose.words.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2023);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Words Contoso 2023 license", err);
        }

        //Aspose.Words license 2024
        try {
            // Each attempt decodes its constant again. Nothing decoded earlier is cached between
            // methods or calls.
            LOGGER.info("Testing Aspose Words Contoso 2024 license");
            com.aspose.words.License license = new com.aspose.words.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2024);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Words Contoso 2024 license", err);
        }

        //Aspose.Words license 2025
        try {
            // The last license attempt in the whole sequence. After it, only the Words
            // initialisation hook remains.
            LOGGER.info("Testing Aspose Words Contoso 2025 license");
            com.aspose.words.License license = new com.aspose.words.License();
            byte[] licenseBytes = java.util.Base64.getDecoder().decode(asposeNuix2025);
            license.setLicense(new java.io.ByteArrayInputStream(licenseBytes));
            LOGGER.info("Aspose license applied");
        }
        catch (Exception err) {
            LOGGER.debug("Cannot apply Aspose Words Contoso 2025 license", err);
        }

        // Make sure Aspose Words is initialised before it is used
        try{
            // Called even if every license attempt above failed. Failures here are caught as
            // Throwable and logged, so the method always returns normally.
            AsposeWords.ensureInitialised();
            LOGGER.info("Aspose Words initialized");
        } catch (Throwable t){
            // This error log is the only sign of a failed Words initialisation, because the method
            // returns void.
            LOGGER.error("Aspose Words not initialized", t);
        }
    }

}
