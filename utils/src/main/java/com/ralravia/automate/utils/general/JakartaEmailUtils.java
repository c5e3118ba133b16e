package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.smtp.EmailModel;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.ui.PngIcon;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.activation.URLDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;

/**
 * Helper class for sending email from a workflow script.
 *
 */
public class JakartaEmailUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JakartaEmailUtils.class);

    /**
     * Sends an email from a workflow script without cc recipients.
     *
     * @param emailSmtpServer      SMTP server string.
     * @param emailTLS             boolean indicating if TLS should be used when sending mail.
     * @param emailSmtpPort        Port the outgoing SMTP server is configured for.
     * @param emailFrom            Email address to send email from.
     * @param emailTo              Address to send mail to. Multiple addresses to be separated by
     *                             semicolon.
     * @param emailSubject         Subject of email.
     * @param emailMessage         Body of the email.
     * @param emailMessageIsHtml   boolean for whether the message body is HTML or plain
     *                             text.
     * @param workflowLog          String containing the workflow log which will be attached
     *                             as a text file to the email, pass null value if you don't
     *                             wish the workflow log to be attached.
     * @param reportFilePath       Path to the workflow report which will be attached to the
     *                             email, pass null if you don't want to include the report.
     * @param additionalAttachments Files paths to additional files to be attached to the email.
     *                              Pass null if you don't want to attach any other files.
     * @param smtpUsername         String username used for SMTP authentication.
     * @param smtpPassword         String for password used for SMTP authentication.
     * @throws MessagingException Throws MessagingException if there are any issues with the
     *                            construction or sending of the message.
     */
    @SuppressWarnings("SameParameterValue")
    public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort,
                                 String emailFrom, String emailTo,
                                 String emailSubject, String emailMessage, boolean emailMessageIsHtml,
                                 String workflowLog, String reportFilePath,
                                 Set<String> additionalAttachments ,
                                 String smtpUsername, String smtpPassword ) throws MessagingException{

        // Delegates with a null cc, so only the To list receives the message.
        sendEmail(emailSmtpServer, emailTLS, emailSmtpPort,
                emailFrom, emailTo, emailSubject, emailMessage, emailMessageIsHtml,
                workflowLog, reportFilePath, additionalAttachments, smtpUsername, smtpPassword, null);
    }

    /**
     * Sends an email from a workflow script.
     *
     * @param emailSmtpServer      SMTP server string.
     * @param emailTLS             boolean indicating if TLS should be used when sending mail.
     * @param emailSmtpPort        Port the outgoing SMTP server is configured for.
     * @param emailFrom            Email address to send email from.
     * @param emailTo              Address to send mail to. Multiple addresses to be separated by
     *                             semicolon.
     * @param emailSubject         Subject of email.
     * @param emailMessage         Body of the email.
     * @param emailMessageIsHtml   boolean for whether the message body is HTML or plain
     *                             text.
     * @param workflowLog          String containing the workflow log which will be attached
     *                             as a text file to the email, pass null value if you don't
     *                             wish the workflow log to be attached.
     * @param reportFilePath       Path to the workflow report which will be attached to the
     *                             email, pass null if you don't want to include the report.
     * @param additionalAttachments Files paths to additional files to be attached to the email.
     *                              Pass null if you don't want to attach any other files.
     * @param smtpUsername         String username used for SMTP authentication.
     * @param smtpPassword         String for password used for SMTP authentication.
     * @param emailCc              Addresses to send mail to cc. Multiple addresses to be separated by
     *                             semicolon. Use null if cc is not desired
     * @throws MessagingException Throws MessagingException if there are any issues with the
     *                            construction or sending of the message.
     */
    @SuppressWarnings("SameParameterValue")
    public static void sendEmail (String emailSmtpServer, boolean emailTLS, int emailSmtpPort,
                                  String emailFrom, String emailTo,
                                  String emailSubject, String emailMessage, boolean emailMessageIsHtml,
                                  String workflowLog, String reportFilePath,
                                  Set<String> additionalAttachments,
                                  String smtpUsername, String smtpPassword,
                                  String emailCc) throws MessagingException{

        // Bcc is always null on this path; only a caller building its own EmailModel can set one.
        EmailModel emailModel = new EmailModel(emailSmtpServer, emailSmtpPort, emailMessageIsHtml, emailTLS);
        emailModel.setSmtpUser(smtpUsername, smtpPassword);
        emailModel.setParticipants(emailFrom, emailTo, emailCc, null);
        emailModel.setMessage(emailSubject, emailMessage);
        emailModel.setAdditionalMessages(additionalAttachments, reportFilePath, workflowLog);
        sendEmail(emailModel);
    }

    /**
     * Sends an email message using the settings in the supplied email model. Attachments
     * are also included as specified in the model.
     *
     * @param emailModel Model object that contains all the settings for this
     *                   method to send the message.
     * @throws MessagingException Throws MessagingException if there are any issues with the
     *                            construction or sending of the message.
     */
    public static void sendEmail(EmailModel emailModel) throws MessagingException {
        LOGGER.info("Preparing email");

        // A private copy backed by the JVM-wide system properties, so values set below apply only
        // to this call and are not seen by later calls or any other code in the same JVM.
        Properties properties = new Properties(System.getProperties());
        properties.setProperty("mail.smtp.host", emailModel.getSmtpServer());

        // Both branches write the flag; otherwise a TLS setting inherited from the system
        // properties would carry into a non-TLS send.
        if(emailModel.isEmailTls()) { properties.put("mail.smtp.starttls.enable", "true"); }
        else { properties.put("mail.smtp.starttls.enable", "false"); }

        //Add some sane default values
        properties.put("mail.smtp.connectiontimeout", "30000");
        // Values are milliseconds, so 30000 is 30 seconds, set for both the smtp and smtps
        // protocols.
        properties.put("mail.smtp.timeout", "30000");
        properties.put("mail.smtps.timeout", "30000");
        properties.put("mail.smtps.connectiontimeout", "30000");

        final String smtpUsername = emailModel.getSmtpUsername();
        final String smtpPassword = emailModel.getSmtpPassword();

        Session session;
        // Authentication is used only when both values are non-null; empty strings still count as
        // present.
        boolean authentication = smtpUsername != null && smtpPassword != null;

        //Set auth property based on the availability of the smtpUsername and smtpPassword
        if(authentication) { properties.put("mail.smtp.auth", "true"); }
        else { properties.put("mail.smtp.auth", "false"); }

        // Mail properties are read as strings, so the int port is converted, e.g. 587 becomes
        // "587".
        properties.put("mail.smtp.port", String.valueOf(emailModel.getSmtpPort()));

        // In case the email server uses authentication
        Authenticator authenticator = new jakarta.mail.Authenticator() {
            // The authenticator is always built, but it is only handed to the session when
            // authentication is on.
            protected PasswordAuthentication getPasswordAuthentication() {
                return new jakarta.mail.PasswordAuthentication(smtpUsername, smtpPassword);
            }
        };

        // Get the Session object and pass authentication data
        if(authentication) { session = Session.getInstance(properties, authenticator); }

        else { session = Session.getInstance(properties); }

        // Create a default MimeMessage object
        MimeMessage message = new MimeMessage(session);

        // Create the message part and Multi Part message
        Multipart messageMultiPart = new MimeMultipart();
        // This single part holds either the plain text or the HTML "related" multipart, and it is
        // always the first part of the outer multipart, ahead of any attachments.
        MimeBodyPart messageBodyPart = new MimeBodyPart();

        // Set From: header field from the email model settings
        message.setFrom(new InternetAddress(emailModel.getFrom()));

        // Set To: header field of the header.
        String[] emailToAddresses = emailModel.getTo().split(";");
        for(String emailToAddress : emailToAddresses){
            if(emailToAddress.trim().length() > 0){
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailToAddress.trim()));
            }
        }

        // Add any CC
        String emailCc = emailModel.getCc();
        // Cc and bcc may be null, in which case they are skipped; otherwise they follow the same
        // ";" rules as To.
        if(emailCc != null) {
            String[] emailCcAddresses = emailCc.split(";");
            for (String emailCcAddress : emailCcAddresses) {
                if (emailCcAddress.trim().length() > 0) {
                    message.addRecipient(jakarta.mail.Message.RecipientType.CC, new InternetAddress(emailCcAddress.trim()));
                }
            }
        }

        // Add any BCC
        String emailBcc = emailModel.getBcc();
        if(emailBcc != null){
            String[] emailBccAddresses = emailBcc.split(";");
            for(String emailBccAddress : emailBccAddresses){
                if (emailBccAddress.trim().length() > 0) {
                    message.addRecipient(Message.RecipientType.BCC, new InternetAddress(emailBccAddress.trim()));
                }
            }
        }

        // Set Subject: header field
        message.setSubject(emailModel.getSubject());

        String emailMessage = emailModel.getMessage();

        // HTML bodies use a "related" multipart so inline icons can be referenced by Content-ID
        // from the HTML.
        if (emailModel.isHtmlMessage()) {
            // New multi part for remaining items
            MimeMultipart htmlMultipart = new MimeMultipart("related");

            // First bodypart that will contain the html
            BodyPart htmlBodyPart = new MimeBodyPart();

            //Point icon img sources in the html body to the inline images that are attached below
            String temp = emailMessage;

            // First pass rewrites each known icon URL to a cid reference. Only the exact form
            // src="url" with double quotes is matched.
            for (IconType iconType : IconType.values()) {
                String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
                if (emailMessage.contains(iconSrc)) {
                    emailMessage = emailMessage.replace(iconSrc, "src=\"cid:automate-" + iconType.name() + "\"");
                }
            }

            if(LOGGER.isDebugEnabled()) LOGGER.debug("Message body:\n-------\n" + emailMessage + "\n-------");
            htmlBodyPart.setContent(emailMessage, "text/html; charset=utf-8");
            htmlMultipart.addBodyPart(htmlBodyPart);

            // Second pass repeats the same rewrites on the untouched copy, so an inline part is
            // attached exactly for each icon that the first pass rewrote, and only once per icon
            // type.
            for (IconType iconType : IconType.values()) {
                String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
                if (temp.contains(iconSrc)) {
                    temp = temp.replace(iconSrc, "src=\"cid:automate-" + iconType.name() + "\"");

                    MimeBodyPart iconBodyPart = new MimeBodyPart();

                    iconBodyPart.setDisposition(MimeBodyPart.INLINE);

                    // The logo is requested with size 0 and every other icon with 80.
                    int size = 80;
                    if (iconType == IconType.LOGO) {
                        size = 0;
                    }

                    Icon icon = Icons.getInstance().getIcon(iconType, size);

                    // PNG icons are rendered into memory. Any other icon is loaded from its URL as
                    // a class resource.
                    if (icon instanceof PngIcon) {
                        PngIcon pngIcon = (PngIcon) icon;
                        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();

                        // An IOException here is only logged; the icon part is still added to the
                        // multipart.
                        try {
                            pngIcon.getPngStream(pngOutputStream);
                            ByteArrayInputStream pngInputStream = new ByteArrayInputStream(pngOutputStream.toByteArray());
                            iconBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(pngInputStream, "image/png")));
                        } catch (IOException e) {
                            LOGGER.error("Cannot get PNG stream",e);
                            LOGGER.error("Unexpected error", e);
                        }
                    } else {
                        DataSource dataSource = new URLDataSource(JakartaEmailUtils.class.getResource(Icons.getInstance().getIconUrl(iconType)));
                        iconBodyPart.setDataHandler(new DataHandler(dataSource));
                    }

                    // The Content-ID is wrapped in angle brackets, while the HTML reference
                    // "cid:automate-NAME" omits them. Both use name(), so they must stay in step
                    // with the first pass.
                    iconBodyPart.setContentID("<automate-" + iconType.name() + ">");
                    // The file name uses toString() in lower case, not name().
                    iconBodyPart.setFileName("automate-" + iconType.toString().toLowerCase() + ".png");

                    htmlMultipart.addBodyPart(iconBodyPart);
                }
            }

            // The related multipart is wrapped in a body part so the outer multipart can carry
            // attachments beside it.
            messageBodyPart.setContent(htmlMultipart);
            messageMultiPart.addBodyPart(messageBodyPart);
        } else {
            messageBodyPart.setText(emailMessage);
            messageMultiPart.addBodyPart(messageBodyPart);
        }

        //If we have a workflow log specified, we will save it to a temporary file and
        //attach as a multi-part
        String workflowLog = emailModel.getWorkflowLog();
        // A failure while writing or attaching the log is only logged; the email is still sent
        // without it. The attachment is always named "WorkflowLog.txt", whatever the temp file is
        // called.
        if(workflowLog != null){
            try {
                LOGGER.info("Attaching workflow log");
                File workflowLogFile = FileUtils.createTempFile("WorkflowLog", ".txt");
                Files.write(Paths.get(workflowLogFile.getAbsolutePath()), workflowLog.getBytes(StandardCharsets.UTF_8));

                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                // FileDataSource reads the file when the message is written during sending, so the
                // temp file must still exist at that point.
                DataSource source = new FileDataSource(workflowLogFile);
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                attachmentBodyPart.setFileName("WorkflowLog.txt");
                attachmentBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);

                messageMultiPart.addBodyPart(attachmentBodyPart);
            } catch (Exception ex){
                LOGGER.error("Cannot attach workflow log file", ex);
            }
        }

        //If a report file was specified, we will attach it as a multi-part
        String reportFilePath = emailModel.getReportFilePath();
        if(reportFilePath != null){
            try{
                LOGGER.info("Attaching report");
                File workflowReportFile = new File(reportFilePath);
                if (!workflowReportFile.isFile() || !workflowReportFile.canRead()) {
                    throw new IOException("Cannot read file " + reportFilePath);
                }
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(workflowReportFile);
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                attachmentBodyPart.setFileName(workflowReportFile.getName());
                attachmentBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);

                messageMultiPart.addBodyPart(attachmentBodyPart);
            } catch (Exception ex){
                LOGGER.error("Cannot attach report file", ex);
            }
        }

        //If we have additional attachments specified, we will attach them as a multi-part
        Set<String> additionalAttachments = emailModel.getAdditionalAttachments();
        if(additionalAttachments != null){
            // Each file is attached independently, so one failure does not stop the rest. Only the
            // base name is used, so files with the same name in different folders show the same
            // attachment name.
            for(String additionalAttachment : additionalAttachments) {
                try {
                    LOGGER.info("Attaching file " + additionalAttachment);
                    File workflowReportFile = new File(additionalAttachment);
                    if (!workflowReportFile.isFile() || !workflowReportFile.canRead()) {
                        throw new IOException("Cannot read file " + additionalAttachment);
                    }
                    MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(workflowReportFile);
                    attachmentBodyPart.setDataHandler(new DataHandler(source));
                    attachmentBodyPart.setFileName(workflowReportFile.getName());
                    attachmentBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);

                    messageMultiPart.addBodyPart(attachmentBodyPart);
                } catch (Exception ex) {
                    LOGGER.error("Cannot attach file", ex);
                }
            }
        }

        // Set the complete message parts
        message.setContent(messageMultiPart);

        // Send message
        Transport.send(message);

        // Reached only if sending did not throw.
        LOGGER.info("Email sent successfully");
    }
}
