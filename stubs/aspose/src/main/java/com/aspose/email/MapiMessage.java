// Replacement for the e-mail library's MAPI message: the properties, recipients and attachments of
// an Outlook message. Outlook .msg files are read with Apache POI's HSMF, written as .msg with
// POI's POIFS, and written as MIME (.eml) with Jakarta Mail.
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MapiMessage {
    private final MapiPropertyCollection properties;
    private final MapiRecipientCollection recipients;
    private final MapiAttachmentCollection attachments;

    MapiMessage(MapiPropertyCollection properties, MapiRecipientCollection recipients, MapiAttachmentCollection attachments) {
        this.properties = properties;
        this.recipients = recipients;
        this.attachments = attachments;
    }

    /**
     * A new note from one sender to one recipient with a plain text body. The format is 1, a
     * Unicode message (the only format this replacement makes).
     */
    public MapiMessage(String from, String to, String subject, String body, int format) {
        this(new MapiPropertyCollection(), new MapiRecipientCollection(), new MapiAttachmentCollection());
        if (format != 1) {
            throw new IllegalArgumentException("Message format " + format + " is not made by this replacement");
        }
        properties.set(MapiProperty.ofString(0x001A001FL, "IPM.Note"));
        setSenderEmailAddress(from);
        setSentRepresentingEmailAddress(from);
        recipients.add(to, to, MapiRecipient.TO);
        setSubject(subject);
        setBodyContent(body, 1);
    }

    /** Reads an Outlook .msg message. */
    public static MapiMessage load(InputStream inputStream) throws IOException {
        return MsgReader.read(inputStream);
    }

    /** The properties of the message; named properties carry their names in their descriptors. */
    public MapiPropertyCollection getNamedProperties() {
        // This stub returns every property of the message, not only the named ones the library
        // returns.
        return properties;
    }

    public MapiAttachmentCollection getAttachments() {
        return attachments;
    }

    public MapiRecipientCollection getRecipients() {
        return recipients;
    }

    public void setSubject(String subject) {
        setString(0x0037, subject);
    }

    /** Sets the body; the type is 1, plain text, which replaces any HTML or RTF body. */
    public void setBodyContent(String content, int contentType) {
        if (contentType != 1) {
            throw new IllegalArgumentException("Body type " + contentType + " is not set by this replacement");
        }
        properties.removeId(0x1013);
        properties.removeId(0x1009);
        setString(0x1000, content);
    }

    public void setSenderEmailAddress(String address) {
        setString(0x0C1F, address);
    }

    public void setSenderSmtpAddress(String address) {
        setString(0x5D01, address);
    }

    public void setSenderName(String name) {
        setString(0x0C1A, name);
    }

    public void setSentRepresentingEmailAddress(String address) {
        setString(0x0065, address);
    }

    public void setSentRepresentingName(String name) {
        setString(0x0042, name);
    }

    public void setDeliveryTime(Date time) {
        properties.set(MapiProperty.ofTime(0x0E060040L, time));
    }

    public void setClientSubmitTime(Date time) {
        properties.set(MapiProperty.ofTime(0x00390040L, time));
    }

    public void save(OutputStream outputStream, SaveOptions options) throws IOException {
        if (options.getFormat() == SaveOptions.Format.EML) {
            MimeConverter.write(this, outputStream);
        } else {
            // This stub writes every format but EML as .msg, even one such as MHTML that the
            // library writes as itself.
            MsgWriter.write(this, outputStream);
        }
    }

    /** Releases the message; it holds no open resources once read. */
    public void close() {
    }

    /** Same as close. */
    public void dispose() {
        close();
    }

    MapiPropertyCollection getProperties() {
        return properties;
    }

    private void setString(int propertyId, String value) {
        properties.removeId(propertyId);
        if (value != null) {
            properties.set(MapiProperty.ofString(((long) propertyId << 16) | MapiProperty.PT_UNICODE, value));
        }
    }
}
