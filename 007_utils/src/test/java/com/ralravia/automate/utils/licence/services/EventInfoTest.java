package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.security.IdEncryptor;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class EventInfoTest {

    @Test
    void storedEncryptedEventReadsBack() throws Exception {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setType(Type.SESSION_START);
        eventInfo.setSessionId("s1");
        eventInfo.setDate(1700000000000L);
        Map<String, Object> properties = new HashMap<>();
        properties.put("productName", "SCHEDULER");
        eventInfo.setProperties(properties);

        // As the session event store writes and reads its details column
        String details = new IdEncryptor("session").encrypt(SerializationUtils.toDbJson(eventInfo));
        EventInfo read = SerializationUtils.fromJson(new IdEncryptor("session").decrypt(details), EventInfo.class);

        assertNotNull(read.getId());
        assertEquals(eventInfo.getId(), read.getId());
        assertEquals(Type.SESSION_START, read.getType());
        assertEquals(1700000000000L, read.getDate());
        assertEquals("SCHEDULER", read.getProperties().get("productName"));
    }
}
