package com.ralravia.automate.utils.models.internal.event;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventTypeJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void readsLegacyNamesAndWritesThemBack() throws Exception {
        assertEquals("\"JOB_STARTED\"", mapper.writeValueAsString(new EventType(EventType.Type.JOB_STARTED)));
        // Names with the PROCESSING_ prefix map to the current type. An unknown name becomes
        // LEGACY_EVENT and is written back without the prefix.
        assertEquals(EventType.Type.JOB_STARTED, mapper.readValue("\"PROCESSING_JOB_STARTED\"", EventType.class).getType());

        EventType unknown = mapper.readValue("\"PROCESSING_OLD_EVENT\"", EventType.class);
        assertEquals(EventType.Type.LEGACY_EVENT, unknown.getType());
        assertEquals("\"OLD_EVENT\"", mapper.writeValueAsString(unknown));
    }
}
