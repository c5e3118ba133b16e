/*
 * Jackson deserializer that reads an EventType from a JSON string value by way of
 * EventType.fromString, matching the string form EventTypeSerializer writes.
 */
package com.ralravia.automate.utils.persistance;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.ralravia.automate.utils.models.internal.event.EventType;

import java.io.IOException;

public class EventTypeDeserializer extends StdDeserializer<EventType> {

    /**
     * The no-arg constructor passes null as the handled class, which Jackson needs when it builds
     * the deserializer reflectively.
     */
    public EventTypeDeserializer() {
        this(null);
    }

    public EventTypeDeserializer(Class<EventType> t) {
        super(t);
    }

    @Override
    public EventType deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // The token is read as a String, so an EventType value must be stored as a JSON string.
        String serialization = jsonParser.readValueAs(String.class);
        return EventType.fromString(serialization);
    }
}
