// Replacement for the e-mail library's MIME message, read and written with Jakarta Mail.
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

public class MailMessage {
    private final MimeMessage message;

    private MailMessage(MimeMessage message) {
        this.message = message;
    }

    /** Reads a MIME (.eml) message. */
    public static MailMessage load(InputStream inputStream) throws IOException {
        try {
            // Only MIME input is parsed here, unlike the library's load, which also detects and
            // reads .msg files.
            return new MailMessage(new MimeMessage(Session.getInstance(new Properties()), inputStream));
        } catch (MessagingException e) {
            throw new IOException("Cannot read MIME message: " + e.getMessage(), e);
        }
    }

    public void setFrom(MailAddress address) {
        try {
            message.setFrom(address.getInternetAddress());
        } catch (MessagingException e) {
            throw new IllegalStateException("Cannot set From: " + e.getMessage(), e);
        }
    }

    public void setSender(MailAddress address) {
        try {
            message.setSender(address.getInternetAddress());
        } catch (MessagingException e) {
            throw new IllegalStateException("Cannot set Sender: " + e.getMessage(), e);
        }
    }

    /** Writes the message as MIME (.eml), the only format this replacement writes for it. */
    public void save(OutputStream outputStream, SaveOptions options) throws IOException {
        // The library can also save other formats, such as .msg; this stub throws IOException for
        // anything but EML.
        if (options.getFormat() != SaveOptions.Format.EML) {
            throw new IOException("A MIME message is saved as .eml only by this replacement");
        }
        try {
            message.writeTo(outputStream);
        } catch (MessagingException e) {
            throw new IOException("Cannot write MIME message: " + e.getMessage(), e);
        }
    }
}
