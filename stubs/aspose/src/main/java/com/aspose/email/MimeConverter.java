// Part of the replacement for the e-mail library: writes a MAPI message as a MIME message (.eml)
// with Jakarta Mail: sender, recipients, subject, dates, message id, plain and HTML bodies, file
// attachments and attached messages.
package com.aspose.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

final class MimeConverter {
    private MimeConverter() {
    }

    static void write(MapiMessage message, OutputStream outputStream) throws IOException {
        try {
            toMime(message).writeTo(outputStream);
        } catch (MessagingException e) {
            throw new IOException("Cannot write message as MIME: " + e.getMessage(), e);
        }
    }

    static MimeMessage toMime(MapiMessage message) throws MessagingException, IOException {
        MapiPropertyCollection properties = message.getProperties();
        String messageId = properties.findString(0x1035);
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() throws MessagingException {
                if (messageId != null && !messageId.isEmpty()) {
                    setHeader("Message-ID", messageId);
                } else {
                    super.updateMessageID();
                }
            }
        };

        String senderAddress = firstNonEmpty(properties.findString(0x5D01), properties.findString(0x0C1F), properties.findString(0x0065));
        if (senderAddress != null) {
            mime.setFrom(address(senderAddress, firstNonEmpty(properties.findString(0x0C1A), properties.findString(0x0042))));
        }
        for (MapiRecipient recipient : message.getRecipients()) {
            if (recipient.getAddress() == null) {
                continue;
            }
            Message.RecipientType type = recipient.getRecipientType() == MapiRecipient.CC ? Message.RecipientType.CC
                    : recipient.getRecipientType() == MapiRecipient.BCC ? Message.RecipientType.BCC : Message.RecipientType.TO;
            mime.addRecipient(type, address(recipient.getAddress(), recipient.getDisplayName()));
        }
        String subject = properties.findString(0x0037);
        if (subject != null) {
            mime.setSubject(subject, "UTF-8");
        }
        MapiProperty sent = properties.find(0x0039, MapiProperty.PT_SYSTIME);
        if (sent == null) {
            sent = properties.find(0x0E06, MapiProperty.PT_SYSTIME);
        }
        if (sent != null) {
            mime.setSentDate((Date) sent.getValue());
        }

        String text = properties.findString(0x1000);
        MapiProperty htmlProperty = properties.find(0x1013, MapiProperty.PT_BINARY, MapiProperty.PT_UNICODE, MapiProperty.PT_STRING8);
        String html = htmlProperty == null ? null
                : htmlProperty.getType() == MapiProperty.PT_BINARY ? new String(htmlProperty.getData(), StandardCharsets.UTF_8) : htmlProperty.getString();

        MimeBodyPart body = new MimeBodyPart();
        if (text != null && html != null) {
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "UTF-8");
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setText(html, "UTF-8", "html");
            alternative.addBodyPart(textPart);
            alternative.addBodyPart(htmlPart);
            body.setContent(alternative);
        } else if (html != null) {
            body.setText(html, "UTF-8", "html");
        } else {
            body.setText(text == null ? "" : text, "UTF-8");
        }

        if (message.getAttachments().isEmpty()) {
            mime.setContent(body.getContent(), body.getContentType());
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(body);
            for (MapiAttachment attachment : message.getAttachments()) {
                mixed.addBodyPart(attachmentPart(attachment));
            }
            mime.setContent(mixed);
        }
        mime.saveChanges();
        return mime;
    }

    private static MimeBodyPart attachmentPart(MapiAttachment attachment) throws MessagingException, IOException {
        MimeBodyPart part = new MimeBodyPart();
        if (attachment.getEmbeddedMessage() != null) {
            ByteArrayOutputStream nested = new ByteArrayOutputStream();
            toMime(attachment.getEmbeddedMessage()).writeTo(nested);
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(nested.toByteArray(), "message/rfc822")));
        } else {
            String mimeType = attachment.getProperties().findString(0x370E);
            byte[] data = attachment.getBinaryData();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(data == null ? new byte[0] : data,
                    mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType)));
        }
        String name = attachment.getDisplayName();
        if (name != null && !name.isEmpty()) {
            part.setFileName(name);
        }
        String contentId = attachment.getProperties().findString(0x3712);
        if (contentId != null && !contentId.isEmpty()) {
            part.setContentID("<" + contentId + ">");
        }
        return part;
    }

    private static InternetAddress address(String address, String name) throws MessagingException {
        try {
            return name == null || name.isEmpty() ? new InternetAddress(address) : new InternetAddress(address, name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
