// Part of the replacement for the e-mail library: writes a MapiMessage as an Outlook .msg file (a
// compound file made with Apache POI's POIFS) in the layout of the published Outlook message
// format: a property stream per object, one stream per variable-size value, storages for
// recipients and attachments, and the name-id storage for named properties. Multi-valued
// properties are not written.
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

final class MsgWriter {
    private static final int READABLE_WRITABLE = 6;

    private MsgWriter() {
    }

    static void write(MapiMessage message, OutputStream outputStream) throws IOException {
        try (POIFSFileSystem fileSystem = new POIFSFileSystem()) {
            NameTable names = new NameTable();
            writeMessage(fileSystem.getRoot(), message, names, true);
            names.write(fileSystem.getRoot().createDirectory("__nameid_version1.0"));
            fileSystem.writeFilesystem(outputStream);
        }
    }

    private static void writeMessage(DirectoryEntry directory, MapiMessage message, NameTable names, boolean topLevel) throws IOException {
        int recipientCount = message.getRecipients().size();
        int attachmentCount = message.getAttachments().size();
        ByteBuffer header = ByteBuffer.allocate(topLevel ? 32 : 24).order(ByteOrder.LITTLE_ENDIAN);
        header.putLong(0).putInt(recipientCount).putInt(attachmentCount).putInt(recipientCount).putInt(attachmentCount);
        writeProperties(directory, message.getProperties(), header.array(), names);

        for (int i = 0; i < recipientCount; i++) {
            DirectoryEntry recipientDirectory = directory.createDirectory(String.format("__recip_version1.0_#%08X", i));
            writeProperties(recipientDirectory, message.getRecipients().get(i).getProperties(), new byte[8], names);
        }
        for (int i = 0; i < attachmentCount; i++) {
            MapiAttachment attachment = message.getAttachments().get(i);
            DirectoryEntry attachmentDirectory = directory.createDirectory(String.format("__attach_version1.0_#%08X", i));
            writeProperties(attachmentDirectory, attachment.getProperties(), new byte[8], names);
            if (attachment.getEmbeddedMessage() != null) {
                writeMessage(attachmentDirectory.createDirectory("__substg1.0_3701000D"), attachment.getEmbeddedMessage(), names, false);
            }
        }
    }

    private static void writeProperties(DirectoryEntry directory, MapiPropertyCollection properties, byte[] header, NameTable names) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(header);
        for (MapiProperty property : properties.values()) {
            int type = property.getType();
            // Unlike the library, which writes them, multi-valued values and object values other
            // than embedded messages are lost on save.
            if ((type & 0x1000) != 0 || type == MapiProperty.PT_OBJECT) {
                continue;
            }
            int propertyId = property.getDescriptor().isNamed() ? names.idFor(property.getDescriptor()) : (int) (property.getTag() >>> 16);
            long tag = ((long) propertyId << 16) | type;
            byte[] data = property.getData();
            ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            entry.putInt((int) tag).putInt(READABLE_WRITABLE);
            if (isFixed(type)) {
                byte[] value = new byte[8];
                System.arraycopy(data, 0, value, 0, Math.min(8, data.length));
                entry.put(value);
            } else {
                int size = type == MapiProperty.PT_UNICODE ? data.length + 2 : type == MapiProperty.PT_STRING8 ? data.length + 1 : data.length;
                entry.putInt(size).putInt(0);
                directory.createDocument(String.format("__substg1.0_%08X", tag), new ByteArrayInputStream(data));
            }
            stream.write(entry.array());
        }
        directory.createDocument("__properties_version1.0", new ByteArrayInputStream(stream.toByteArray()));
    }

    private static boolean isFixed(int type) {
        switch (type) {
            case 0x0002: case 0x0003: case 0x0004: case 0x0005: case 0x0006: case 0x0007:
            case 0x000A: case 0x000B: case 0x0014: case 0x0040:
                return true;
            default:
                return false;
        }
    }

    /** Gives each distinct named property an id from 0x8000 and writes the name-id streams. */
    private static final class NameTable {
        private final Map<String, Integer> ids = new LinkedHashMap<>();
        private final List<PropertyDescriptor> entries = new ArrayList<>();
        private final List<UUID> propertySets = new ArrayList<>();

        int idFor(PropertyDescriptor descriptor) {
            String key = descriptor.getPropertySet() + "|" + (descriptor.getName() != null ? "s:" + descriptor.getName() : "n:" + descriptor.getNumericId());
            return ids.computeIfAbsent(key, k -> {
                entries.add(descriptor);
                UUID set = descriptor.getPropertySet();
                if (!set.equals(MsgReader.PS_MAPI) && !set.equals(MsgReader.PS_PUBLIC_STRINGS) && !propertySets.contains(set)) {
                    propertySets.add(set);
                }
                return 0x8000 + entries.size() - 1;
            });
        }

        void write(DirectoryEntry directory) throws IOException {
            ByteArrayOutputStream guidStream = new ByteArrayOutputStream();
            for (UUID set : propertySets) {
                guidStream.write(MsgReader.writeGuid(set));
            }
            ByteArrayOutputStream entryStream = new ByteArrayOutputStream();
            ByteArrayOutputStream stringStream = new ByteArrayOutputStream();
            for (int index = 0; index < entries.size(); index++) {
                PropertyDescriptor descriptor = entries.get(index);
                UUID set = descriptor.getPropertySet();
                int guidIndex = set.equals(MsgReader.PS_MAPI) ? 1 : set.equals(MsgReader.PS_PUBLIC_STRINGS) ? 2 : 3 + propertySets.indexOf(set);
                ByteBuffer entry = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                if (descriptor.getName() != null) {
                    byte[] name = descriptor.getName().getBytes(StandardCharsets.UTF_16LE);
                    entry.putInt(stringStream.size());
                    stringStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(name.length).array());
                    stringStream.write(name);
                    while (stringStream.size() % 4 != 0) {
                        stringStream.write(0);
                    }
                    entry.putShort((short) ((guidIndex << 1) | 1));
                } else {
                    entry.putInt((int) descriptor.getNumericId());
                    entry.putShort((short) (guidIndex << 1));
                }
                entry.putShort((short) index);
                entryStream.write(entry.array());
            }
            directory.createDocument("__substg1.0_00020102", new ByteArrayInputStream(guidStream.toByteArray()));
            directory.createDocument("__substg1.0_00030102", new ByteArrayInputStream(entryStream.toByteArray()));
            directory.createDocument("__substg1.0_00040102", new ByteArrayInputStream(stringStream.toByteArray()));
        }
    }
}
