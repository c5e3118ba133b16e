// Part of the replacement for the e-mail library: reads an Outlook .msg file with Apache POI's
// HSMF into the properties, recipients and attachments of a MapiMessage. Names of named properties
// come from the name-id streams of the file (layout of the published Outlook message format).
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.ByteChunk;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.NameIdChunks;
import org.apache.poi.hsmf.datatypes.PropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;

final class MsgReader {
    static final UUID PS_MAPI = UUID.fromString("00020328-0000-0000-c000-000000000046");
    static final UUID PS_PUBLIC_STRINGS = UUID.fromString("00020329-0000-0000-c000-000000000046");

    private MsgReader() {
    }

    static MapiMessage read(InputStream inputStream) throws IOException {
        MAPIMessage message = new MAPIMessage(inputStream);
        Map<Integer, PropertyDescriptor> names = new HashMap<>();
        try {
            names = readNames(message.getNameIdChunks());
        } catch (RuntimeException e) {
            ExceptionManager.handle("Cannot read the names of named properties", e);
        }
        return convert(message, names);
    }

    private static MapiMessage convert(MAPIMessage message, Map<Integer, PropertyDescriptor> names) throws IOException {
        MapiPropertyCollection properties = new MapiPropertyCollection();
        for (Map.Entry<MAPIProperty, PropertyValue> entry : message.getMainChunks().getRawProperties().entrySet()) {
            addFixed(properties, entry.getKey(), entry.getValue(), names);
        }
        for (List<Chunk> chunks : message.getMainChunks().getAll().values()) {
            for (Chunk chunk : chunks) {
                addChunk(properties, chunk, names);
            }
        }

        MapiRecipientCollection recipients = new MapiRecipientCollection();
        for (RecipientChunks recipientChunks : message.getRecipientDetailsChunks()) {
            try {
                MapiPropertyCollection recipientProperties = new MapiPropertyCollection();
                for (Map.Entry<MAPIProperty, List<PropertyValue>> entry : recipientChunks.getProperties().entrySet()) {
                    for (PropertyValue value : entry.getValue()) {
                        addFixed(recipientProperties, entry.getKey(), value, names);
                    }
                }
                for (Chunk chunk : recipientChunks.getAll()) {
                    addChunk(recipientProperties, chunk, names);
                }
                recipients.add(new MapiRecipient(recipientProperties));
            } catch (RuntimeException e) {
                ExceptionManager.handle("Cannot read a recipient", e);
            }
        }

        MapiAttachmentCollection attachments = new MapiAttachmentCollection();
        for (AttachmentChunks attachmentChunks : message.getAttachmentFiles()) {
            try {
                MapiPropertyCollection attachmentProperties = new MapiPropertyCollection();
                for (Chunk chunk : attachmentChunks.getAll()) {
                    addChunk(attachmentProperties, chunk, names);
                }
                MapiMessage embedded = attachmentChunks.isEmbeddedMessage() ? convert(attachmentChunks.getEmbeddedMessage(), names) : null;
                // The attach method is set from whether an embedded message exists (5 or 1),
                // whereas the library keeps the value stored in the file.
                attachmentProperties.set(MapiProperty.ofInt(0x37050003L, embedded != null ? 5 : 1));
                attachments.add(new MapiAttachment(attachmentProperties, embedded));
            } catch (IOException | RuntimeException e) {
                ExceptionManager.handle("Cannot read an attachment", e);
            }
        }
        return new MapiMessage(properties, recipients, attachments);
    }

    private static void addFixed(MapiPropertyCollection properties, MAPIProperty property, PropertyValue value, Map<Integer, PropertyDescriptor> names) {
        if (value.getActualType() == null || !value.getActualType().isFixedLength() || value.getRawValue() == null) {
            return;
        }
        properties.set(new MapiProperty(descriptor(property.id, value.getActualType().getId(), names), value.getRawValue()));
    }

    private static void addChunk(MapiPropertyCollection properties, Chunk chunk, Map<Integer, PropertyDescriptor> names) {
        byte[] data;
        if (chunk instanceof StringChunk) {
            data = ((StringChunk) chunk).getRawValue();
        } else if (chunk instanceof ByteChunk) {
            data = ((ByteChunk) chunk).getValue();
        } else {
            return;
        }
        if (data != null) {
            properties.set(new MapiProperty(descriptor(chunk.getChunkId(), chunk.getType().getId(), names), data));
        }
    }

    private static PropertyDescriptor descriptor(int propertyId, int type, Map<Integer, PropertyDescriptor> names) {
        long tag = ((long) propertyId << 16) | (type & 0xFFFF);
        PropertyDescriptor named = names.get(propertyId);
        return named == null ? new PropertyDescriptor(tag) : named.withTag(tag);
    }

    /** Maps named property ids (0x8000 and up) to their property set and name or numeric id. */
    private static Map<Integer, PropertyDescriptor> readNames(NameIdChunks nameIdChunks) {
        Map<Integer, PropertyDescriptor> names = new HashMap<>();
        if (nameIdChunks == null) {
            return names;
        }
        byte[] guids = new byte[0];
        byte[] entries = new byte[0];
        byte[] strings = new byte[0];
        for (Chunk chunk : nameIdChunks.getAll()) {
            if (!(chunk instanceof ByteChunk) || ((ByteChunk) chunk).getValue() == null) {
                continue;
            }
            byte[] value = ((ByteChunk) chunk).getValue();
            switch (chunk.getChunkId()) {
                case 0x0002: guids = value; break;
                case 0x0003: entries = value; break;
                case 0x0004: strings = value; break;
                default: break;
            }
        }
        ByteBuffer entryBuffer = ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN);
        while (entryBuffer.remaining() >= 8) {
            long nameOrId = entryBuffer.getInt() & 0xFFFFFFFFL;
            int indexAndKind = entryBuffer.getShort() & 0xFFFF;
            int propertyIndex = entryBuffer.getShort() & 0xFFFF;
            int guidIndex = indexAndKind >>> 1;
            UUID propertySet = guidIndex == 1 ? PS_MAPI : guidIndex == 2 ? PS_PUBLIC_STRINGS : readGuid(guids, (guidIndex - 3) * 16);
            int propertyId = 0x8000 + propertyIndex;
            if ((indexAndKind & 1) == 1) {
                ByteBuffer stringBuffer = ByteBuffer.wrap(strings).order(ByteOrder.LITTLE_ENDIAN);
                int offset = (int) nameOrId;
                int length = stringBuffer.getInt(offset);
                String name = new String(strings, offset + 4, length, StandardCharsets.UTF_16LE);
                names.put(propertyId, new PropertyDescriptor(0, propertySet, name, -1));
            } else {
                names.put(propertyId, new PropertyDescriptor(0, propertySet, null, nameOrId));
            }
        }
        return names;
    }

    static UUID readGuid(byte[] data, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
        long data1 = buffer.getInt() & 0xFFFFFFFFL;
        long data2 = buffer.getShort() & 0xFFFFL;
        long data3 = buffer.getShort() & 0xFFFFL;
        buffer.order(ByteOrder.BIG_ENDIAN);
        long data4 = buffer.getLong();
        return new UUID((data1 << 32) | (data2 << 16) | data3, data4);
    }

    static byte[] writeGuid(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        long high = uuid.getMostSignificantBits();
        buffer.putInt((int) (high >>> 32));
        buffer.putShort((short) (high >>> 16));
        buffer.putShort((short) high);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }
}
