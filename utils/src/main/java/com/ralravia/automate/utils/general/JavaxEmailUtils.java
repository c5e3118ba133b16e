package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.smtp.EmailModel;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.ui.PngIcon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.Icon;

/**
 * Used to send emails using javax.mail
 */
public class JavaxEmailUtils {
	
	/**
	 * All log lines in this class, including the full HTML body at debug level, go through this
	 * logger.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JavaxEmailUtils.class);

	/**
	 * Sends an email with low number of parameters
	 * @param emailSmtpServer
	 * 				SMTP server
	 * @param emailTLS
	 * 				Whether this is TLS email
	 * @param emailSmtpPort
	 * 				SMTP port
	 * @param emailFrom
	 * 				From address
	 * @param emailTo
	 * 				To address (multiple addresses are delimited by ';')
	 * @param emailSubject
	 * 				Message subject
	 * @param emailMessage
	 * 				Message body
	 * @param emailMessageIsHtml
	 * 				Whether message is HTML
	 * @param workflowLog
	 * 				Workflow log as string (optional - pass null if not needed)
	 * @param reportFilePath
	 * 				Report file path (optional - pass null if not needed)
	 * @param additionalAttachments
	 * 				Set of string containing addition file paths that will be attached in the email.
	 * 				Optional and pass null if not needed
	 * @param smtp_username
	 * 				SMTP username (optional, pass null if not needed)
	 * @param smtp_password
	 * 				SMTP password (optional, pass null if not needed)
	 * @throws MessagingException
	 * 				MessagingException is thrown if error occurs during sending email e.g. smtp server is not accessible
	 */
	public static void sendEmail(	final String emailSmtpServer, final boolean emailTLS,
									final int emailSmtpPort,
									final String emailFrom,	final String emailTo,
									final String emailSubject, final String emailMessage,
									final boolean emailMessageIsHtml, final String workflowLog,
									final String reportFilePath, final Set<String> additionalAttachments,
									final String smtp_username, final String smtp_password) throws MessagingException {
		// Same send with no Cc; Bcc is also left unset by the overload this delegates to.
		sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom, emailTo, emailSubject, emailMessage,
				emailMessageIsHtml, workflowLog, reportFilePath, additionalAttachments, smtp_username, smtp_password, null);
	}
	
	/**
	 * Sends an email with low number of parameters
	 * @param emailSmtpServer
	 * 				SMTP server
	 * @param emailTLS
	 * 				Whether this is TLS email
	 * @param emailSmtpPort
	 * 				SMTP port
	 * @param emailFrom
	 * 				From address
	 * @param emailTo
	 * 				To address (multiple addresses are delimited by ';')
	 * @param emailSubject
	 * 				Message subject
	 * @param emailMessage
	 * 				Message body
	 * @param emailMessageIsHtml
	 * 				Whether message is HTML
	 * @param workflowLog
	 * 				Workflow log as string (optional - pass null if not needed)
	 * @param reportFilePath
	 * 				Report file path (optional - pass null if not needed)
	 * @param additionalAttachments
	 * 				Set of string containing addition file paths that will be attached in the email.
	 * 				Optional and pass null if not needed
	 * @param smtp_username
	 * 				SMTP username (optional, pass null if not needed)
	 * @param smtp_password
	 * 				SMTP password (optional, pass null if not needed)
	 * @param emailCc
	 * 				Cc address (optional)
	 * @throws MessagingException
	 * 				MessagingException is thrown if error occurs during sending email e.g. smtp server is not accessible
	 */
	public static void sendEmail(	final String emailSmtpServer, final boolean emailTLS,
									final int emailSmtpPort,
									final String emailFrom,	final String emailTo,
									final String emailSubject, final String emailMessage,
									final boolean emailMessageIsHtml, final String workflowLog,
									final String reportFilePath, final Set<String> additionalAttachments,
									final String smtp_username, final String smtp_password,
									final String emailCc) throws MessagingException {
		// Bcc is always null on this path; only a caller that builds its own EmailModel can set
		// it.
		EmailModel emailModel = new EmailModel(emailSmtpServer, emailSmtpPort, emailMessageIsHtml, emailTLS);
		emailModel.setSmtpUser(smtp_username, smtp_password);
		emailModel.setParticipants(emailFrom, emailTo, emailCc, null);
		emailModel.setMessage(emailSubject, emailMessage);
		emailModel.setAdditionalMessages(additionalAttachments, reportFilePath, workflowLog);
		sendEmail(emailModel);
	}
	
	/**
	 * Sends an email based on email model
	 * @param emailModel Model defining email configuration
	 * @throws MessagingException When error occurs while sending email
	 */
	public static void sendEmail(EmailModel emailModel)  throws MessagingException {
		LOGGER.info("Preparing email");
		
		// Get system properties
	    Properties properties = (Properties) System.getProperties().clone();
	
	    // Setup mail server
	    properties.setProperty("mail.smtp.host", emailModel.getSmtpServer());
	    
	    // Explicitly set the TLS setting
    	if (emailModel.isEmailTls())
        	properties.put("mail.smtp.starttls.enable", "true");
        else
        	properties.put("mail.smtp.starttls.enable", "false");
	    
	    // Set timeout so job won't hang when trying to send via email. By default, Java mail has infinite timeout
	    properties.put("mail.smtp.connectiontimeout", "30000");
	    // Values are milliseconds: 30000 gives a 30 second limit on both connect and read, for
	    // plain smtp and for smtps.
	    properties.put("mail.smtp.timeout", "30000");
	    properties.put("mail.smtps.timeout", "30000");
	    properties.put("mail.smtps.connectiontimeout", "30000");
	    
	    // Setup credentials and authenticator. Check is username and password was provided
		final String smtp_username = emailModel.getSmtpUsername();
		final String smtp_password = emailModel.getSmtpPassword();
		// Authentication is used only when both username and password are non-null; if either is
		// null the mail goes unauthenticated. Empty strings count as provided.
		boolean authentication = (smtp_username != null && smtp_password != null);
	    if (authentication) {
	    	properties.put("mail.smtp.auth", "true");
	    } else {
	    	properties.put("mail.smtp.auth", "false");
	    }
		// These keys are written into a private copy of the system properties, so each send
		// keeps its own values.
		properties.put( "mail.smtp.port", String.valueOf(emailModel.getSmtpPort()) );
		// Always built, but only handed to the session when authentication is on.
		Authenticator authenticator = new Authenticator() {
	        protected PasswordAuthentication getPasswordAuthentication() {
	            return new PasswordAuthentication(smtp_username, smtp_password);
	        }
	    };
	    Session session;
	    if (authentication) {
	    	// getInstance makes a new session each call, so the settings made above apply to this
	    	// send.
	    	session = Session.getInstance(properties, authenticator);
	    } else {
	    	session = Session.getInstance(properties);
	    }
	    
	    // Prepare message and parts
	    MimeMessage message = new MimeMessage(session);
	    // Outer multipart: the body part comes first, then attachments in this order: workflow
	    // log, report, additional files.
	    Multipart messageMultiPart = new MimeMultipart();
	    MimeBodyPart messageBodyPart = new MimeBodyPart();
	    
	    // Add To, Cc and Bcc
	    message.setFrom(new InternetAddress(emailModel.getFrom()));
	    String[] emailToAddresses = emailModel.getTo().split(";");
		for ( String emailToAddress : emailToAddresses ) {
			// Skip blank or all whitespace
			if(emailToAddress.trim().length() > 0){
				message.addRecipient(Message.RecipientType.TO, new InternetAddress( emailToAddress.trim() ));
			}
		}
		// Cc and Bcc are optional; null skips them, and they follow the same split and trim rules
		// as To.
		String emailCc = emailModel.getCc();
		if (emailCc != null) {
			String[] emailCcAddresses = emailCc.split(";");
			for ( String emailCcAddress : emailCcAddresses ) {
				// Skip blank or all whitespace
				if(emailCcAddress.trim().length() > 0){
					message.addRecipient(Message.RecipientType.CC, new InternetAddress( emailCcAddress.trim() ));
				}
			}
		}
		String emailBcc = emailModel.getBcc();
		if (emailBcc != null) {
			String[] emailBccAddresses = emailBcc.split(";");
			for ( String emailBccAddress : emailBccAddresses ) {
				// Skip blank or all whitespace
				if(emailBccAddress.trim().length() > 0){
					message.addRecipient(Message.RecipientType.BCC, new InternetAddress( emailBccAddress.trim() ));
				}
			}
		}

		// Add subject and message
	    message.setSubject(emailModel.getSubject());
	    String emailMessage = emailModel.getMessage();	    
	    if (emailModel.isHtmlMessage()) {
	    	// A "related" multipart lets the HTML reach the inline icon parts through cid:
	    	// references.
	    	MimeMultipart htmlMultipart = new MimeMultipart( "related" );
	    	BodyPart htmlBodyPart = new MimeBodyPart();
			// Keeps the unmodified body so the second loop can tell which icons the original HTML
			// referenced.
			String temp = emailMessage;
			for (IconType iconType : IconType.values()) {
				// Only an exact double-quoted match is rewritten, e.g. src="<icon url>" becomes
				// src="cid:automate-LOGO"; single quotes or other spacing are left as they are.
				String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
				if (emailMessage.contains(iconSrc)) {
		    		emailMessage = emailMessage.replace(iconSrc, "src=\"cid:automate-" + iconType.name() + "\"");
		    	}
			}
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Message body:\n-------\n"+emailMessage+"\n-------");
			}
			htmlBodyPart.setContent(emailMessage, "text/html; charset=utf-8");
			htmlMultipart.addBodyPart(htmlBodyPart);
			for (IconType iconType : IconType.values()) {
				String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
				if (temp.contains(iconSrc)) {
					// Add inline icon
		    		temp = temp.replace(iconSrc, "src=\"cid:automate-" + iconType.name() + "\"");
					MimeBodyPart iconBodyPart = new MimeBodyPart();
					iconBodyPart.setDisposition( MimeBodyPart.INLINE );
					// Regular icons are requested at 80; LOGO passes 0 instead.
					int size = 80;
					// We don't support resize of logos:
					if (iconType == IconType.LOGO)
						size = 0;
					Icon icon = Icons.getInstance().getIcon(iconType, size);
					// PNG icons are rendered into memory. Any other icon is loaded from the
					// classpath using the same URL string that appeared in the HTML.
					if (icon instanceof PngIcon) {
						PngIcon pngIcon = (PngIcon) icon;
			            ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
			            try {
							pngIcon.getPngStream(pngOutputStream);
				            ByteArrayInputStream pngInputStream = new ByteArrayInputStream(pngOutputStream.toByteArray());
							iconBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(pngInputStream, "image/png")));
						} catch (IOException e) {
							LOGGER.error("Cannot get PNG stream", e);
							LOGGER.error("Unexpected error", e);
						}
					} else {
						DataSource dataSource = new URLDataSource(JavaxEmailUtils.class.getResource(Icons.getInstance().getIconUrl(iconType)));
						iconBodyPart.setDataHandler(new DataHandler(dataSource));
					}
					// The Content-ID is wrapped in angle brackets, and without them it must equal
					// the cid: value written above: "<automate-LOGO>" matches
					// src="cid:automate-LOGO".
					iconBodyPart.setContentID( "<automate-" + iconType.name() + ">" );
					// The file name uses toString() lowercased, while the Content-ID uses name(),
					// so the two can differ.
					iconBodyPart.setFileName( "automate-" + iconType.toString().toLowerCase() + ".png" );
					htmlMultipart.addBodyPart(iconBodyPart);
				}
			}
			messageBodyPart.setContent( htmlMultipart );
			// Add multipart to message:
		    messageMultiPart.addBodyPart(messageBodyPart);
	    } else {
	    	// Plain text is set without a charset argument.
	    	messageBodyPart.setText(emailMessage);
	    	// Add body part to message:
	    	messageMultiPart.addBodyPart(messageBodyPart);
	    }

	    // Handle attachments
        // Add workflow log?
	    String workflowLog = emailModel.getWorkflowLog();
        // A failed attachment is logged and skipped, and the email is still sent without it. The
        // same applies to the report and the additional files.
        if(workflowLog != null){
        	try{
        		LOGGER.info("Attaching workflow log");
	            // The log is written to a temporary file as UTF-8. It is attached under the fixed
	            // name WorkflowLog.txt whatever the temporary file is called.
	            File workflowLogFile = FileUtils.createTempFile("WorkflowLog",".txt");
	            Files.write(Paths.get(workflowLogFile.getAbsolutePath()),workflowLog.getBytes(StandardCharsets.UTF_8));
	            
	            // Add the attachment
	            MimeBodyPart attachmentBodyPart = new MimeBodyPart();
	            DataSource source = new FileDataSource(workflowLogFile);
	            attachmentBodyPart.setDataHandler(new DataHandler(source));
	            attachmentBodyPart.setFileName("WorkflowLog.txt");
	            attachmentBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);
	            messageMultiPart.addBodyPart(attachmentBodyPart);
        	} catch (Exception ex){
        		LOGGER.error("Cannot attach workflow log file", ex);
        	}
        }
        
        // Add report file at end
        String reportFilePath = emailModel.getReportFilePath();
        if(reportFilePath != null){
        	try{
        		LOGGER.info("Attaching report");
        		File workflowReportFile = new File(reportFilePath);
	            if (!workflowReportFile.isFile() || !workflowReportFile.canRead()) {
	            	throw new IOException("Cannot read file " + reportFilePath);
	            }
	            // Add the attachment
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
        
        // Add attachments at end
        Set<String> additionalAttachments = emailModel.getAdditionalAttachments();
        if(additionalAttachments != null){
        	// Attachment order follows the set's iteration order. Files that share a base name
        	// produce attachments with the same file name.
        	for(String additionalAttachment : additionalAttachments){
	        	try{
	        		LOGGER.info("Attaching file " + additionalAttachment);
	        		File workflowReportFile = new File(additionalAttachment);
		            if (!workflowReportFile.isFile() || !workflowReportFile.canRead()) {
		            	throw new IOException("Cannot read file " + additionalAttachment);
		            }
		            // Add the attachment
		            MimeBodyPart attachmentBodyPart = new MimeBodyPart();
		            DataSource source = new FileDataSource(workflowReportFile);
		            attachmentBodyPart.setDataHandler(new DataHandler(source));
		            attachmentBodyPart.setFileName(workflowReportFile.getName());
		            attachmentBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);
		            messageMultiPart.addBodyPart(attachmentBodyPart);
	        	} catch (Exception ex){
	        		LOGGER.error("Cannot attach file", ex);
	        	}
        	}
        }	   
	    
	    
	    // Put it all together
	    message.setContent(messageMultiPart);
	        
	    // Send message
	    Transport.send(message);
	    // Reached only if Transport.send did not throw.
	    LOGGER.info("Email sent successfully");
	}
}
