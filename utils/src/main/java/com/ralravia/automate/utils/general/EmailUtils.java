/*
 * Sends email through JakartaEmailUtils and, when that call fails with an Error or a
 * ClassCastException, repeats the same call through JavaxEmailUtils, so whichever mail API works
 * at run time delivers the message. The three overloads differ only in their inputs: separate
 * fields, separate fields plus a CC address, or a prebuilt EmailModel.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.smtp.EmailModel;

import jakarta.mail.MessagingException;

import java.util.Set;

public class EmailUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EmailUtils.class);

    public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort, String emailFrom,
                                 String emailTo, String emailSubject, String emailMessage, boolean emailMessageIsHtml,
                                 String workflowLog, String reportFilePath, Set<String> additionalAttachments,
                                 String smtpUsername, String smtpPassword) throws MessagingException, javax.mail.MessagingException {
        try {
            JakartaEmailUtils.sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom,
                    emailTo, emailSubject, emailMessage, emailMessageIsHtml,
                    workflowLog, reportFilePath, additionalAttachments,
                    smtpUsername, smtpPassword);
        } catch (Error | ClassCastException e) {
            // Reached only on an Error or a ClassCastException, such as a class of the Jakarta
            // mail API failing to load. A jakarta MessagingException is not caught here and goes
            // straight to the caller, with no second attempt.
            JavaxEmailUtils.sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom,
                    emailTo, emailSubject, emailMessage, emailMessageIsHtml,
                    workflowLog, reportFilePath, additionalAttachments,
                    smtpUsername, smtpPassword);
        }
    }

    public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort, String emailFrom,
                                 String emailTo, String emailSubject, String emailMessage, boolean emailMessageIsHtml,
                                 String workflowLog, String reportFilePath, Set<String> additionalAttachments,
                                 String smtpUsername, String smtpPassword, String emailCc) throws MessagingException, javax.mail.MessagingException {
        try {
            JakartaEmailUtils.sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom,
                    emailTo, emailSubject, emailMessage, emailMessageIsHtml,
                    workflowLog, reportFilePath, additionalAttachments,
                    smtpUsername, smtpPassword, emailCc);
        } catch (Error | ClassCastException e) {
            // Same fallback rule as the overload above, with the CC address passed through.
            JavaxEmailUtils.sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom,
                    emailTo, emailSubject, emailMessage, emailMessageIsHtml,
                    workflowLog, reportFilePath, additionalAttachments,
                    smtpUsername, smtpPassword, emailCc);
        }
    }

    public static void sendEmail(EmailModel emailModel) throws MessagingException, javax.mail.MessagingException {
        try {
            JakartaEmailUtils.sendEmail(emailModel);
        } catch (Error | ClassCastException e) {
            // Any Error from the first call, even one unrelated to the mail API, also lands here
            // and leads to a second send attempt.
            JavaxEmailUtils.sendEmail(emailModel);
        }
    }


}
