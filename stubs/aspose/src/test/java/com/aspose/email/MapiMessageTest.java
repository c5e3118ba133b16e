package com.aspose.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MapiMessageTest {
    @Test
    void msgWrittenByTheReplacementReadsBackAndConvertsToEml() throws Exception {
        MapiMessage message = new MapiMessage("alex@example.com", "sam@example.com", "", "Hello there", 1);
        message.setSubject("Chat");
        message.getRecipients().add("kim@example.com", "Kim", 2);
        message.getAttachments().add("note.txt", "attached".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        message.save(msg, SaveOptions.getDefaultMsgUnicode());

        MapiMessage loaded = MapiMessage.load(new ByteArrayInputStream(msg.toByteArray()));
        assertEquals("Chat", loaded.getNamedProperties().get_Item(0x0037001FL).getString());
        assertEquals(2, loaded.getRecipients().size());
        assertEquals("note.txt", loaded.getAttachments().get(0).getDisplayName());
        assertEquals("attached", new String(loaded.getAttachments().get(0).getBinaryData(), StandardCharsets.UTF_8));

        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        loaded.save(eml, SaveOptions.getDefaultEml());
        String text = eml.toString(StandardCharsets.UTF_8.name());
        assertTrue(text.contains("From: alex@example.com"), text);
        assertTrue(text.contains("Cc: Kim <kim@example.com>"), text);
        assertTrue(text.contains("Subject: Chat"), text);
        assertTrue(text.contains("Hello there"), text);
        assertTrue(text.contains("filename=note.txt"), text);
    }
}
