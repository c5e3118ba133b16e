package com.ralravia.automate.utils.models.internal.formbuilder;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter writing a date as its epoch milliseconds, e.g. 1641034800000, and reading it back.
 */
public class DateEpochMillisAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        // Epoch milliseconds carry no time zone, so reading back yields the same instant in any
        // zone.
        return new JsonPrimitive(date.getTime());
    }

    @Override
    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        // getAsLong also parses a numeric string such as "1641034800000"; other text throws
        // NumberFormatException.
        return new Date(element.getAsLong());
    }
}
