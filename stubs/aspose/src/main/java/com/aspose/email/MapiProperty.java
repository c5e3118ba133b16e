// Replacement for the e-mail library's MAPI property: a tag and the raw value bytes as an Outlook
// message stores them, read as text, number, boolean, time or bytes according to the type.
package com.aspose.email;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;

public class MapiProperty {
    static final int PT_SHORT = 0x0002;
    static final int PT_LONG = 0x0003;
    static final int PT_DOUBLE = 0x0005;
    static final int PT_BOOLEAN = 0x000B;
    static final int PT_OBJECT = 0x000D;
    static final int PT_LONGLONG = 0x0014;
    static final int PT_STRING8 = 0x001E;
    static final int PT_UNICODE = 0x001F;
    static final int PT_SYSTIME = 0x0040;
    static final int PT_BINARY = 0x0102;

    /** 100 ns intervals between 1601-01-01 and 1970-01-01. */
    private static final long FILETIME_EPOCH_OFFSET = 116444736000000000L;

    private final PropertyDescriptor descriptor;
    private final byte[] data;

    MapiProperty(PropertyDescriptor descriptor, byte[] data) {
        this.descriptor = descriptor;
        this.data = data;
    }

    static MapiProperty ofString(long tag, String value) {
        return new MapiProperty(new PropertyDescriptor(tag), value.getBytes(StandardCharsets.UTF_16LE));
    }

    static MapiProperty ofInt(long tag, int value) {
        return new MapiProperty(new PropertyDescriptor(tag), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    static MapiProperty ofBinary(long tag, byte[] value) {
        return new MapiProperty(new PropertyDescriptor(tag), value);
    }

    static MapiProperty ofTime(long tag, Date value) {
        long fileTime = value.getTime() * 10000L + FILETIME_EPOCH_OFFSET;
        return new MapiProperty(new PropertyDescriptor(tag), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(fileTime).array());
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    /** The raw value bytes. */
    public byte[] getData() {
        return data;
    }

    long getTag() {
        return descriptor.getTag();
    }

    int getType() {
        return (int) (descriptor.getTag() & 0xFFFF);
    }

    /** The value as text: the string of a string property, else the value written out. */
    public String getString() {
        switch (getType()) {
            case PT_UNICODE:
                return trimNul(new String(data, StandardCharsets.UTF_16LE));
            case PT_STRING8:
                return trimNul(new String(data, Charset.forName("windows-1252")));
            default:
                return toString();
        }
    }

    /** The value of a boolean property; a string property is read as "true" or "false". */
    public boolean getBoolean() {
        switch (getType()) {
            case PT_BOOLEAN:
                return data.length > 0 && data[0] != 0;
            case PT_UNICODE:
            case PT_STRING8:
                return Boolean.parseBoolean(getString().trim());
            default:
                throw new IllegalStateException("Property " + Long.toHexString(getTag()) + " is not a boolean");
        }
    }

    /** The value as a Java object of the property's type; bytes for binary and unknown types. */
    public Object getValue() {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (getType()) {
            case PT_UNICODE:
            case PT_STRING8:
                return getString();
            case PT_SHORT:
                return buffer.getShort();
            case PT_LONG:
                return buffer.getInt();
            case PT_LONGLONG:
                return buffer.getLong();
            case PT_DOUBLE:
                return buffer.getDouble();
            case PT_BOOLEAN:
                return getBoolean();
            case PT_SYSTIME:
                return new Date((buffer.getLong() - FILETIME_EPOCH_OFFSET) / 10000L);
            default:
                return data;
        }
    }

    /** Text of the value; times are written as ISO-8601 instants in UTC, bytes in hex. */
    @Override
    public String toString() {
        Object value = getValue();
        if (value instanceof Date) {
            return Instant.ofEpochMilli(((Date) value).getTime()).toString();
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        return String.valueOf(value);
    }

    private static String trimNul(String text) {
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }
}
