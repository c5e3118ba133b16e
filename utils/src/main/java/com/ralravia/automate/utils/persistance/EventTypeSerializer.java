/*
 * Jackson serializer that writes an EventType as a JSON string holding its toString form.
 * EventTypeDeserializer reads that string back through EventType.fromString.
 */
package com.ralravia.automate.utils.persistance;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.ralravia.automate.utils.models.internal.event.EventType;

import java.io.IOException;

public class EventTypeSerializer extends StdSerializer<EventType> {

    public EventTypeSerializer() {
        this(null);
    }

    public EventTypeSerializer(Class<EventType> t) {
        super(t);
    }

    @Override
    public void serialize(EventType value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // The value is dereferenced without a check, so it must not be null when this runs.
        jgen.writeString(value.toString());
    }
}
